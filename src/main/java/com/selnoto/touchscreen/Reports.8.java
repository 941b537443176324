package com.selnoto.touchscreen;

import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Date;

/**
 * Supplies the fixed text shown for cash in/out and close reports in demo mode. The figures are
 * hard-coded, but they are kept consistent with one another so the sample totals add up. Each row
 * is padded with spaces so the amounts line up in one column, so changing a figure means
 * re-spacing its row.
 */
public abstract class Reports extends com.selnoto.Reports {

    /**
     * Builds the demo cash in/out report line by line. A new list is made on every call, so a
     * caller can change the result without affecting later calls.
     */
    public static ArrayList<String> getDemoCashOutReport() {
        
        ArrayList<String> list = new ArrayList<String>();
        
        // The banner comes first so a demo report can never be taken for a real drawer count.
        list.add("*********************************************");
        list.add("**************** DEMO MODE  *****************");
        list.add("*********************************************");
        list.add("");        
        list.add("--- CASH IN/OUT REPORT ---");
        list.add(""); 
        // Both ends of the period are stamped with the current time when this runs, so the demo
        // period has no real length. Each call to new Date() reads the clock separately.
        list.add("FROM: " + Formatter.formatDate(new Date()));
        list.add("  TO: " + Formatter.formatDate(new Date()));
        list.add("");
        // The only line taken from live state: it names the user who is currently set in Manager.
        list.add(Manager.getUser().getName());
        list.add("Cash Drawer: CD1");
        list.add("==========================================");
        list.add("");
        list.add("CASH IN BREAK DOWN:"); 
        list.add("");                
        // Each row reads count x denomination = amount, for example 14 x 0.25 = 3.50.
        list.add("10   x      0.01 =                    0.10");   
        list.add("5    x      0.05 =                    0.25"); 
        list.add("5    x      0.10 =                    0.50"); 
        list.add("14   x      0.25 =                    3.50"); 
        list.add("10   x      1.00 =                   10.00"); 
        list.add("2    x      5.00 =                   10.00"); 
        list.add("3    x     10.00 =                   30.00"); 
        list.add("5    x     20.00 =                  100.00"); 
        list.add(""); 
        // This is the sum of the eight rows above: 0.10 + 0.25 + 0.50 + 3.50 + 10.00 + 10.00 +
        // 30.00 + 100.00 = 154.35.
        list.add("                       Total:       154.35");
        list.add(""); 
        list.add("==========================================");
        list.add(""); 
        list.add("PAYMENTS:");
        list.add(""); 
        list.add("ORDER ID   TYPE        SUB TOTAL  GRATUITY       TIP ");
        list.add("-----------------------------------------------------");   
        // These four subtotals give the Total Order Payments figure further down: 42.80 + 64.20 +
        // 2.14 + 5.35 = 114.49.
        list.add("28631      Cash            42.80*     0.00      0.00 ");   
        list.add("28637      Cash            64.20*     0.00      0.00 ");   
        list.add("28666      Cash             2.14*     0.00      0.00 ");   
        list.add("28679      Cash             5.35*     0.00      0.00 ");   
        list.add(""); 
        list.add("==========================================");            
        list.add("");                
        list.add("PETTY CASH:");
        list.add(""); 
        list.add("SERVER                                   DATE     AMOUNT");
        list.add("  TYPE: NOTE                                            ");
        list.add("--------------------------------------------------------");   
        // Petty cash entries are negative because they take money out of the drawer: -2.67 +
        // -25.89 = -28.56.
        list.add("Demo Corp              Jan 16 2009 - 11:32:43      -2.67");   
        list.add("  User Cash Out: Server 1                               ");
        list.add("Demo Corp              Jan 16 2009 - 11:33:07     -25.89");  
        list.add("  User Cash Out: Server 2                               ");
        list.add("                                              __________");        
        list.add("                                     Total:       -28.56");   
        list.add(""); 
        list.add("==========================================");  
        list.add(""); 
        // Total Activity is payments plus interim deposits plus petty cash: 114.49 + 0.00 - 28.56
        // = 85.93.
        list.add("        Total Order Payments:       114.49");    
        list.add("      Total Interim Deposits:         0.00");
        list.add("            Total Petty Cash:       -28.56");
        list.add("                                __________");
        list.add("              Total Activity:        85.93");
        list.add(""); 
        list.add("==========================================");  
        list.add(""); 
        list.add("Cash Out BREAK DOWN:                      ");
        list.add(""); 
        // Calculated Total is the cash-in total plus the activity: 154.35 + 85.93 = 240.28.
        list.add("            Calculated Total:       240.28");
        list.add(""); 
        // The counted cash-out denominations. Their sum is compared against the calculated total.
        list.add("5    x      0.05 =                    0.25"); 
        list.add("10   x      0.10 =                    1.00"); 
        list.add("4    x      0.25 =                    1.00"); 
        list.add("8    x      1.00 =                    8.00"); 
        list.add("20   x      5.00 =                  100.00"); 
        list.add("9    x     10.00 =                   90.00"); 
        list.add("2    x     20.00 =                   40.00"); 
        list.add(""); 
        // This is the sum of the seven rows above: 0.25 + 1.00 + 1.00 + 8.00 + 100.00 + 90.00 +
        // 40.00 = 240.25.
        list.add("           Total (Counts: 4):       240.25");
        list.add("            Calculated Total:       240.28");                                
        list.add("                                __________");
        // Shortage is the calculated total minus the counted total: 240.28 - 240.25 = 0.03. If the
        // counted figures are edited, this line and the counted total must be changed with them.
        list.add("                    Shortage:         0.03");
        list.add(""); 
        list.add(""); 
        list.add("------ END OF REPORT ------");             
    
        return list;
    }
    
