/*
 * Drives the fiscal printer for invoices, credit notes, reprints, reports and last-number queries.
 * Each public operation reads the connection type and URL from Configuration, builds a Printer and
 * a PrinterConnection, sends its commands, and closes the connection in finally. Every operation
 * except the last-number queries first clears any open fiscal transaction through
 * cancelExistingTransaction. Invoices and credit notes send data in a fixed order: customer data,
 * then each product with its complimentary discount, then order discounts, then payments. Failures
 * are logged and written into the caller's Status, and the method returns false or null instead of
 * throwing.
 */
package com.valvaza.touchscreen;

import com.codename1.io.Log;
import com.torberix.device.fiscal.panama.StatusResponse;
import com.torberix.util.Formatter;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

public class FiscalPrinterPanama {

	/**
	 * Tax code strings sent with each product. In this class only ITEM_TAX_EXEMPT is chosen
	 * directly, by getTax; other codes come from the TS_FISCAL_PRINTER_TAX_ parameters.
	 */
	public static final String ITEM_TAX_1 = "1";
	public static final String ITEM_TAX_2 = "2";
	public static final String ITEM_TAX_3 = "3";
	public static final String ITEM_TAX_EXEMPT = "0";

	/**
	 * Keys into the order description. printFiscalCreditNote reads FISCAL_INV_NUM to link the
	 * credit note to its invoice.
	 */
	public static final String FISCAL_INV_NUM = "fiscalInvNum";
	public static final String FISCAL_CRED_NUM = "fiscalCredNum";
	public static final String FISCAL_PREV_INV_NUM = "fiscalPrevInvNum";

	// Fiscal Valid Info RUC + DV (Debe tener un tamaño maximo de 20 caracteres)
	public static final int FISCAL_RUC_MAX_SIZE = 20;

	// Fiscal Valid Info Razon Social (Debe tener un tamaño maximo de 40
	// caracteres)
	public static final int FISCAL_SOC_RSN_MAX_SIZE = 40;

	public static final int FISCAL_INVOICE_NUMBER_FIXED_SIZE = 22;

	public static final int FISCAL_CREDIT_NOTE_NUMBER_FIXED_SIZE = 22;

	/**
	 * This method prints an order fiscally.
	 * 
	 * @param customerOrder
	 *            The CustomerOrder to be submited to the fiscal printer.
	 * @param store
	 *            The Store who is printing
	 * @param status
	 *            The Status object that will collect the results of the
	 *            operation.
	 * @return true if the printing was successful, false otherwise (On any case
	 *         a detailed message is written in {@code status}).
	 */
	public static boolean printOrder(final CustomerOrder customerOrder, final Store store, final Terminal terminal,
			final Status status) {
		// Get the parameters
		final String TS_FISCAL_PRINTER_CONNECTION_TYPE = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
		final String TS_FISCAL_PRINTER_URL = Configuration.getParam("TS_FISCAL_PRINTER_URL");

		// Create a new Printer.
		com.torberix.device.fiscal.panama.Printer fiscalPrinter = new com.torberix.device.fiscal.panama.Printer(
				TS_FISCAL_PRINTER_CONNECTION_TYPE, TS_FISCAL_PRINTER_URL);

		// The customer may be null; addCustomerInformation then sends nothing.
		Customer customer = (Customer) customerOrder.getCustomer();

		final PrinterConnection printerConnection = new PrinterConnection();
		try {

			// Everything from connect on runs inside the try, so the finally block closes the
			// connection both on success and after any failure.
			printerConnection.connect(TS_FISCAL_PRINTER_CONNECTION_TYPE, TS_FISCAL_PRINTER_URL, status);

			// Get the connection streams
			OutputStream outputStream = printerConnection.getOutputStream();
			InputStream inputStream = printerConnection.getInputStream();

			// Cancel any previous transaction
			cancelExistingTransaction(fiscalPrinter, outputStream, inputStream);

			addCustomerInformation(outputStream, inputStream, fiscalPrinter, store, customer);

			for (com.valvaza.MainSelection selection : customerOrder.getActiveSelections()) {
				// Tax adjustment selections are not sent as products.
				if (selection instanceof TaxAdjustmentSelection)
					continue;

				// The tax code of this selection
				String itemTax = getTax(selection, customerOrder, store, terminal);
				// The unit price is charge divided by quantity. For example, a price string 150 is
				// left-filled with '0' to 0000000150. An integer quantity 2 becomes 2000 and is
				// then sent as 00002000.
				String finalPrice = String.valueOf(selection.getCharge() / selection.getQuantity());

				fiscalPrinter.registerProduct(outputStream, inputStream, itemTax,
						Formatter.lpad(finalPrice, '0', 10), Formatter.lpad(String.valueOf(selection.getQuantity()) + "000", '0', 8), String.valueOf(selection.getName()));
				
				// A complimentary amount is sent right after its own product, so it applies to
				// that item rather than to the order.
				addComplimmentary(fiscalPrinter, outputStream, inputStream, selection);
			}

			// Order-level discounts are sent only after every product. Payments are always sent
			// last.
			addDiscounts(fiscalPrinter, outputStream, inputStream, customerOrder);

			addPayments(fiscalPrinter, outputStream, inputStream, customerOrder);

			return true;

		} catch (Exception e) {
			Log.e(e);
			// The caller learns of a failure only through status and the false result; the finally
			// block still closes the connection.
			status.setError(true);
			status.setException(e);
			status.setMessage(
					ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_PRINT_FISCAL_INVOICE_ERROR")
							+ ": " + e.getMessage());
			return false;
		} finally {
			try {
				// Close errors are only logged, so they never replace the result already returned.
				printerConnection.close();
			} catch (Exception e) {
				Log.e(e);
			}
		}

	}

