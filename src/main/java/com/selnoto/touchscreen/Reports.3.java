package com.selnoto.touchscreen;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Builds fixed-width text reports as lists of lines, each closed by an end marker. Future orders
 * are excluded from every report.
 */
public abstract class Reports extends com.selnoto.Reports {
    /**
     * A named range of whole hours, start inclusive and end exclusive, used to split the PPA
     * report.
     */
    public static class Shift implements Comparable {
        public String name;
        public int start;
        public int end;
        public Vector details = new Vector();

        public String toString() {
            return name;
        }

        public boolean isInShift(Date time) {
            Calendar date = Calendar.getInstance();
            date.setTime(time);
            // HOUR_OF_DAY is 0 to 23 in the default time zone and minutes are ignored, so a shift
            // ending at 6 stops after 05:59.
            int hour = date.get(Calendar.HOUR_OF_DAY);
            // a shift whose start is not before its end wraps past midnight
            if (start >= end) {
                // Equal start and end matches every hour. With start 22 and end 6, hours 23 and 3
                // match and 12 does not.
                return hour >= start || hour < end;
            }
            return hour >= start && hour < end;
        }

        /**
         * Orders shifts by start hour only. Two shifts with the same start compare as equal, so as
         * TreeMap keys they share one entry.
         */
        public int compareTo(Object o) {
            if(!equals(o)) {
                int start = ((Shift)o).start;
                if(this.start < start) {
                    return -1;
                }
                if(this.start > start) {
                    return 1;                    
                }
                return 0;
            }
            return 0;
        }
    }

