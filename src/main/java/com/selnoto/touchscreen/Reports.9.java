package com.selnoto.touchscreen;
import com.selnoto.util.Formatter;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public abstract class Reports extends com.selnoto.Reports {
    
    public static class Shift implements Comparable {
        public Vector details = new Vector();
        public String name;
        public int start;
        public int end;

        public String toString(){
            return name;
        }

        /**
         * A start equal to end matches every hour. With start 22 and end 6, hours 23 and 3 match
         * but 12 does not. The hour is read in the default time zone.
         */
        public boolean isInShift(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // a shift whose start is not before its end runs past midnight
            if (start >= end) {
                if (hour >= start || hour < end) {
                    return true;
                }
                
            } else if (hour >= start && hour < end) {
                return true;
            }
            return false;
        }

        /**
         * Orders shifts by start hour only. Two different shifts with the same start compare as 0,
         * so a sorted set or map keyed on shifts keeps only one of them. Shift does not override
         * equals, so the first check is identity.
         */
        public int compareTo(Object o) {
            if (!equals(o)) {
                int s = start;
                int t = ((Shift)o).start;
                if (s < t) {
                    return -1;
                } else if (s > t) {
                    return 1;
                }
            }
            return 0;            
        }
    }

    public static class ItemTotal {
        private String group;
        private String name;
        private long price;
        private int quantity;
        private long amount;

        public String getGroup() {
            return group;
        }

        public String getName() {
            return name;
        }

        public long getPrice() {
            return price;
        }

        public int getQuantity() {
            return quantity;
        }

        public long getAmount() {
            return amount;
        }
    }

    public static class RecipeGroupTotal {
        protected String name;
        protected int quantity;
        protected long total;
        protected long compTotal;

        public String getName() {
            return name;
        }

        public long getQuantity() {
            return quantity;
        }

        public long getTotal() {
            return total;
        }

        public long getCompTotal() {
            return compTotal;
        }
    }

    public static class CompTotal {
        private String name;
        private int quantity;
        private long total;

        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }

        public long getTotal() {
            return total;
        }
    }

    public static class DiscountTotal {
        private String name;
        private int quantity;
        private long total;

        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }

        public long getTotal() {
            return total;
        }
    }

    public static class OrderTotal {
        protected String name;
        protected int quantity;

        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }
    }

    public static class AreaTotal {
        protected String name;
        protected int count;
        protected long subTotal;
        protected long surcharge;
        protected long gratuity;
        protected long tip;
        protected long total;

        public int getCount() {
            return count;
        }

        public long getSubTotal() {
            return subTotal;
        }

        public long getSurcharge() {
            return surcharge;
        }

        public long getGratuity() {
            return gratuity;
        }

        public long getTip() {
            return tip;
        }

        public long getTotal() {
            return total;
        }

        public String getName() {
            return name;
        }
    }

    public static class PaymentTotal {
        protected int count;
        protected long tip;
        protected long gratuity;
        protected long surcharge;
        protected long subTotal;
        protected long cashBack;
        protected long total;
        protected String type;

        public int getCount() {
            return count;
        }

        public long getSubTotal() {
            return subTotal;
        }

        public long getSurcharge() {
            return surcharge;
        }

        public long getGratuity() {
            return gratuity;
        }

        public long getTip() {
            return tip;
        }

        public long getCashBack() {
            return cashBack;
        }

        public long getTotal() {
            return total;
        }

        public String getType() {
            return type;
        }
    }

    public static class TaxExemptTotal {
        protected String name;
        protected int orderCount;
        protected int itemCount;
        protected long total;

        public String getName() {
            return name;
        }

        public int getOrderCount() {
            return orderCount;
        }

        public int getItemCount() {
            return itemCount;
        }

        public long getTotal() {
            return total;
        }
    }

    /**
     * Running totals for one hour of the day (0 to 23). Orders and items from different days fall
     * into the same bucket.
     */
    public static class HourlySales {
        int hour;
        int seats;
        int orderCount;
        int itemCount;
        long amount;
        long comp;
    }

    /**
     * Builds an HTML page with one row per hour of the day that has any orders or items. Rows are
     * in ascending hour order because the TreeMap is keyed by the hour.
     */
    public static StringBuilder getHourlySalesReport(Store store, OrderManager orderManager) {

        StringBuilder reportBuffer = new StringBuilder();
        Map hourlySales = new TreeMap();
        HourlySales hourlySale;
        Calendar calendar;
        int hour;
        long subTotal = 0;
        long discountTotal = 0;
        long highestAmount = 0;

        for (Enumeration e = orderManager.getOrders() ; e.hasMoreElements() ;) {
            CustomerOrder order = (CustomerOrder)e.nextElement();
            // Future orders are left out of every count and total.
            if (!order.isFutureOrder()) {
                calendar = Calendar.getInstance();
                calendar.setTime(order.getDateCreated());
                // The order and its seats count under the hour the order was created. Each item
                // counts under the hour of its own creation, so a row can show orders with no
                // items, or items with no orders.
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                hourlySale = (HourlySales)hourlySales.get(hour);
                if (hourlySale == null) {
                    hourlySale = new HourlySales();
                    hourlySales.put(hour, hourlySale);
                }
                hourlySale.hour = hour;
                hourlySale.seats += order.getSeats();
                hourlySale.orderCount++;
                for (com.selnoto.MainSelection selection: order.getActiveSelections()) {
                    // Deposit and delivery charge selections add nothing to amount, comp, item
                    // count, subtotal or discount.
                    if (!(selection instanceof com.selnoto.DepositSelection || selection instanceof com.selnoto.DeliveryChargeSelection)) {
                        calendar = Calendar.getInstance();
                        calendar.setTime(new Date(selection.getLocalCreated()));
                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                        // orders of type -9 count negatively
                        long charge = order.getType() == -9 ? -selection.getCharge() : selection.getCharge();                
                        // The comp amount and the discount below are negated with the charge, so
                        // these orders reduce the totals.
                        long complimentary = order.getType() == -9 ? -selection.getComplimentaryAmount() : selection.getComplimentaryAmount();                
                        hourlySale = (HourlySales)hourlySales.get(hour);
                        if (hourlySale == null) {
                            hourlySale = new HourlySales();
                            hourlySales.put(hour, hourlySale);
                        }
                        hourlySale.hour = hour;
                        hourlySale.amount += charge;
                        hourlySale.comp += complimentary;
                        hourlySale.itemCount++;
                        // The subtotal is already net of comps. Discounts reduce only the grand
                        // total, not any hourly row.
                        subTotal += charge - complimentary;
                        discountTotal += order.getType() == -9 ? -order.getSelectionDiscount(selection) : order.getSelectionDiscount(selection);
                        // Tracks the largest hourly net so far. It starts at 0, so it stays 0 when
                        // no hour has a positive net.
                        if (hourlySale.amount - hourlySale.comp > highestAmount) {
                            highestAmount = hourlySale.amount - hourlySale.comp;
                        }
                    }
                }
            }
        }
        reportBuffer.append("<HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"><TITLE>POS Reports</TITLE><LINK HREF=\"http://secure.pos.example/styles.css\" REL=\"stylesheet\" TYPE=\"text/css\"></HEAD><BODY>");
        reportBuffer.append("<TABLE CELLPADDING=0 CELLSPACING=0 valign=top width=700 border=\"0\"><TR><TD>");
        reportBuffer.append("<TABLE width=\"100%\"><TR><TD align=\"left\"><font size=7><strong>Hourly Sales</strong></font></TD></TR></TABLE></TD></TR><TR><TD HEIGHT=30></TD></TR>");
        reportBuffer.append("<TR><TD><TABLE width=100% align=\"center\"><TR><TD width=\"1%\"><b><u>Hour</u></b></TD><TD align=\"right\"><b><u>Orders</u></b></TD><TD align=\"right\"><b><u>Seats</u></b></TD><TD align=\"right\"><b><u>Items</u></b></TD><TD align=\"right\" nowrap><b><u>Amount</u></b></TD><TD align=\"right\" nowrap><b><u>Comp</u></b></TD><TD colspan=\"2\" align=\"right\" nowrap><b><u>Net Sales</u></b></TD><TD></TD></TR>");
        for (Object o: hourlySales.values()) {
            hourlySale = (HourlySales)o;
            // bar width scaled so the busiest hour spans 600 pixels
            int width = (int)(((float)(hourlySale.amount - hourlySale.comp)/(float)highestAmount)*600f);
            reportBuffer.append("<TR>");
            reportBuffer.append("<TD align=\"right\">" + hourlySale.hour + ":00</TD>");
            reportBuffer.append("<TD align=\"right\">" + hourlySale.orderCount + "</TD>");
            reportBuffer.append("<TD align=\"right\">" + hourlySale.seats + "</TD>");
            reportBuffer.append("<TD align=\"right\">" + hourlySale.itemCount + "</TD>");
            reportBuffer.append("<TD align=\"right\">" + Formatter.formatAmount(hourlySale.amount) + "</TD>");
            reportBuffer.append("<TD align=\"right\">" + Formatter.formatAmount(hourlySale.comp) + "</TD>");
            reportBuffer.append("<TD colspan=\"2\" align=\"right\">" + Formatter.formatAmount(hourlySale.amount - hourlySale.comp) + "</TD>");
            // A zero width still draws a 1-pixel empty bar, so the cell keeps a visible marker.
            reportBuffer.append("<TD><div style=\"float: left; background-color: blue; color: white; width:" + (width == 0 ? 1 : width) + "; visibility:visible\">" + (width == 0 ? "" : "&nbsp;") + "</div></TD>");
            reportBuffer.append("</TR>");
        }
        reportBuffer.append("<TR><TD colspan=\"7\" align=\"right\">&nbsp;</TD><TD align=\"right\"><HR></TD></TR>");
        reportBuffer.append("<TR><TD colspan=\"6\" align=\"right\">&nbsp;</TD><TD nowrap>Sub Total</TD><TD align=\"right\">" + Formatter.formatAmount(subTotal) + "</TD></TR>");
        reportBuffer.append("<TR><TD colspan=\"6\" align=\"right\">&nbsp;</TD><TD nowrap>Discount Total</TD><TD align=\"right\">" + Formatter.formatAmount(discountTotal) + "</TD></TR>");
        reportBuffer.append("<TR><TD colspan=\"7\" align=\"right\">&nbsp;</TD><TD align=\"right\"><HR></TD></TR>");
        // Net sales equal the comp-adjusted subtotal minus all selection discounts.
        reportBuffer.append("<TR><TD colspan=\"6\" align=\"right\">&nbsp;</TD><TD width=\"1%\" nowrap>Net Sales</TD><TD width=\"1%\" align=\"right\">" + Formatter.formatAmount(subTotal - discountTotal) + "</TD></TR>");
        reportBuffer.append("</TABLE></TD></TR><TR><TD HEIGHT=30></TD></TR></TABLE></BODY></HTML>");
        
        return reportBuffer;
    }
    
}