	/**
	 * Follows the same sequence as printOrder, but as a credit note. After clearing any
	 * transaction it first links the note to the stored invoice number. Products are then sent
	 * with registerCreditNoteProduct. Returns true on success, or false with status filled.
	 */
	public static boolean printFiscalCreditNote(final CustomerOrder customerOrder, final Store store,
			final Terminal terminal, final Status status) {
		// Get the parameters
		final String TS_FISCAL_PRINTER_CONNECTION_TYPE = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
		final String TS_FISCAL_PRINTER_URL = Configuration.getParam("TS_FISCAL_PRINTER_URL");
		// Read before connecting. The value is passed unchanged to relatedInvoice, whatever the
		// order holds under FISCAL_INV_NUM.
		final String fiscalInvoiceNumber = customerOrder.getDescriptionValue(FISCAL_INV_NUM);

		// Create a new Printer.
		com.torberix.device.fiscal.panama.Printer fiscalPrinter = new com.torberix.device.fiscal.panama.Printer(
				TS_FISCAL_PRINTER_CONNECTION_TYPE, TS_FISCAL_PRINTER_URL);

		Customer customer = (Customer) customerOrder.getCustomer();

		final PrinterConnection printerConnection = new PrinterConnection();
		try {

			printerConnection.connect(TS_FISCAL_PRINTER_CONNECTION_TYPE, TS_FISCAL_PRINTER_URL, status);

			// Get the connection streams
			OutputStream outputStream = printerConnection.getOutputStream();
			InputStream inputStream = printerConnection.getInputStream();

			// Cancel any previous transaction
			cancelExistingTransaction(fiscalPrinter, outputStream, inputStream);

			// The invoice link must come before customer and product data, because this is the
			// first command of the credit note.
			fiscalPrinter.relatedInvoice(outputStream, inputStream, fiscalInvoiceNumber);

			addCustomerInformation(outputStream, inputStream, fiscalPrinter, store, customer);

			for (com.valvaza.MainSelection selection : customerOrder.getActiveSelections()) {
				if (selection instanceof TaxAdjustmentSelection)
					continue;

				// The tax code of this selection
				String itemTax = getTax(selection, customerOrder, store, terminal);
				String finalPrice = String.valueOf(selection.getCharge() / selection.getQuantity());

				fiscalPrinter.registerCreditNoteProduct(outputStream, inputStream, itemTax,
						Formatter.lpad(finalPrice, '0', 10), Formatter.lpad(String.valueOf(selection.getQuantity()) + "000", '0', 8), String.valueOf(selection.getName()));

				addComplimmentary(fiscalPrinter, outputStream, inputStream, selection);
			}

			addDiscounts(fiscalPrinter, outputStream, inputStream, customerOrder);

			addPayments(fiscalPrinter, outputStream, inputStream, customerOrder);

			return true;

		} catch (Exception e) {
			Log.e(e);
			status.setError(true);
			status.setException(e);
			status.setMessage(
					ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_PRINT_CREDIT_NOTE_ERROR") + ": "
							+ e.getMessage());
			return false;
		} finally {
			try {
				printerConnection.close();
			} catch (Exception e) {
				Log.e(e);
			}
		}

	}