    /**
     * Sums net sales and tax over non-future orders. Taxes are keyed by name plus rate, so one tax
     * name at two rates makes two lines, sorted by label.
     */
    public static ArrayList<String> getSalesStatusReport(Store store, OrderManager orderManager, Date from, int paddingSize, int screenCharSize) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> reportSB = new ArrayList<String>();
        TreeMap<String, Long> tax = new TreeMap<String, Long>();
        addTitle(reportSB, " SALES STATUS REPORT ", '-', 23, paddingSize, screenCharSize);
        reportSB.add("");
        if (from != null) {
            reportSB.add("FROM: " + dateFormat.format(from));
        }
        reportSB.add("  TO: " + dateFormat.format(new Date()));
        reportSB.add("");
        long total = 0;
        long netTotal = 0;
        int columnSize = 30;
        Enumeration menuItemes = orderManager.getOrders();
        while (menuItemes.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) menuItemes.nextElement();
            if (!order.isFutureOrder()) {
                total += order.getNetTotal() + order.getTax();

                netTotal += order.getNetTotal();

                for (com.selnoto.CustomerOrderTax customerOrderTax : order.getTaxes()) {
                    String taxName = customerOrderTax.getName() + " (" + Formatter.formatPercentage(customerOrderTax.getPercentage()) + "%)";
                    Long taxAmt = tax.get(taxName);
                    taxAmt = (taxAmt == null ? 0 : taxAmt) + order.getTax(customerOrderTax);
                    tax.put(taxName, taxAmt);
                    // The label column is at least 30 characters and grows to the longest tax
                    // label.
                    columnSize = Math.max(columnSize, taxName.length());
                }
            }
        }
        addLine(reportSB, "GROSS SALES TOTAL", Formatter.lpad(Formatter.formatAmount(total), ' ', 12) + " ", 0, columnSize, paddingSize, screenCharSize);
        for (Iterator iter = tax.keySet().iterator(); iter.hasNext(); ) {
            String name = (String) iter.next();
            Long taxAmt = tax.get(name);
            addLine(reportSB, name, "(" + Formatter.formatAmount(taxAmt) + ")", 0, columnSize, paddingSize, screenCharSize);
        }
        // The rule before the net total appears only when some tax made gross differ from net.
        if (total != netTotal) {
            addTotalLine(reportSB, columnSize, paddingSize, screenCharSize);
        }
        addLine(reportSB, "NET SALES TOTAL", Formatter.lpad(Formatter.formatAmount(netTotal), ' ', 12) + " ", 0, columnSize, paddingSize, screenCharSize);
        reportSB.add("");
        reportSB.add("------ END OF REPORT ------");
        return reportSB;
    }

    /**
     * recipeGroup may be a RecipeGroup, matched by equality, or a String, matched against the
     * group's getGroup value. Deposit and delivery-charge selections are not counted, nor are
     * selections with no recipe or no group.
     */
    public static ArrayList<String> getSalesByServerByGroupReport(Store store, OrderManager orderManager, Date from, Object recipeGroup, int paddingSize, int screenCharSize) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        ArrayList<String> reportSB = new ArrayList<String>();
        // Keyed by User, so servers are listed in User's natural order, and the keys must be
        // comparable.
        TreeMap<User, Long> serverTotal = new TreeMap<User, Long>();
        TreeMap<User, Integer> serverQuantity = new TreeMap<User, Integer>();
        boolean hasClockIn = Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE"));    	
        addTitle(reportSB, " SALES BY SERVER BY GROUP REPORT ", '-', 35, paddingSize, screenCharSize);
        reportSB.add("");
        if (from != null) {
            reportSB.add("FROM: " + dateFormat.format(from));
        }
        reportSB.add("  TO: " + dateFormat.format(new Date()));
        reportSB.add("");
        Enumeration menuItemes = orderManager.getOrders();
        while (menuItemes.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) menuItemes.nextElement();
            if (!order.isFutureOrder()) {
                User server = (User) order.getOwner();
                for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
                    if(!(selection instanceof com.selnoto.DepositSelection) && !(selection instanceof com.selnoto.DeliveryChargeSelection)) {
                        if (selection.getRecipe() != null) {
                            RecipeGroup group = (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
                            if (group != null) {
                                if (recipeGroup.equals(group) || recipeGroup instanceof String && ((String)recipeGroup).equals(group.getGroup())) {
                                    Long serverTotalCount = serverTotal.get(server);
                                    Integer serverQuantityCount = serverQuantity.get(server);
                                    serverTotal.put(server, (serverTotalCount == null ? selection.getCharge() : serverTotalCount + selection.getCharge()));
                                    serverQuantity.put(server, (serverQuantityCount == null ? selection.getQuantity() : serverQuantityCount + selection.getQuantity()));
                                }
                            }
                        }
                    }
                }
            }
        }
        int columnSize = 0;
        String headerRow1 = "";
        // Below 56 characters each server takes two lines: the name with an optional clock-in
        // time, then the quantity and amount.
        if(screenCharSize < 56) {
        	if(hasClockIn) {
                // The name is padded to the width minus 9, so a space and an 8-character time such
                // as "09:05 PM" end exactly at the edge.
                reportSB.add(Formatter.rpad("SERVER", ' ', screenCharSize - 9) + " CLOCK IN");
        	} else {
        		reportSB.add(Formatter.rpad("SERVER", ' ', screenCharSize));
        	}
            headerRow1 	+= " QTY ";        
        } else {
        	headerRow1 = hasClockIn ? "SERVER               CLOCK IN QTY " : "SERVER               QTY ";
        }
        // The amount column takes whatever width the header leaves; for example, 40 minus the 5
        // characters of " QTY " gives 35.
        columnSize = screenCharSize - headerRow1.length();
        if (recipeGroup instanceof RecipeGroup) {
            headerRow1 += Formatter.lpad(((RecipeGroup)recipeGroup).getName(), ' ', columnSize);
        } else if (recipeGroup instanceof String) {
            headerRow1 += Formatter.lpad((String)recipeGroup, ' ', columnSize);
        }
        reportSB.add(headerRow1);
        reportSB.add(Formatter.rpad("", '-', screenCharSize));
        for (Iterator iter = serverTotal.keySet().iterator(); iter.hasNext(); ) {
            User stew = (User) iter.next();
			Attendance attendance = hasClockIn ? store.getClockedInAttendance(stew) : null;
			// not clocked in: fall back to the latest attendance
			if(attendance == null && hasClockIn) {
        		// An empty attendance list leaves attendance null, and the time is then printed as
        		// eight blanks.
        		Vector<com.selnoto.Attendance> attendanceVector = store.getAttendanceVector(stew);
        		for (Iterator<com.selnoto.Attendance> atts = attendanceVector.iterator(); atts.hasNext();) {
        			Attendance att = (Attendance) atts.next();
        			if(attendance == null || attendance.getFinalStart().getTime() < att.getFinalStart().getTime()) {
        				attendance = att;
        			}
    			}				
			}
            if(screenCharSize < 56) {
            	if(hasClockIn) {
    				reportSB.add(Formatter.rpad(stew.getName(), ' ', screenCharSize - 9) + " " + (attendance == null ? "        " : timeFormat.format(attendance.getFinalStart()))); 
            	} else {
    				reportSB.add(Formatter.rpad(stew.getName(), ' ', screenCharSize)); 
            	}
                reportSB.add(Formatter.lpad(serverQuantity.get(stew).toString(), ' ', 4) + " " +  
                			 Formatter.lpad(Formatter.formatAmount(serverTotal.get(stew)), ' ', columnSize));
            } else {
            	// With clock-in, the fields 20+1+8+1+3+1 make up the 34 characters of the header.
            	reportSB.add(Formatter.rpad(stew.getName(), ' ', 20) + " " + 
            					(attendance == null ? hasClockIn ? "        " : "" : timeFormat.format(attendance.getFinalStart())) + " " +
            					Formatter.lpad(serverQuantity.get(stew).toString(), ' ', 3) + " " + 
            					Formatter.lpad(Formatter.formatAmount(serverTotal.get(stew)), ' ', columnSize));
            }
        }
        reportSB.add("");
        reportSB.add("------ END OF REPORT ------");
        return reportSB;
    }

    /**
     * Net sales per seat by server, first overall and then per shift. A null filter or the
     * localized ALL string counts every selection; any other filter matches like recipeGroup
     * above.
     */
    public static ArrayList<String> getPPAReport(Store store, OrderManager orderManager, Date from, Object filter, int paddingSize, int screenCharSize) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        ArrayList<String> reportSB = new ArrayList<String>();
        TreeMap<User, Long> serverTotal = new TreeMap<User, Long>();
        TreeMap<User, Integer> serverSeats = new TreeMap<User, Integer>();
        TreeMap<Shift,  TreeMap<User, Long>>  shiftServerTotal = new TreeMap<Shift, TreeMap<User, Long>>();
        TreeMap<Shift,  TreeMap<User, Integer>>  shiftServerSeats = new TreeMap<Shift, TreeMap<User, Integer>>();
        Vector<Shift> shifts = getShifts(store);
        boolean hasClockIn = Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE"));
        String the_all = Selnoto.getResourceBundle().getString("ALL");
        addTitle(reportSB, " PPA REPORT ", '-', 14, paddingSize, screenCharSize);
        reportSB.add("");
        if (from != null) {
            reportSB.add("FROM: " + dateFormat.format(from));
        }
        reportSB.add("  TO: " + dateFormat.format(new Date()));
        reportSB.add("");
        // The filter is printed only when it narrows the report.
        if (filter != null && !filter.equals(the_all)) {
            reportSB.add(filter.toString());
            reportSB.add("");
        }
        Enumeration menuItemes = orderManager.getOrders();
        while (menuItemes.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) menuItemes.nextElement();
            if (!order.isFutureOrder()) {
                User server = (User) order.getOwner();
                Integer serverSeatCount = serverSeats.get(server);
                // Orders with no seats are left out entirely, from both the totals and the seat
                // counts.
                if (order.getSeats() > 0) {
                    long orderTotal = 0;
                    for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
                    	if(!(selection instanceof com.selnoto.DepositSelection) && !(selection instanceof com.selnoto.DeliveryChargeSelection)) {
                            boolean add = filter == null || filter.equals(the_all);
                            if(!add && selection.getRecipe() != null) {
                            	RecipeGroup group = (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
                            	if(group != null) {
                                    add = filter.equals(group) || filter instanceof String && ((String)filter).equals(group.getGroup());
                            	}
                            }
                            if(add) {
	                            Long serverTotalCount = serverTotal.get(server);
	                            serverTotal.put(server, (serverTotalCount == null ? selection.getCharge() : serverTotalCount + selection.getCharge()));
	                            orderTotal += selection.getCharge();
	                            continue;
                        	} 
	                        // Non-matching selections still make sure the server has an entry, at
	                        // zero if nothing matched. The server is then listed, and this order's
	                        // seats still count toward the divisor.
	                        if(serverTotal.get(server) == null) {
	                            serverTotal.put(server, (new Long(0)));
	                        }    	                        
                    	}
                    }
                    serverSeats.put(server, (serverSeatCount == null ? order.getSeats() : serverSeatCount + order.getSeats()));
                    // Each order is booked to the first shift, in getShifts order, whose hours
                    // hold its local creation time. The loop then stops, so overlapping shifts
                    // never count an order twice.
                    for(Enumeration<Shift> s = shifts.elements(); s.hasMoreElements();) {
                    	Shift shift = s.nextElement();
                    	if(shift.isInShift(new Date(order.getLocalCreated()))) {
                        	TreeMap<User, Long> 	sServerTotal = shiftServerTotal.get(shift);
                        	TreeMap<User, Integer> 	sServerSeats = shiftServerSeats.get(shift);
                        	if(sServerTotal == null) {
                        		sServerTotal = new TreeMap<User, Long>();
                        		shiftServerTotal.put(shift, sServerTotal);
                        	}
                        	if(sServerSeats == null) {
                        		sServerSeats = new TreeMap<User, Integer>();
                        		shiftServerSeats.put(shift, sServerSeats);
                        	}
    	                    Long serverTotalCount = sServerTotal.get(server);
    	                    Integer serverSeatCountTmp = sServerSeats.get(server);
    	                    // orderTotal holds only this order's matching charges. Adding the
    	                    // stored value turns it into the server's running total for the shift
    	                    // before it is written back.
    	                    if(serverTotalCount != null) {
        	                    orderTotal += serverTotalCount;
    	                    }
                            sServerTotal.put(server, orderTotal);
                            int seats = order.getSeats();	
                            if(serverSeatCountTmp != null) {
                            	seats += serverSeatCountTmp;
                            }
                            sServerSeats.put(server, seats);
                            break;
                    	}
                    }
                }
            }
        }
        int columnSize = 0;
        String headerRow1 = "";
        if(screenCharSize < 56) {
        	if(hasClockIn) {
                reportSB.add(Formatter.rpad("SERVER", ' ', screenCharSize - 9) + " CLOCK IN");
        	} else {
        		reportSB.add(Formatter.rpad("SERVER", ' ', screenCharSize));
        	}
            headerRow1 = "SEATS   NET SALES ";
        } else {
        	// Both wide headers are 48 characters, matching rows of 20+1+8+1+5+1+11+1. Without
        	// clock-in the row still prints eight blanks for the time.
        	headerRow1 = hasClockIn ? "SERVER               CLOCK IN SEATS   NET SALES " : "SERVER                        SEATS   NET SALES ";
        }
        columnSize = screenCharSize - headerRow1.length();
        headerRow1 += Formatter.lpad("PPA", ' ', columnSize);
        reportSB.add(headerRow1);
        reportSB.add(Formatter.rpad("", '-', screenCharSize));
        for (Iterator iter = serverTotal.keySet().iterator(); iter.hasNext(); ) {
            User stew = (User) iter.next();
			Attendance attendance = hasClockIn ? store.getClockedInAttendance(stew) : null;
			// not clocked in: fall back to the latest attendance
			if(attendance == null && hasClockIn) {
        		Vector<com.selnoto.Attendance> attendanceVector = store.getAttendanceVector(stew);
        		for (Iterator<com.selnoto.Attendance> atts = attendanceVector.iterator(); atts.hasNext();) {
        			Attendance att = (Attendance) atts.next();
        			if(attendance == null || attendance.getFinalStart().getTime() < att.getFinalStart().getTime()) {
        				attendance = att;
        			}
    			}				
			}
            // Every key of serverTotal was added inside a seated order, and that order also wrote
            // serverSeats, so this lookup always finds a value.
            int serverSeat = serverSeats.get(stew).intValue();
            // Guards the division below. PPA is total over seats, rounded to the nearest unit; for
            // example, 1001 over 2 seats is 500.5, shown as 501.
            if (serverSeat > 0) {
                long total = serverTotal.get(stew).longValue();
                if(screenCharSize < 56) {
                	if(hasClockIn) {
        				reportSB.add(Formatter.rpad(stew.getName(), ' ', screenCharSize - 9) + " " + (attendance == null ? "        " : timeFormat.format(attendance.getFinalStart()))); 
                	} else {
        				reportSB.add(Formatter.rpad(stew.getName(), ' ', screenCharSize)); 
                	}	
                	reportSB.add(Formatter.lpad(Integer.toString(serverSeat), ' ', 5) + " " +                           
                                       	 Formatter.lpad(Formatter.formatAmount(total), ' ', 11) + " " +                                        
                                       	 Formatter.lpad(Formatter.formatAmount(Math.round(((double)total) / (double)serverSeat)), ' ', columnSize));
                } else {
                    reportSB.add(Formatter.rpad(stew.getName(), ' ', 20) + " " + 
                    				(attendance == null ? "        " : timeFormat.format(attendance.getFinalStart())) + " " +   
        		                    Formatter.lpad(Integer.toString(serverSeat), ' ', 5) + " " +                           
                                    Formatter.lpad(Formatter.formatAmount(total), ' ', 11) + " " +                                        
                                    Formatter.lpad(Formatter.formatAmount(Math.round(((double)total) / (double)serverSeat)), ' ', columnSize));
                }
            }
        }
        
        // Shift sections follow getShifts order and appear only for shifts that received at least
        // one seated order.
        for(Iterator<Shift> shifts1 = shifts.iterator(); shifts1.hasNext();) {
        	Shift shift = shifts1.next();
        	if(shiftServerTotal.get(shift) != null) {
                reportSB.add("");
                reportSB.add("");
                addTitle(reportSB, shift.name, ' ', shift.name.length(), paddingSize, screenCharSize);
                reportSB.add("");
        		String headerString = "";
	        	if(screenCharSize < 56) {
            		reportSB.add(Formatter.rpad("SERVER", ' ', screenCharSize));	
            		headerString += "SEATS   NET SALES ";
	            } else {
            		headerString += "SERVER                        SEATS   NET SALES "; 	
	            }
                // Shift sections have no clock-in column, so names get 29 characters in the wide
                // layout.
                int ppaColumnSize = screenCharSize - headerString.length();
	        	headerString += Formatter.lpad("PPA", ' ', ppaColumnSize);  
                reportSB.add(headerString);
                reportSB.add(Formatter.rpad("", '-', screenCharSize));
                for(Iterator<User> iter1 = shiftServerTotal.get(shift).keySet().iterator(); iter1.hasNext(); ) {
                    User stew = iter1.next();    
                    int serverSeat = shiftServerSeats.get(shift).get(stew).intValue();
                    if (serverSeat > 0) {
                        Long tmp = shiftServerTotal.get(shift).get(stew);
                        if(tmp == null) {
                        	continue;
                        }
                        long total = tmp.longValue();
    		        	if(screenCharSize < 56) {
                            reportSB.add(Formatter.rpad(stew.getName(), ' ', screenCharSize)); 
                        	reportSB.add(Formatter.lpad(Integer.toString(serverSeat), ' ', 5) + " " +                           
                                               	 Formatter.lpad(Formatter.formatAmount(total), ' ', 11) + " " +                                        
                                               	 Formatter.lpad(Formatter.formatAmount(Math.round(((double)total) / (double)serverSeat)), ' ', ppaColumnSize));
	            	} else {
                        reportSB.add(Formatter.rpad(stew.getName(), ' ', 29) + " " +                               
                				         Formatter.lpad(Integer.toString(serverSeat), ' ', 5) + " " +                           
                                         Formatter.lpad(Formatter.formatAmount(total), ' ', 11) + " " +                                        
                                         Formatter.lpad(Formatter.formatAmount(Math.round(((double)total) / (double)serverSeat)), ' ', ppaColumnSize));
	            	}    
                    }
                }
        	}
        }
        reportSB.add("");
        reportSB.add("------ END OF REPORT ------");
        return reportSB;
    }

    /**
     * Groups sales by area and then by group name, both sorted alphabetically. Deposit and
     * delivery-charge selections are excluded.
     */
    public static ArrayList<String> getSalesByAreaReport(Store store, OrderManager orderManager, Date from, int paddingSize, int screenCharSize) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> reportSB = new ArrayList<String>();
        TreeMap<String, TreeMap<String, Long>> areaTotals = new TreeMap<String, TreeMap<String, Long>>();
        TreeMap<String, Long> areaCompTotals = new TreeMap<String, Long>();
        TreeMap<String, Long> areaDiscountTotals = new TreeMap<String, Long>();
        TreeMap<String, Long> areaSalesTotals = new TreeMap<String, Long>();
        addTitle(reportSB, " AREA REPORT ", '-', 15, paddingSize, screenCharSize);
        reportSB.add("");
        if (from != null) {
            reportSB.add("FROM: " + dateFormat.format(from));
        }
        reportSB.add("  TO: " + dateFormat.format(new Date()));
        reportSB.add("");
        // The label column is at least 30 characters and widens to the longest group name.
        int columnSize = 30;
        Enumeration menuItemes = orderManager.getOrders();
        while (menuItemes.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) menuItemes.nextElement();
            if (!order.isFutureOrder()) {
                // Orders without an area are gathered under one shared label, which sorts among
                // the real area names.
                String area = order.getArea() == null ? "No Area Assigned" : order.getArea().getName();
                TreeMap<String, Long> groups = areaTotals.get(area);
                Long compTotal = areaCompTotals.get(area);
                Long discountTotal = areaDiscountTotals.get(area);
                Long areaTotal = areaSalesTotals.get(area);
                if (groups == null) {
                    groups = new TreeMap<String, Long>();
                    areaTotals.put(area, groups);
                }
                for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
                    if(!(selection instanceof com.selnoto.DepositSelection) && !(selection instanceof com.selnoto.DeliveryChargeSelection)) {
                        String group = CustomerOrder.getGroupName(store, selection);
                        Long total = groups.get(group);
                        long charge;
                        // Orders of type -9 contribute their selection charges negated, to the
                        // group lines and the area total alike.
                        if (order.getType() == -9) {
                            charge = -selection.getCharge();
                        } else {
                            charge = selection.getCharge();
                        }
                        areaTotal = (areaTotal == null ? charge : areaTotal.longValue()) + charge;
                        areaSalesTotals.put(area, areaTotal);
                        groups.put(group, total == null ? new Long(charge) : new Long(total.longValue() + charge));
                        columnSize = Math.max(columnSize, group.length());
                    }
                }
                // Comp and discount totals are written for every non-future order, even one with
                // no selections, so each area key has values at the lookups below.
                compTotal = (compTotal == null ? 0 : compTotal) + order.getNetCompTotal();
                discountTotal = (discountTotal == null ? 0 : discountTotal) + order.getNetDiscountTotal();
                areaCompTotals.put(area, compTotal);
                areaDiscountTotals.put(area, discountTotal);
            }
        }
        for (Iterator iterator = areaTotals.keySet().iterator(); iterator.hasNext(); ) {
            String area = (String) iterator.next();
            TreeMap<String, Long> groups = areaTotals.get(area);
            Long compTotal = areaCompTotals.get(area);
            Long discountTotal = areaDiscountTotals.get(area);
            Long salesTotal = areaSalesTotals.get(area);
            reportSB.add(Formatter.rpad(area, ' ', paddingSize));
            long totals = 0;
            for (Iterator iterator2 = groups.keySet().iterator(); iterator2.hasNext(); ) {
                String group = (String) iterator2.next();
                Long total = groups.get(group);
                totals += total;
                // Negative group totals are shown in parentheses. Other totals get a space on each
                // side so the digits line up.
                addLine(reportSB, "  " + group + ":",
                        (total < 0 ? "(" : " ") + Formatter.formatAmount(Math.abs(total)) + (total >= 0 ? " " : ")"),
                        0, columnSize, paddingSize, screenCharSize);
            }
            addTotalLine(reportSB, columnSize, paddingSize, screenCharSize);
            addLine(reportSB, "  Sub Total:", " " + Formatter.formatAmount(totals) + " ", 0, columnSize, paddingSize, screenCharSize);
            addLine(reportSB, "  Comp Total:", "(" + Formatter.formatAmount(Math.abs(compTotal)) + ")", 0, columnSize, paddingSize, screenCharSize);
            addLine(reportSB, "  Discount Total:", "(" + Formatter.formatAmount(Math.abs(discountTotal)) + ")", 0, columnSize, paddingSize, screenCharSize);
            addTotalLine(reportSB, columnSize, paddingSize, screenCharSize);
            // Comp and discount totals are added with their own sign, although the lines above
            // print only their magnitude in parentheses. Net sales drop only when those totals are
            // negative.
            addLine(reportSB, "  Net Sales:", " " + Formatter.formatAmount(totals + compTotal + discountTotal) + " ", 0, columnSize, paddingSize, screenCharSize);
            reportSB.add("");
        }
        reportSB.add("");
        reportSB.add("------ END OF REPORT ------");
        return reportSB;
    }

}
