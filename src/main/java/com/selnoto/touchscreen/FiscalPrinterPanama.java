/*
 * Sends fiscal documents and reports to a fiscal printer and reads its counters, using one static
 * method per operation. Each public operation reads the connection type and URL from
 * Configuration, builds a Printer command object, opens a PrinterConnection and sends commands
 * over its output and input streams, closing the connection in a finally block. Any exception is
 * logged and copied into the caller's Status with a localized message, and the method then returns
 * false or null instead of throwing. Invoices and credit notes use the same order of steps: cancel
 * any open transaction, customer data, product lines with their complimentary discounts, order
 * discounts, then payments.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.device.fiscal.panama.S1StatusResponse;
import com.selnoto.device.fiscal.panama.StatusResponse;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

public class FiscalPrinterPanama {

  /**
   * Keys into an order's description values; printFiscalCreditNote reads the invoice a credit note
   * refers to under FISCAL_INV_NUM.
   */
  public static final String FISCAL_INV_NUM = "fiscalInvNum";
  public static final String FISCAL_PREV_INV_NUM = "fiscalPrevInvNum";
  public static final String FISCAL_CRED_NUM = "fiscalCredNum";
  public static final int FISCAL_RUC_MAX_SIZE = 20;
  public static final int FISCAL_INVOICE_NUMBER_FIXED_SIZE = 22;
  public static final int FISCAL_CREDIT_NOTE_NUMBER_FIXED_SIZE = 22;
  public static final int FISCAL_SOC_RSN_MAX_SIZE = 40;
  /**
   * Tax codes sent with each product line; getTax returns ITEM_TAX_EXEMPT for a selection with
   * zero tax, while taxed selections get whatever code is configured for their store tax.
   */
  public static final String ITEM_TAX_EXEMPT = "0";
  public static final String ITEM_TAX_1 = "1";
  public static final String ITEM_TAX_2 = "2";
  public static final String ITEM_TAX_3 = "3";

    /**
     * Prints an order as a fiscal invoice and returns true only when every command, from connect
     * through the last payment, completed without an exception.
     */
    public static boolean printOrder(CustomerOrder order, Store store, Terminal terminal, Status status) {
      String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
      String connectionParams = Configuration.getParam("TS_FISCAL_PRINTER_URL");

      com.selnoto.device.fiscal.panama.Printer printer = new com.selnoto.device.fiscal.panama.Printer(connectionType, connectionParams);
      // The customer may be null; addCustomerInformation then sends nothing and the invoice
      // carries no client data.
      Customer customer = (Customer) order.getCustomer();

        PrinterConnection connection = new PrinterConnection();
        try {
          connection.connect(connectionType, connectionParams, status);
          OutputStream outputStream = connection.getOutputStream();
          InputStream inputStream = connection.getInputStream();

          // Runs first so that a transaction left open on the printer by an earlier failed attempt
          // does not take in this order's lines.
          cancelExistingTransaction(printer, outputStream, inputStream);
          addCustomerInformation(outputStream, inputStream, printer, store, customer);
          
          // Add items
          for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
            // Tax adjustment selections are not sent as product lines.
            if ( !(selection instanceof TaxAdjustmentSelection) ) {
              // getTax throws when no tax code is configured or the item carries more than one
              // tax; that aborts the whole print after earlier lines were already sent, and a
              // later call's cancelExistingTransaction cancels the still-open transaction.
              String tax = getTax(selection, order, store, terminal);
              // The printer takes a unit price, so the line charge is divided by the quantity; for
              // integer values, a charge of 1500 over 3 units gives "500", padded to "0000000500".
              String price = String.valueOf(selection.getCharge()/selection.getQuantity());
              String quantity = String.valueOf(selection.getQuantity());
              String description = String.valueOf(selection.getName());

              // The quantity gets three zeros appended before padding to 8 characters, so an
              // integer quantity of 2 is sent as "00002000".
              printer.registerProduct(outputStream, inputStream, tax, Formatter.lpad(price, '0', 10), 
                      Formatter.lpad(quantity + "000", '0', 8), description);

              // A complimentary amount is sent right after the product line it belongs to.
              addComplimmentary(printer, outputStream, inputStream, selection);
            }
          }
          // Add discounts
          addDiscounts(printer, outputStream, inputStream, order);

          // Add payments
          addPayments(printer, outputStream, inputStream, order);
        } catch (Exception e) {
          // Catches failures from connecting, sending or the printer, so the caller only sees
          // false plus the error details in status.
          Log.e(e);
          status.setError(true);
          status.setException(e);
          status.setMessage(Selnoto.getResourceBundle().getString("FISCAL_PRINTER_PANAMA_PRINT_FISCAL_INVOICE_ERROR")+ ": " + e.getMessage());
          return false;
        } finally {
          try {
            // A failure while closing is only logged and does not change the returned value.
            connection.close();
          } catch (Exception e) {
            Log.e(e);
          }
        }
        return true;
    }

    /**
     * Print fiscal credit note from an order
     */
    public static boolean printFiscalCreditNote(CustomerOrder order, Store store, Terminal terminal, Status status) {
      String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
      String connectionParams = Configuration.getParam("TS_FISCAL_PRINTER_URL");
      // Read before connecting; it is sent to the printer right after any open transaction is
      // cancelled and before the customer and product lines.
      String relatedInvoice = order.getDescriptionValue(FISCAL_INV_NUM);

      com.selnoto.device.fiscal.panama.Printer printer = new com.selnoto.device.fiscal.panama.Printer(connectionType, connectionParams);
      Customer customer = (Customer) order.getCustomer();

        PrinterConnection connection = new PrinterConnection();
        try {
          connection.connect(connectionType, connectionParams, status);
          OutputStream outputStream = connection.getOutputStream();
          InputStream inputStream = connection.getInputStream();

          cancelExistingTransaction(printer, outputStream, inputStream);
          printer.relatedInvoice(outputStream, inputStream, relatedInvoice);
          addCustomerInformation(outputStream, inputStream, printer, store, customer);
          
          // Add items
          for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
            if ( !(selection instanceof TaxAdjustmentSelection) ) {
              String tax = getTax(selection, order, store, terminal);
              String price = String.valueOf(selection.getCharge()/selection.getQuantity());
              String quantity = String.valueOf(selection.getQuantity());
              String description = String.valueOf(selection.getName());

              // Same tax, price and quantity formatting as invoice lines, but sent with the credit
              // note product command.
              printer.registerCreditNoteProduct(outputStream, inputStream, tax, Formatter.lpad(price, '0', 10), 
                      Formatter.lpad(quantity + "000", '0', 8), description);

              addComplimmentary(printer, outputStream, inputStream, selection);
            }
          }
          // Add discounts
          addDiscounts(printer, outputStream, inputStream, order);

          // Add payments
          addPayments(printer, outputStream, inputStream, order);
        } catch (Exception e) {
          Log.e(e);
          status.setError(true);
          status.setException(e);
          status.setMessage(Selnoto.getResourceBundle().getString("FISCAL_PRINTER_PANAMA_PRINT_CREDIT_NOTE_ERROR")+ ": " + e.getMessage());
          return false;
        } finally {
          try {
            connection.close();
          } catch (Exception e) {
            Log.e(e);
          }
        }
        return true;

    }

    /**
     * Retrieve the last invoice number printed on the fiscal printer.
     */
    public static String getLastFiscalInvoiceNumber(Store store, Terminal terminal, Status status) {
      String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
      String connectionParams = Configuration.getParam("TS_FISCAL_PRINTER_URL");

      // Only reads the S1 status; unlike the printing methods it does not cancel an open
      // transaction first.
      com.selnoto.device.fiscal.panama.Printer printer = new com.selnoto.device.fiscal.panama.Printer(connectionType, connectionParams);

        PrinterConnection connection = new PrinterConnection();
        try {
          connection.connect(connectionType, connectionParams, status);
          OutputStream outputStream = connection.getOutputStream();
          InputStream inputStream = connection.getInputStream();

          S1StatusResponse statusResponse = printer.getStatusS1(outputStream, inputStream);
          String lastInvoiceNumber = statusResponse.getLastInvoiceNumber();

          // Returned from inside try, so the finally block still closes the connection before the
          // caller gets the number; on failure null is returned.
          return lastInvoiceNumber;
        } catch (Exception e) {
          Log.e(e);
          status.setError(true);
          status.setException(e);
          status.setMessage(Selnoto.getResourceBundle().getString("FISCAL_PRINTER_PANAMA_LAST_INVOICE_NUMBER_ERROR")+ ": " + e.getMessage());
          return null;
        } finally {
          try {
            connection.close();
          } catch (Exception e) {
            Log.e(e);
          }
        }

    }

    /**
     * Retrieve the last credit note number printed on the fiscal printer.
     */
    public static String getLastFiscalCreditNoteNumber(Store store, Terminal terminal, Status status) {
      String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
      String connectionParams = Configuration.getParam("TS_FISCAL_PRINTER_URL");

      com.selnoto.device.fiscal.panama.Printer printer = new com.selnoto.device.fiscal.panama.Printer(connectionType, connectionParams);

        PrinterConnection connection = new PrinterConnection();
        try {
          connection.connect(connectionType, connectionParams, status);
          OutputStream outputStream = connection.getOutputStream();
          InputStream inputStream = connection.getInputStream();

          // Reads the same S1 status as getLastFiscalInvoiceNumber but takes its credit note
          // counter.
          S1StatusResponse statusResponse = printer.getStatusS1(outputStream, inputStream);
          String lastCreditNoteNumber = statusResponse.getLastCreditNoteNumber();

          return lastCreditNoteNumber;
        } catch (Exception e) {
          Log.e(e);
          status.setError(true);
          status.setException(e);
          status.setMessage(Selnoto.getResourceBundle().getString("FISCAL_PRINTER_PANAMA_LAST_CREDIT_NOTE_NUMBER_ERROR")+ ": " + e.getMessage());
          return null;
        } finally {
          try {
            connection.close();
          } catch (Exception e) {
            Log.e(e);
          }
        }

    }

    /**
     * Request re-print last invoice from the fiscal printer.
     */
    public static boolean reprintLastFiscalInvoice(Store store, Terminal terminal, Status status) {
      String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
      String connectionParams = Configuration.getParam("TS_FISCAL_PRINTER_URL");

      com.selnoto.device.fiscal.panama.Printer printer = new com.selnoto.device.fiscal.panama.Printer(connectionType, connectionParams);

        PrinterConnection connection = new PrinterConnection();
        try {
          connection.connect(connectionType, connectionParams, status);
          OutputStream outputStream = connection.getOutputStream();
          InputStream inputStream = connection.getInputStream();

          cancelExistingTransaction(printer, outputStream, inputStream);


          // The last invoice number is taken from the printer status, so a reprint needs no number
          // stored locally.
          S1StatusResponse statusResponse = printer.getStatusS1(outputStream, inputStream);
          String invoiceNumberWithoutSerial = statusResponse.getLastInvoiceNumberNoSerial();
          // Drops the first character before sending the reprint command; an empty number makes
          // substring throw, which the catch below reports through status.
          invoiceNumberWithoutSerial = invoiceNumberWithoutSerial.substring(1);
          printer.reprintInvoice(outputStream, inputStream, invoiceNumberWithoutSerial);

        } catch (Exception e) {
          Log.e(e);
          status.setError(true);
          status.setException(e);
          status.setMessage(Selnoto.getResourceBundle().getString("FISCAL_PRINTER_PANAMA_PRINT_LAST_INVOICE_ERROR")+ ": " + e.getMessage());
          return false;
        } finally {
          try {
            connection.close();
          } catch (Exception e) {
            Log.e(e);
          }
        }
        return true;

    }

    /**
     * Request re-print last credit note from the fiscal printer.
     */
    public static boolean reprintLastFiscalCreditNote(Store store, Terminal terminal, Status status) {
      String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
      String connectionParams = Configuration.getParam("TS_FISCAL_PRINTER_URL");

      com.selnoto.device.fiscal.panama.Printer printer = new com.selnoto.device.fiscal.panama.Printer(connectionType, connectionParams);

        PrinterConnection connection = new PrinterConnection();
        try {
          connection.connect(connectionType, connectionParams, status);
          OutputStream outputStream = connection.getOutputStream();
          InputStream inputStream = connection.getInputStream();

          cancelExistingTransaction(printer, outputStream, inputStream);

          S1StatusResponse statusResponse = printer.getStatusS1(outputStream, inputStream);
          String lastCreditNoteNumber = statusResponse.getLastCreditNoteNumberNoSerial();
          // Same first-character removal as for invoices; an empty value throws and is reported
          // through status.
          lastCreditNoteNumber = lastCreditNoteNumber.substring(1);
          printer.reprintCreditNote(outputStream, inputStream, lastCreditNoteNumber);

        } catch (Exception e) {
          Log.e(e);
          status.setError(true);
          status.setException(e);
          status.setMessage(Selnoto.getResourceBundle().getString("FISCAL_PRINTER_PANAMA_PRINT_LAST_CREDIT_NOTE_ERROR")+ ": " + e.getMessage());
          return false;
        } finally {
          try {
            connection.close();
          } catch (Exception e) {
            Log.e(e);
          }
        }
        return true;

    }    

    /**
     * Print fiscal printer Z report
     */
    public static boolean printZReport(Store store, Terminal terminal, Status status) {
      String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
      String connectionParams = Configuration.getParam("TS_FISCAL_PRINTER_URL");


      com.selnoto.device.fiscal.panama.Printer printer = new com.selnoto.device.fiscal.panama.Printer(connectionType, connectionParams);

        PrinterConnection connection = new PrinterConnection();
        try {
          connection.connect(connectionType, connectionParams, status);
          OutputStream outputStream = connection.getOutputStream();
          InputStream inputStream = connection.getInputStream();

          // Any open transaction is cancelled before the Z report command is sent.
          cancelExistingTransaction(printer, outputStream, inputStream);
          printer.printZReport(outputStream, inputStream);

        } catch (Exception e) {
          Log.e(e);
          status.setError(true);
          status.setException(e);
          status.setMessage(Selnoto.getResourceBundle().getString("FISCAL_PRINTER_PANAMA_PRINT_Z_REPORT_ERROR")+ ": " + e.getMessage());
          return false;
        } finally {
          try {
            connection.close();
          } catch (Exception e) {
            Log.e(e);
          }
        }
        return true;

    }

    /**
     * Print fiscal printer X report
     */
    public static boolean printXReport(Store store, Terminal terminal, Status status) {
      String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
      String connectionParams = Configuration.getParam("TS_FISCAL_PRINTER_URL");


      com.selnoto.device.fiscal.panama.Printer printer = new com.selnoto.device.fiscal.panama.Printer(connectionType, connectionParams);

        PrinterConnection connection = new PrinterConnection();
        try {
          connection.connect(connectionType, connectionParams, status);
          OutputStream outputStream = connection.getOutputStream();
          InputStream inputStream = connection.getInputStream();

          // Any open transaction is cancelled before the X report command is sent, as for the Z
          // report.
          cancelExistingTransaction(printer, outputStream, inputStream);
          printer.printXReport(outputStream, inputStream);

        } catch (Exception e) {
          Log.e(e);
          status.setError(true);
          status.setException(e);
          status.setMessage(Selnoto.getResourceBundle().getString("FISCAL_PRINTER_PANAMA_PRINT_X_REPORT_ERROR")+ ": " + e.getMessage());
          return false;
        } finally {
          try {
            connection.close();
          } catch (Exception e) {
            Log.e(e);
          }
        }
        return true;

    }

    /**
     * Retrieve value indicating if at least one enabled terminal on the store
     * has fiscal printer configuration defined.
     */
    public static boolean hasFiscalPrintersConfigured(Store store) {
      // Reads each terminal's own parameters rather than the local Configuration, and returns true
      // at the first enabled terminal with both values non-empty; a store with no enabled
      // terminals gives false.
      for (Enumeration<com.selnoto.Terminal> e = store.getTerminals(); e.hasMoreElements();){
        Terminal terminal = (Terminal) e.nextElement();
        if (!terminal.isDisabled()) {
          String connectionType = terminal.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
          String connectionParams = terminal.getParam("TS_FISCAL_PRINTER_URL");

          if ((connectionType != null && !connectionType.isEmpty()) && 
            (connectionParams != null && !connectionParams.isEmpty()) )  {
            return true;
          }
        }

      }

      return false;

    }

    /**
     * Retrieve value indicating if the local terminal has
     * fiscal printer configuration defined.
     */
    public static boolean hasFiscalPrinterConfigured() {
      // Checks only the local terminal, through the same two Configuration keys that every
      // printing method connects with.
      String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
      String connectionParams = Configuration.getParam("TS_FISCAL_PRINTER_URL");

      if ((connectionType != null && !connectionType.isEmpty()) && 
          (connectionParams != null && !connectionParams.isEmpty()) )  {
        return true;
      } else {
        return false;
      }

    }

    /**
     * Map selection tax against fiscal printer tax configuration
     */
    private static String getTax(com.selnoto.MainSelection selection, CustomerOrder order, Store store, Terminal terminal) throws Exception {
      
      String tax;
      // A selection with zero total tax gets the exempt code directly, without looking at any
      // configuration.
      if (selection.getTax() == 0) {
        tax = ITEM_TAX_EXEMPT;
      } else {
        // Find the taxes applied to the selection
        int selectionTaxCount = 0;
        tax = null;
        // Counts every order tax that has a nonzero amount on this selection and looks up the code
        // configured as TS_FISCAL_PRINTER_TAX_ plus that store tax's id.
        for (com.selnoto.CustomerOrderTax orderTax : order.getTaxes()) {
          if (selection.getTax(orderTax) != 0) {
            selectionTaxCount++;
            Tax storeTax = (Tax) store.getTax(orderTax.getName());
            if (storeTax != null) {
              // When several taxes match, the last mapped one is kept, but the count check below
              // rejects that case anyway.
              tax = Configuration.getParam("TS_FISCAL_PRINTER_TAX_" + storeTax.getId());
            }
          }
        }
        // Checked before the count, so an item whose store tax is missing or unmapped reports the
        // missing-tax error even when it also has several taxes.
        if (tax == null || tax.isEmpty()) {
          throw new Exception(Selnoto.getResourceBundle().getString("FISCAL_PRINTER_PANAMA_NO_TAX_INFORMATION_FOUND") + ": " + selection.getName());
        }
        if (selectionTaxCount > 1) {
          throw new Exception(selection.getName() + " " + Selnoto.getResourceBundle().getString("FISCAL_PRINTER_PANAMA_ITEM_MULTIPLE_TAXES"));
        }
        
      }

      return tax;
    }

    /**
     * Add customer information to the invoice.
     */
    private static void addCustomerInformation(OutputStream outputStream, InputStream inputStream, com.selnoto.device.fiscal.panama.Printer printer, Store store, Customer customer) throws Exception{
      if (customer != null) {
        // The customer's card number for this store is registered as the invoice client, but only
        // when it is non-empty.
        if (customer.getCardNumber(store) != null && !customer.getCardNumber(store).isEmpty()) {
          printer.registerClient(outputStream, inputStream, customer.getCardNumber(store));
        }

        int lineOfInformation = 1;
        if (customer.getFullName() != null && !customer.getFullName().isEmpty()) {
          printer.additionalCustomerInformation(outputStream, inputStream, String.valueOf(lineOfInformation), customer.getFullName());
          lineOfInformation += 1;
        }
        if (customer.getAddress() != null && !customer.getAddress().isEmpty()) {
          printer.additionalCustomerInformation(outputStream, inputStream, String.valueOf(lineOfInformation), customer.getAddress());
          lineOfInformation += 1;
        }
        if (customer.getPostalCode() != null && !customer.getPostalCode().isEmpty()) {
          printer.additionalCustomerInformation(outputStream, inputStream, String.valueOf(lineOfInformation), customer.getPostalCode());
          lineOfInformation += 1;
        }
        if (customer.getState() != null && !customer.getState().isEmpty()) {
          printer.additionalCustomerInformation(outputStream, inputStream, String.valueOf(lineOfInformation), customer.getState());
          lineOfInformation += 1;
        }
        if (customer.getHomeNumber() != null && !customer.getHomeNumber().isEmpty()) {
          printer.additionalCustomerInformation(outputStream, inputStream, String.valueOf(lineOfInformation), customer.getHomeNumber());
          lineOfInformation += 1;
        }
        if (customer.getCellNumber() != null && !customer.getCellNumber().isEmpty()) {
          // The cell number is the last field, so the counter is not advanced after it.
          printer.additionalCustomerInformation(outputStream, inputStream, String.valueOf(lineOfInformation), customer.getCellNumber());
        }
      }
        
    }

    /**
     * Add complimentary amount as a discount
     */
    private static void addComplimmentary(com.selnoto.device.fiscal.panama.Printer printer, OutputStream outputStream, InputStream inputStream, com.selnoto.MainSelection selection) throws Exception {

      // Add complimentary discount
      if (selection.getComplimentaryAmount() != 0) {
        // A zero complimentary amount sends nothing; any other amount is zero-padded to 9
        // characters as a discount.
        printer.discountAmount(outputStream, inputStream, Formatter.lpad(String.valueOf(selection.getComplimentaryAmount()), '0', 9));
      }

    }

    /**
     * Add order discounts to the fiscal printer invoice. 
     */
    private static void addDiscounts(com.selnoto.device.fiscal.panama.Printer printer, OutputStream outputStream, InputStream inputStream, CustomerOrder order) 
        throws Exception {
      // Show subtotal before applying discounts
      if (order.getDiscountCount() > 0) {

        // The subtotal is shown only when the order has discounts, and each discount amount is
        // then zero-padded to 9 characters.
        printer.showSubtotal(outputStream, inputStream);
        // Add discounts
        for (com.selnoto.CustomerOrderDiscount orderDiscount : order.getDiscounts()) {
          printer.discountAmount(outputStream, inputStream, Formatter.lpad(String.valueOf(orderDiscount.getAmount()), '0', 9));
        }
  
      }
    }


    /**
     * Add payments to the final invoice
     */
    private static void addPayments(com.selnoto.device.fiscal.panama.Printer printer, OutputStream outputStream, InputStream inputStream, CustomerOrder order) 
        throws Exception {

      // Add payments
      for (com.selnoto.Payment payment : order.getPayments()) {
        // Void payments are skipped and send nothing to the printer.
        if (!payment.isVoid()) {
          // Each payment type must map to a printer payment code under
          // TS_FISCAL_PRINTER_PAYMENT_TYPE_ plus the type; a missing mapping throws with the
          // payment's display label.
          String paymentType = Configuration.getParam("TS_FISCAL_PRINTER_PAYMENT_TYPE_" + payment.getType());
          if (paymentType == null || paymentType.isEmpty()) {
            throw new Exception(Selnoto.getResourceBundle().getString("FISCAL_PRINTER_PANAMA_PAYMENT_TYPE_NOT_SET", new String[] {Payment.getLabel(Manager.getStore(), payment.getType())}));
          }
          // With more than one payment each one is sent as a partial payment with its subtotal
          // padded to 12 characters; a single payment is sent as a direct payment with no amount.
          if (order.getPaymentCount() > 1) {
            printer.partialPayment(outputStream, inputStream, paymentType, Formatter.lpad(String.valueOf(payment.getSubTotal()), '0', 12));
          } else {
            printer.directPayment(outputStream, inputStream, paymentType);
          }
          
        }
      }

    }

    /**
     * Verify if printer is in a non commited transaction state. If so, request
     * a complete cancelation.
     */
    private static void cancelExistingTransaction(com.selnoto.device.fiscal.panama.Printer printer, OutputStream outputStream, InputStream inputStream) throws Exception {
      // Read current printer status
      StatusResponse statusResponse = printer.readStatus(outputStream, inputStream);
      // Timeout in milliseconds, 5000 when not configured; a non-numeric value makes parseLong
      // throw, which the calling method reports through status.
      long timeout = Long.parseLong(Configuration.getParam("TS_FISCAL_PRINTER_CANCEL_TRANSACTION_TIMEOUT", "5000"));

      // Verify if we have a fiscal invoice open
      if ((statusResponse.getResponse()[0] | StatusResponse.IN_FISCAL_TRANSACTION) == statusResponse.getResponse()[0]) {
        printer.cancel(outputStream, inputStream);
        statusResponse = printer.readStatus(outputStream, inputStream);

        // The timer starts after the cancel command and the first status read, so the status is
        // polled again, without a pause, until the flag clears or the timeout passes and an
        // exception carrying the status text is thrown.
        Date timeoutDate = new Date();
        // verify if cancelation happened
        while ( ((statusResponse.getResponse()[0] | StatusResponse.IN_FISCAL_TRANSACTION) == statusResponse.getResponse()[0]) ) {
            
            if ((System.currentTimeMillis() - timeoutDate.getTime()) > timeout) {
              throw new Exception(Selnoto.getResourceBundle().getString("FISCAL_PRINTER_PANAMA_CANCEL_TRANSACTION_FAIL") + ": " + statusResponse.getStatus());
            }
            statusResponse = printer.readStatus(outputStream, inputStream);

        }
      }
      
    }

}