	/**
	 * Reads the S1 status once and returns the last invoice number it reports. On any failure it
	 * returns null with status filled. No open transaction is cancelled here.
	 */
	public static String getLastFiscalInvoiceNumber(final Store store, final Terminal terminal, final Status status) {
		// Get the parameters
		final String TS_FISCAL_PRINTER_CONNECTION_TYPE = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
		final String TS_FISCAL_PRINTER_URL = Configuration.getParam("TS_FISCAL_PRINTER_URL");

		// Create a new Printer.
		com.torberix.device.fiscal.panama.Printer fiscalPrinter = new com.torberix.device.fiscal.panama.Printer(
				TS_FISCAL_PRINTER_CONNECTION_TYPE, TS_FISCAL_PRINTER_URL);

		final PrinterConnection printerConnection = new PrinterConnection();
		try {

			printerConnection.connect(TS_FISCAL_PRINTER_CONNECTION_TYPE, TS_FISCAL_PRINTER_URL, status);

			StatusResponse response = fiscalPrinter.getStatusS1(printerConnection.getOutputStream(),
					printerConnection.getInputStream());

			return response.getLastInvoiceNumber();

		} catch (Exception e) {
			Log.e(e);
			status.setError(true);
			status.setException(e);
			status.setMessage(
					ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_LAST_INVOICE_NUMBER_ERROR") + ": "
							+ e.getMessage());
			return null;
		} finally {
			try {
				printerConnection.close();
			} catch (Exception e) {
				Log.e(e);
			}
		}

	}

	/**
	 * Same as getLastFiscalInvoiceNumber, but returns the last credit note number from the S1
	 * status.
	 */
	public static String getLastFiscalCreditNoteNumber(final Store store, final Terminal terminal,
			final Status status) {
		// Get the parameters
		final String TS_FISCAL_PRINTER_CONNECTION_TYPE = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
		final String TS_FISCAL_PRINTER_URL = Configuration.getParam("TS_FISCAL_PRINTER_URL");

		// Create a new Printer.
		com.torberix.device.fiscal.panama.Printer fiscalPrinter = new com.torberix.device.fiscal.panama.Printer(
				TS_FISCAL_PRINTER_CONNECTION_TYPE, TS_FISCAL_PRINTER_URL);

		final PrinterConnection printerConnection = new PrinterConnection();
		try {

			printerConnection.connect(TS_FISCAL_PRINTER_CONNECTION_TYPE, TS_FISCAL_PRINTER_URL, status);

			StatusResponse response = fiscalPrinter.getStatusS1(printerConnection.getOutputStream(),
					printerConnection.getInputStream());

			return response.getLastCreditNoteNumber();

		} catch (Exception e) {
			Log.e(e);
			status.setError(true);
			status.setException(e);
			status.setMessage(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_LAST_CREDIT_NOTE_NUMBER_ERROR")
					+ ": " + e.getMessage());
			return null;
		} finally {
			try {
				printerConnection.close();
			} catch (Exception e) {
				Log.e(e);
			}
		}

	}