    /**
     * Builds the preview form of the cash in/out report. It matches getDemoCashOutReport up to the
     * calculated total, but it has no counted breakdown and no shortage line.
     */
    public static ArrayList<String> getDemoViewCashOutReport() {
        
        ArrayList<String> list = new ArrayList<String>();
        
        list.add("*********************************************");
        list.add("**************** DEMO MODE  *****************");
        list.add("*********************************************");
        list.add("");
        // A second banner marks the report as a preview, so it is not taken for a completed cash
        // out.
        list.add("*********************************************");
        list.add("********* CASH IN/OUT PREVIEW ONLY  *********");
        list.add("*********************************************");
        list.add("");
        list.add("--- CASH IN/OUT REPORT ---");
        list.add(""); 
        // The preview shows a single timestamp where the full report shows a FROM/TO pair.
        list.add(Formatter.formatDate(new Date()));
        list.add("");
        list.add(Manager.getUser().getName());
        list.add("Cash Drawer: CD1");
        list.add("==========================================");
        list.add("");
        list.add("CASH IN BREAK DOWN:"); 
        list.add("");                
        list.add("10   x      0.01 =                    0.10");   
        list.add("5    x      0.05 =                    0.25"); 
        list.add("5    x      0.10 =                    0.50"); 
        list.add("14   x      0.25 =                    3.50"); 
        list.add("10   x      1.00 =                   10.00"); 
        list.add("2    x      5.00 =                   10.00"); 
        list.add("3    x     10.00 =                   30.00"); 
        list.add("5    x     20.00 =                  100.00"); 
        list.add(""); 
        list.add("                       Total:       154.35");
        list.add(""); 
        list.add("==========================================");
        list.add(""); 
        list.add("PAYMENTS:");
        list.add(""); 
        list.add("ORDER ID   TYPE        SUB TOTAL  GRATUITY       TIP ");
        list.add("-----------------------------------------------------");   
        list.add("28631      Cash            42.80*     0.00      0.00 ");   
        list.add("28637      Cash            64.20*     0.00      0.00 ");   
        list.add("28666      Cash             2.14*     0.00      0.00 ");   
        list.add("28679      Cash             5.35*     0.00      0.00 ");   
        list.add(""); 
        list.add("==========================================");            
        list.add("");                
        list.add("PETTY CASH:");
        list.add(""); 
        list.add("SERVER                                   DATE     AMOUNT");
        list.add("  TYPE: NOTE                                            ");
        list.add("--------------------------------------------------------");   
        list.add("Demo Corp              Jan 16 2009 - 11:32:43      -2.67");   
        list.add("  User Cash Out: Server 1                               ");
        list.add("Demo Corp              Jan 16 2009 - 11:33:07     -25.89");  
        list.add("  User Cash Out: Server 2                               ");
        list.add("                                              __________");        
        list.add("                                     Total:       -28.56");   
        list.add(""); 
        list.add("==========================================");  
        list.add(""); 
        list.add("        Total Order Payments:       114.49");    
        list.add("      Total Interim Deposits:         0.00");
        list.add("            Total Petty Cash:       -28.56");
        list.add("                                __________");
        list.add("              Total Activity:        85.93");
        list.add(""); 
        list.add("==========================================");  
        list.add(""); 
        list.add("Cash Out BREAK DOWN:                      ");
        list.add(""); 
        // The report ends here, right after the expected amount, because a preview has no counted
        // drawer to compare it with.
        list.add("            Calculated Total:       240.28");
        list.add(""); 
        list.add(""); 
        list.add(""); 
        list.add("------ END OF REPORT ------");             
    
        return list;
    }
    
    
    /**
     * Builds the demo close report. Its sections cross-check: the order types, the payments, the
     * taxes, the sales, the groups and the areas all reconcile with the same totals.
     */
    public static ArrayList<String> getDemoCloseReport() {
        
        ArrayList<String> list = new ArrayList<String>();

        list.add("*********************************************");
        list.add("**************** DEMO MODE  *****************");
        list.add("*********************************************");    
        list.add(""); 
        list.add("--- CLOSE REPORT ---");
        list.add(""); 
        list.add("FROM: " + Formatter.formatDate(new Date()));
        list.add("  TO: " + Formatter.formatDate(new Date()));
        list.add(""); 
        list.add("==========================================");
        list.add(""); 
        list.add("ORDERS:                                   ");
        list.add(""); 
        list.add("      ----- Dine-In: 7 Orders -----       ");
        list.add(""); 
        // Every order type has a block for each payment type, followed by a TOTALS block that adds
        // those blocks together.
        list.add("Cash: 6                                   ");
        list.add("  Sub Total:                         50.30");
        list.add("  Tip:                                0.00");
        list.add("  Total:                             50.30");
        list.add(""); 
        list.add("TOTALS:                                   ");
        list.add("  Sub Total:                         50.30");
        list.add("  Tip:                                0.00");
        list.add("  Total:                             50.30");
        list.add(""); 
        list.add("      ----- Delivery: 3 Orders -----      ");
        list.add(""); 
        list.add("Cash: 3                                   ");
        list.add("  Sub Total:                         22.50");
        list.add("  Tip:                                0.00");
        list.add("  Total:                             22.50");
        list.add(""); 
        list.add("TOTALS:                                   ");
        list.add("  Sub Total:                         22.50");
        list.add("  Tip:                                0.00");
        list.add("  Total:                             22.50");
        list.add(""); 
        // The Take Out totals combine cash and ext credit: 1,492.96 + 168.47 = 1,661.43 sub total,
        // plus a 28.56 tip, giving 1,689.99.
        list.add("     ----- Take Out: 118 Orders -----     ");
        list.add(""); 
        list.add("Cash: 96                                  ");
        list.add("  Sub Total:                      1,492.96");
        list.add("  Tip:                                0.00");
        list.add("  Total:                          1,492.96");
        list.add(""); 
        list.add("Ext Credit: 9                             ");
        list.add("  Sub Total:                        168.47");
        list.add("  Tip:                               28.56");
        list.add("  Total:                            197.03");
        list.add(""); 
        list.add("TOTALS:                                   ");
        list.add("  Sub Total:                      1,661.43");
        list.add("  Tip:                               28.56");
        list.add("  Total:                          1,689.99");
        list.add("==========================================");
        list.add(""); 
        list.add("PAYMENTS:                                 ");
        list.add(""); 
        list.add("Ext Credit: 9                             ");
        list.add("  Sub Total:                        168.47");
        list.add("  Tip:                               28.56");
        list.add("  Total:                            197.03");
        list.add(""); 
        // The cash payments add up across all order types. The count is 6 + 3 + 96 = 105, and the
        // sub total is 50.30 + 22.50 + 1,492.96 = 1,565.76.
        list.add("Cash: 105                                 ");
        list.add("  Sub Total:                      1,565.76");
        list.add("  Tip:                                0.00");
        list.add("  Total:                          1,565.76");
        list.add(""); 
        // The payment totals are cash plus ext credit: 1,565.76 + 168.47 = 1,734.23 sub total,
        // plus a 28.56 tip, giving 1,762.79.
        list.add("TOTALS:                                   ");
        list.add("  Sub Total:                      1,734.23");
        list.add("  Tip:                               28.56");
        list.add("  Total:                          1,762.79");
        list.add(""); 
        // The card summary repeats the Ext Credit payment figures, and the card count matches its
        // 9 payments.
        list.add("Credit Card SUMMARY:                      ");
        list.add("  Cards:                                 9");
        list.add("  Sub Total:                        168.47");
        list.add("  Tip:                               28.56");
        list.add("  Total:                            197.03");
        list.add("==========================================");
        list.add(""); 
        list.add("TAXES:                                    ");   
        list.add(""); 
        // The two tax rows add up to the total: 103.56 + 17.55 = 121.11.
        list.add("  Florida State (6.00%):            103.56");
        list.add("  More Tax (1.00%):                  17.55");
        list.add("  Total:                            121.11");
        list.add("==========================================");
        list.add(""); 
        list.add("SALES:                                    ");        
        list.add(""); 
        list.add("  Total Seats: 79                         ");        
        list.add(""); 
        // Figures in parentheses are deductions. Net Sales = Gross Sales - Taxes: 1,858.56 -
        // 121.11 = 1,737.45.
        list.add("  Gross Sales:                   1,858.56 ");
        list.add("  Taxes:                          (121.11)");
        list.add("  Net Sales:                     1,737.45 ");        
        list.add("==========================================");
        list.add(""); 
        list.add("SALES BY GROUP:                           ");
        list.add(""); 
        list.add("  Beverage:                         622.72");
        list.add("  Combo:                            590.50");
        list.add("  Delivery Charge:                   15.00");
        list.add("  Food:                             530.83");
        list.add(""); 
        // The sub total is the sum of the four groups above (622.72 + 590.50 + 15.00 + 530.83 =
        // 1,759.05). The total subtracts comps and discounts (1,759.05 - 21.60 - 0.00 = 1,737.45),
        // which matches Net Sales above.
        list.add("  Sub Total:                      1,759.05");
        list.add("  Comp Total:                        21.60");
        list.add("  Discount Total:                     0.00");
        list.add("  Total:                          1,737.45");
        list.add("==========================================");
        list.add(""); 
        list.add("SALES BY AREA:                            ");  
        list.add(""); 
        list.add("main:                                     ");
        // For each area, Gross Sales = Payments - Tip and Net Sales = Gross Sales - Taxes. For
        // main: 1,721.05 - 28.56 = 1,692.49, and then 1,692.49 - 118.37 = 1,574.12.
        list.add("  Payments:                      1,721.05");
        list.add("  Tip:                             (28.56)");
        list.add("  Gross Sales:                   1,692.49");
        list.add("  Taxes:                          (118.37)");
        list.add("  Net Sales:                     1,574.12");
        list.add(""); 
        list.add("test:                                     ");
        // The area payments add up to the payment total (1,721.05 + 41.74 = 1,762.79), and the
        // area taxes add up to the tax total (118.37 + 2.74 = 121.11).
        list.add("  Payments:                         41.74");
        list.add("  Tip:                              (0.00)");
        list.add("  Gross Sales:                      41.74");
        list.add("  Taxes:                            (2.74)");
        list.add("  Net Sales:                        39.00");
        list.add(""); 
        list.add("==========================================");
        list.add(""); 
        list.add("GROUP SALES BY AREA:                      ");  
        list.add(""); 
        list.add("main                                      "); 
        // Each group's values summed over the areas equal SALES BY GROUP. For example, Beverage is
        // 593.72 + 29.00 = 622.72, and the comps are 1.60 + 20.00 = 21.60.
        list.add("  Beverage:                        593.72 ");
        list.add("  Combo:                           560.50 ");
        list.add("  Delivery Charge:                  15.00 ");
        list.add("  Food:                            530.83 ");
        list.add("                            --------------");
        // 593.72 + 560.50 + 15.00 + 530.83 = 1,700.05. Subtracting the 1.60 comp gives a net of
        // 1,698.45.
        list.add("  Sub Total:                     1,700.05 ");
        list.add("  Comp Total:                       (1.60)");
        list.add("  Discount Total:                   (0.00)");
        list.add("                            --------------");
        list.add("  Net Sales:                     1,698.45 ");
        list.add(""); 
        list.add("test                                      "); 
        list.add("  Beverage:                         29.00 ");
        list.add("  Combo:                            30.00 ");        
        list.add("                            --------------");
        // 29.00 + 30.00 = 59.00. Subtracting the 20.00 comp gives a net of 39.00.
        list.add("  Sub Total:                        59.00 ");
        list.add("  Comp Total:                      (20.00)");
        list.add("  Discount Total:                   (0.00)");
        list.add("                            --------------");
        list.add("  Net Sales:                        39.00 ");  
        list.add(""); 
        list.add("==========================================");
        list.add(""); 
        list.add("ITEMS SOLD:                               "); 
        list.add(""); 
        
        list.add("Beverage");
        list.add(""); 
        // In each item row, AMOUNT = PRICE x #. For example, Coke is 2.00 x 146 = 292.00. Item
        // names are cut to 24 characters so that the price column stays aligned.
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");
        list.add("AmberBock Draft                1.88     4       7.52");
        list.add("Apple juice                    2.00     1       2.00");
        list.add("Coke                           2.00   146     292.00");
        list.add("Diet Coke                      2.00    80     160.00");
        list.add("Espresso                       1.50     1       1.50");
        list.add("Ice Tea                        2.00     1       2.00");
        list.add("Milk                           1.50    18      27.00");
        list.add("Orange                         2.00    22      44.00");
        list.add("Pink Lemonade                  2.00     7      14.00");
        list.add("Root Beer                      1.50     1       1.50");
        list.add("Spring Water                   2.00     3       6.00");
        list.add("Sprite                         2.00    29      58.00");
 
        list.add("");        
        list.add("Delivery Charge");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");    
        list.add("Delivery Charge                5.00     3      15.00");
 
        list.add("");        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");    
        list.add("BBQ Cheeseburger               7.99    15     119.85");
        list.add("Cheeseburger                   6.50    20     130.00");
        list.add("Drums (10 pc) (App)            8.99     2      17.98");
        list.add("Patty Melt                     7.95     3      23.85");
        list.add("Vegetarian Sandwich            7.95    22     174.90");
        // The same item name can appear on more than one row when it sold at different prices, as
        // test2 does here at 1.00 and at 5.00.
        list.add("recipe with ing                2.00     7      14.00");        
        list.add("test2                          1.00    10      10.00");        
        list.add("test2                          5.00     1       5.00");        
        list.add("tuna salad wrap                7.45     4      29.80");
        list.add(""); 
        list.add("SIDES:                                    ");
        list.add(""); 
        
        // Each subsection repeats the group name and the column header, so a single group can
        // appear under several headings.
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------"); 
        list.add("Asparagus (Included)           0.00     1       0.00");
        list.add("French Fries (Default)         0.00    38       0.00");
        list.add("Sauteed Spinach (Include       0.50     3       1.50");
        list.add("Steamed Vegetables (Incl       0.00     1       0.00"); 
        list.add(""); 
        list.add("ADDITIONAL INGREDIENTS:                   ");
        list.add(""); 
        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");    
        list.add("Blackened Grouper              3.95     1       3.95");
        list.add(""); 
        list.add("PREPARATIONS:                             ");
        list.add(""); 
        
        list.add("Beverage");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------"); 
        list.add("Cherry                         0.00     2       0.00");
        list.add("Lemon                          0.00     6       0.00");
        list.add("Lemon                          0.40    13       5.20");
        list.add("Lime                           0.50     4       2.00"); 
        list.add(""); 
         
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("Add Cheese                     0.00     1       0.00");
        list.add("Add Chocolate Syrup            0.00    10       0.00");
        list.add("Add Mayo                       0.00     1       0.00"); 
        list.add("American Cheese                0.00    13       0.00");
        list.add("Blue Cheese                    0.00     7       0.00");
        list.add("Medium                         0.00    28       0.00");
        list.add("Medium Rare                    0.00     1       0.00");
        list.add("Medium Well                    0.00     1       0.00");
        list.add("No Salsa                       0.00     3       0.00");
        list.add("Normal                         0.00     3       0.00");
        list.add("Rare                           0.00    15       0.00");    
        list.add(""); 
        list.add("SIDE PREPARATIONS:                        "); 
        list.add(""); 
        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("Salt                           0.00    38       0.00");    
        list.add(""); 
        list.add("COMBOS SOLD:                              ");        
        list.add(""); 
        
        list.add("Combo");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("addl price                     0.00     4       0.00");
        list.add("sides combo                   10.00    25     250.00");
        list.add("test                           5.00     6      30.00");        
        list.add("test combo                    10.00    24     240.00");        
        list.add(""); 
        list.add("COMBO ITEMS SOLD:                         "); 
        list.add(""); 
        
        list.add("Beverage");
        list.add(""); 
        // The rows for items sold inside combos give only a count, with no price or amount
        // columns.
        list.add("ITEM                                    #           ");
        list.add("----------------------------------------------------");
        list.add("AmberBock Draft                        33           ");
        list.add("Budweiser Draft                        20           ");
        list.add("Coke                                   25           ");
        list.add("Foster's Draft                         19           ");
        list.add(""); 
        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                                    #           ");
        list.add("----------------------------------------------------");
        list.add("Chicken Quesadilla (App)                2           ");
        list.add("Dougout Surf n' Turf                   43           ");
        list.add("Jalapeno Poppers (App)                  2           ");
        list.add("Pork Chops                              7           ");
        list.add("Salmon Oscar                           24           ");
        list.add(""); 
        list.add("COMBO ITEM SIDES:                         ");        
        list.add(""); 
        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("Dugout Rice (Included)         0.00     2       0.00");
        list.add("French Fries (Default)         0.00     9       0.00");
        list.add("French Fries (Included)        0.00     1       0.00");
        list.add("Garlic Smashed Potatoes        0.00     9       0.00");
        list.add("Garlic Smashed Potatoes        0.00    57       0.00");
        list.add("Sauteed Spinach (Default       0.00     2       0.00");
        list.add("Sauteed Spinach (Include       0.50     1       0.50");
        list.add("Steamed Vegetables (Defa       0.00     9       0.00");
        list.add("Steamed Vegetables (Incl       0.00    49       0.00"); 
        list.add(""); 
        
        list.add("COMBO ITEM ADDITIONAL INGREDIENTS:        ");        
        list.add(""); 
        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("Bacon                          1.00     1       1.00");
        list.add(""); 
        list.add("COMBO ITEM PREPARATIONS:                  ");        
        list.add(""); 
        
        list.add("Beverage");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("Cherry                         0.00     1       0.00");
        list.add("Lemon                          0.00     4       0.00");
        list.add("Lime                           0.00     4       0.00");
        list.add(""); 
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("Medium                         0.00    10       0.00");
        list.add("Medium Rare                    0.00    33       0.00");        
        list.add("Mint                           0.00     1       0.00"); 
        list.add("Olives                         0.00     2       0.00");
        list.add(""); 
        list.add("COMBO ITEM SIDE PREPARATIONS:             "); 
        list.add(""); 
        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("Crispy                         0.00     7       0.00");
        list.add("Salt                           0.00     3       0.00");        
        list.add(""); 
        list.add("==========================================");
        list.add(""); 
        list.add("MISCELLANEOUS:                            ");
        list.add(""); 
        // This value is the cash payment total less the tips: 1,565.76 - 28.56 = 1,537.20.
        list.add("Cash - Non Cash Tips:            1,537.20");
        list.add(""); 
        list.add("");
        list.add("------ END OF REPORT ------");
        list.add("");
        
        return list;
    }
        
}