	/**
	 * Clears any open transaction, then takes the last invoice number (without serial) from the S1
	 * status and asks the printer to reprint it.
	 */
	public static boolean reprintLastFiscalInvoice(final Store store, final Terminal terminal, final Status status) {
		// Get the parameters
		final String TS_FISCAL_PRINTER_CONNECTION_TYPE = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
		final String TS_FISCAL_PRINTER_URL = Configuration.getParam("TS_FISCAL_PRINTER_URL");

		// Create a new Printer.
		com.torberix.device.fiscal.panama.Printer fiscalPrinter = new com.torberix.device.fiscal.panama.Printer(
				TS_FISCAL_PRINTER_CONNECTION_TYPE, TS_FISCAL_PRINTER_URL);

		final PrinterConnection printerConnection = new PrinterConnection();
		try {

			printerConnection.connect(TS_FISCAL_PRINTER_CONNECTION_TYPE, TS_FISCAL_PRINTER_URL, status);

			OutputStream outputStream = printerConnection.getOutputStream();
			InputStream inputStream = printerConnection.getInputStream();

			// Cancel any previous transaction
			cancelExistingTransaction(fiscalPrinter, outputStream, inputStream);

			StatusResponse response = fiscalPrinter.getStatusS1(outputStream, inputStream);

			// substring(1) drops the first character; for example, "X123" yields "123". An empty
			// value throws here, and that is reported through status.
			String invoiceNumber = response.getLastInvoiceNumberNoSerial().substring(1);

			fiscalPrinter.reprintInvoice(outputStream, inputStream, invoiceNumber);

			return true;

		} catch (Exception e) {
			Log.e(e);
			status.setError(true);
			status.setException(e);
			status.setMessage(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_PRINT_LAST_INVOICE_ERROR")
					+ ": " + e.getMessage());
			return false;
		} finally {
			try {
				printerConnection.close();
			} catch (Exception e) {
				Log.e(e);
			}
		}

	}

	/**
	 * Mirrors reprintLastFiscalInvoice, using the credit note number from the S1 status and
	 * reprintCreditNote.
	 */
	public static boolean reprintLastFiscalCreditNote(final Store store, final Terminal terminal, final Status status) {
		// Get the parameters
		final String TS_FISCAL_PRINTER_CONNECTION_TYPE = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
		final String TS_FISCAL_PRINTER_URL = Configuration.getParam("TS_FISCAL_PRINTER_URL");

		// Create a new Printer.
		com.torberix.device.fiscal.panama.Printer fiscalPrinter = new com.torberix.device.fiscal.panama.Printer(
				TS_FISCAL_PRINTER_CONNECTION_TYPE, TS_FISCAL_PRINTER_URL);

		final PrinterConnection printerConnection = new PrinterConnection();
		try {

			printerConnection.connect(TS_FISCAL_PRINTER_CONNECTION_TYPE, TS_FISCAL_PRINTER_URL, status);

			OutputStream outputStream = printerConnection.getOutputStream();
			InputStream inputStream = printerConnection.getInputStream();

			// Cancel any previous transaction
			cancelExistingTransaction(fiscalPrinter, outputStream, inputStream);

			StatusResponse response = fiscalPrinter.getStatusS1(outputStream, inputStream);

			// As with the invoice, the leading character is dropped before the number is sent.
			String creditNoteNumber = response.getLastCreditNoteNumberNoSerial().substring(1);

			fiscalPrinter.reprintCreditNote(outputStream, inputStream, creditNoteNumber);

			return true;

		} catch (Exception e) {
			Log.e(e);
			status.setError(true);
			status.setException(e);
			status.setMessage(ResourceBundle.getInstance()
					.getString("FISCAL_PRINTER_PANAMA_PRINT_LAST_CREDIT_NOTE_ERROR") + ": " + e.getMessage());
			return false;
		} finally {
			try {
				printerConnection.close();
			} catch (Exception e) {
				Log.e(e);
			}
		}
	}

	/**
	 * Clears any open transaction, then issues the Z report. Returns true on success, or false
	 * with status filled.
	 */
	public static boolean printZReport(final Store store, final Terminal terminal, final Status status) {
		// Get the parameters
		final String TS_FISCAL_PRINTER_CONNECTION_TYPE = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
		final String TS_FISCAL_PRINTER_URL = Configuration.getParam("TS_FISCAL_PRINTER_URL");

		// Create a new Printer.
		com.torberix.device.fiscal.panama.Printer fiscalPrinter = new com.torberix.device.fiscal.panama.Printer(TS_FISCAL_PRINTER_CONNECTION_TYPE,
				TS_FISCAL_PRINTER_URL);

		final PrinterConnection printerConnection = new PrinterConnection();
		try {

			printerConnection.connect(TS_FISCAL_PRINTER_CONNECTION_TYPE, TS_FISCAL_PRINTER_URL, status);

			OutputStream outputStream = printerConnection.getOutputStream();
			InputStream inputStream = printerConnection.getInputStream();

			// Cancel any previous transaction
			cancelExistingTransaction(fiscalPrinter, outputStream, inputStream);
			
			fiscalPrinter.printZReport(outputStream, inputStream);

			return true;

		} catch (Exception e) {
			Log.e(e);
			status.setError(true);
			status.setException(e);
			status.setMessage(
					ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_PRINT_Z_REPORT_ERROR") + ": " + e.getMessage());
			return false;
		} finally {
			try {
				printerConnection.close();
			} catch (Exception e) {
				Log.e(e);
			}
		}
	}
	
	/**
	 * Clears any open transaction, then issues the X report. Returns true on success, or false
	 * with status filled.
	 */
	public static boolean printXReport(final Store store, final Terminal terminal, final Status status) {
		// Get the parameters
		final String TS_FISCAL_PRINTER_CONNECTION_TYPE = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
		final String TS_FISCAL_PRINTER_URL = Configuration.getParam("TS_FISCAL_PRINTER_URL");

		// Create a new Printer.
		com.torberix.device.fiscal.panama.Printer fiscalPrinter = new com.torberix.device.fiscal.panama.Printer(TS_FISCAL_PRINTER_CONNECTION_TYPE,
				TS_FISCAL_PRINTER_URL);

		final PrinterConnection printerConnection = new PrinterConnection();
		try {

			printerConnection.connect(TS_FISCAL_PRINTER_CONNECTION_TYPE, TS_FISCAL_PRINTER_URL, status);

			OutputStream outputStream = printerConnection.getOutputStream();
			InputStream inputStream = printerConnection.getInputStream();

			// Cancel any previous transaction
			cancelExistingTransaction(fiscalPrinter, outputStream, inputStream);
			
			fiscalPrinter.printXReport(outputStream, inputStream);

			return true;

		} catch (Exception e) {
			Log.e(e);
			status.setError(true);
			status.setException(e);
			status.setMessage(
					ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_PRINT_X_REPORT_ERROR") + ": " + e.getMessage());
			return false;
		} finally {
			try {
				printerConnection.close();
			} catch (Exception e) {
				Log.e(e);
			}
		}
	}

	/**
	 * Determines if a store has a fiscal printer defined.
	 * 
	 * @return true if the store has a fiscal printer, false otherwise.
	 */
	public static boolean hasFiscalPrintersConfigured(final Store store) {

		// Unlike hasFiscalPrinterConfigured, this reads each terminal's own params rather than
		// Configuration. A store with no terminals yields false.
		boolean hasFiscalPrinterConfigured = false;

		for (Enumeration<com.valvaza.Terminal> e = store.getTerminals(); e.hasMoreElements();) {
			final Terminal terminal = (Terminal) e.nextElement();
			// Disabled terminals never count, even if their printer params are set.
			if (terminal.isDisabled())
				continue;
			final String TS_FISCAL_PRINTER_CONNECTION_TYPE = terminal.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
			final String TS_FISCAL_PRINTER_URL = terminal.getParam("TS_FISCAL_PRINTER_URL");
			if (TS_FISCAL_PRINTER_CONNECTION_TYPE != null && !TS_FISCAL_PRINTER_CONNECTION_TYPE.isEmpty()
					&& TS_FISCAL_PRINTER_URL != null && !TS_FISCAL_PRINTER_URL.isEmpty()) {
				// The first enabled terminal with both a non-empty type and a non-empty URL ends
				// the search.
				hasFiscalPrinterConfigured = true;
				break;
			}
		}

		return hasFiscalPrinterConfigured;
	}

	/**
	 * Checks the current Configuration. Returns true only when both the connection type and the
	 * URL are non-empty; these are the two values every print method passes to connect.
	 */
	public static boolean hasFiscalPrinterConfigured() {
		final String TS_FISCAL_PRINTER_CONNECTION_TYPE = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
		final String TS_FISCAL_PRINTER_URL = Configuration.getParam("TS_FISCAL_PRINTER_URL");
		return (TS_FISCAL_PRINTER_CONNECTION_TYPE != null && !TS_FISCAL_PRINTER_CONNECTION_TYPE.isEmpty()
				&& TS_FISCAL_PRINTER_URL != null && !TS_FISCAL_PRINTER_URL.isEmpty());
	}

	/**
	 * Search the tax configuration for the given selection.
	 * 
	 * @param selection
	 *            The selection to fetch tax
	 * @param order
	 *            The order where the taxes are fetched
	 * @param store
	 *            The store to get the parameter
	 * @return A String with the tax type.
	 * @throws Exception
	 *             Only one tax can be linked to a selection.
	 */
	private static String getTax(final com.valvaza.MainSelection selection, CustomerOrder order, final Store store,
			final Terminal terminal) throws Exception {

		// If the selection is tax exempt then always return the exempt tax code
		if (selection.getTax() == 0)
			return ITEM_TAX_EXEMPT;

		// itemTax holds the parameter of the last linked order tax found in the store; a later
		// linked tax overwrites it, even with null. taxLinked counts every linked order tax,
		// including ones the store does not know.
		String itemTax = null;
		int taxLinked = 0;

		for (com.valvaza.CustomerOrderTax orderTax : order.getTaxes()) {
			if (selection.getTax(orderTax) != 0) {
				// The tax of the selection is linked
				++taxLinked;
				// Now let's search the tax parameter
				Tax tax = (Tax) store.getTax(orderTax.getName());
				// A linked tax missing from the store still counts in taxLinked but gives no code.
				if (tax == null)
					continue;

				// Look for the parameter
				itemTax = Configuration.getParam("TS_FISCAL_PRINTER_TAX_" + tax.getId());
			}
		}

		// A code is returned only when it is non-empty and exactly one order tax is linked. Two
		// linked taxes throw the multiple-taxes error, even if both are configured. A null or
		// empty final code throws the no-tax error instead.
		if (itemTax != null && !itemTax.isEmpty()) {
			if (taxLinked > 1)
				throw new Exception(selection.getName() + " "
						+ ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_ITEM_MULTIPLE_TAXES"));
			return itemTax;
		}

		throw new Exception(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_NO_TAX_INFORMATION_FOUND")
				+ ": " + selection.getName());
	}

	private static void addCustomerInformation(OutputStream outputStream, InputStream inputStream,
			com.torberix.device.fiscal.panama.Printer fiscalPrinter, final Store store, Customer customer)
			throws Exception {

		// A null customer sends nothing. The card number, when set, goes through registerClient.
		// The other non-empty fields follow as numbered extra lines, in this order: name, address,
		// postal code, state, home number, cell number.
		if (customer != null) {
			int index = 0;

			if ((customer.getCardNumber(store) != null && !customer.getCardNumber(store).isEmpty())) {
				fiscalPrinter.registerClient(outputStream, inputStream, customer.getCardNumber(store));
			}

			if (customer.getFullName() != null && !customer.getFullName().isEmpty()) {
				fiscalPrinter.additionalCustomerInformation(outputStream, inputStream, String.valueOf(1),
						customer.getFullName());
				index = 1;
			}

			if (customer.getAddress() != null && !customer.getAddress().isEmpty()) {
				index += 1;
				fiscalPrinter.additionalCustomerInformation(outputStream, inputStream, String.valueOf(index),
						customer.getAddress());
			}

			if (customer.getPostalCode() != null && !customer.getPostalCode().isEmpty()) {
				index += 1;
				fiscalPrinter.additionalCustomerInformation(outputStream, inputStream, String.valueOf(index),
						customer.getPostalCode());
			}

			if (customer.getState() != null && !customer.getState().isEmpty()) {
				index += 1;
				fiscalPrinter.additionalCustomerInformation(outputStream, inputStream, String.valueOf(index),
						customer.getState());
			}

			if (customer.getHomeNumber() != null && !customer.getHomeNumber().isEmpty()) {
				index += 1;
				fiscalPrinter.additionalCustomerInformation(outputStream, inputStream, String.valueOf(index),
						customer.getHomeNumber());
			}

			if (customer.getCellNumber() != null && !customer.getCellNumber().isEmpty()) {
				// The cell number uses index + 1 without storing it, since no field follows.
				fiscalPrinter.additionalCustomerInformation(outputStream, inputStream, String.valueOf(index + 1),
						customer.getCellNumber());
			}

		}
	}

	/**
	 * Sends a non-zero complimentary amount as a discount on the product just registered. The
	 * amount is left-filled with '0' to 9 characters, so 250 becomes 000000250. A zero amount
	 * sends nothing.
	 */
	private static void addComplimmentary(com.torberix.device.fiscal.panama.Printer fiscalPrinter,
			OutputStream outputStream, InputStream inputStream, com.valvaza.MainSelection selection) throws Exception {

		if (selection.getComplimentaryAmount() != 0) {

			fiscalPrinter.discountAmount(outputStream, inputStream,
					Formatter.lpad(String.valueOf(selection.getComplimentaryAmount()), '0', 9));

		}

	}

	private static void addDiscounts(com.torberix.device.fiscal.panama.Printer fiscalPrinter, OutputStream outputStream,
			InputStream inputStream, CustomerOrder customerOrder) throws Exception {

		// Only when the order has discounts: the subtotal is shown first, then each discount
		// amount is sent, left-filled to 9 characters.
		if (customerOrder.getDiscountCount() > 0) {
			fiscalPrinter.showSubtotal(outputStream, inputStream);
			for (com.valvaza.CustomerOrderDiscount customerOrderDiscount : customerOrder.getDiscounts()) {
				fiscalPrinter.discountAmount(outputStream, inputStream,
						Formatter.lpad(String.valueOf(customerOrderDiscount.getAmount()), '0', 9));

			}
		}

	}

	private static void addPayments(com.torberix.device.fiscal.panama.Printer fiscalPrinter, OutputStream outputStream,
			InputStream inputStream, CustomerOrder customerOrder) throws Exception {

		// Now send the final charge information
		for (com.valvaza.Payment payment : customerOrder.getPayments()) {

			// Voided payments are skipped. Every other payment needs a configured code under
			// TS_FISCAL_PRINTER_PAYMENT_TYPE_ followed by its type.
			if (payment.isVoid())
				continue;

			String paymentType = Configuration.getParam("TS_FISCAL_PRINTER_PAYMENT_TYPE_" + payment.getType());
			if (paymentType == null || paymentType.isEmpty()) {
				// A missing code aborts the document. The message names the payment's label for
				// the current store.
				throw new Exception(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_PAYMENT_TYPE_NOT_SET", new String[] { Payment.getLabel(Manager.getStore(), payment.getType()) }));
			}

			// The choice uses getPaymentCount as is, independent of the isVoid skip above. With
			// more than one payment, each is sent as a partial amount left-filled to 12
			// characters. A single payment is sent as a direct payment with no amount.
			if (customerOrder.getPaymentCount() > 1) {
				fiscalPrinter.partialPayment(outputStream, inputStream, paymentType,
						Formatter.lpad(String.valueOf(payment.getSubTotal()), '0', 12));
			} else {
				fiscalPrinter.directPayment(outputStream, inputStream, paymentType);
			}
		}

	}

	/**
	 * Reads the status. If the first response byte shows a fiscal transaction, it sends cancel and
	 * polls the status until the transaction flag clears. It throws once more than the configured
	 * timeout (default 5000 ms) has passed since the first poll after cancel.
	 */
	private static void cancelExistingTransaction(com.torberix.device.fiscal.panama.Printer fiscalPrinter, OutputStream outputStream,
			InputStream inputStream) throws Exception {
		StatusResponse response = fiscalPrinter.readStatus(outputStream, inputStream);
		// Parsed even when no transaction is open. A non-numeric value throws
		// NumberFormatException, which the caller reports through status.
		long timeout = Long
				.parseLong(Configuration.getParam("TS_FISCAL_PRINTER_CANCEL_TRANSACTION_TIMEOUT", "5000"));
		// (flag | b) == b holds exactly when every bit of IN_FISCAL_TRANSACTION is already set in
		// b.
		if ((StatusResponse.IN_FISCAL_TRANSACTION | response.getResponse()[0]) == response.getResponse()[0]) {
			fiscalPrinter.cancel(outputStream, inputStream);
			StatusResponse response2 = fiscalPrinter.readStatus(outputStream, inputStream);
			Date date = new Date();
			// Poll the status until the printer leaves the fiscal transaction or the timeout expires
			while (
					(StatusResponse.IN_FISCAL_TRANSACTION | response2.getResponse()[0]) == response2.getResponse()[0]
					) {
				// Polling has no delay between reads; only this elapsed-time check ends a printer
				// that stays in the transaction.
				if ((System.currentTimeMillis() - date.getTime()) > timeout)
					throw new Exception(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_CANCEL_TRANSACTION_FAIL") + ": " + response2.getStatus());
				response2 = fiscalPrinter.readStatus(outputStream, inputStream);
			}
		}
	}

}
