/*
 * Builds a petty-cash entry panel with rows for amount and currency, entry type and note, plus
 * cancel, debit and credit buttons. The constructor lays out the rows and then loads the currency
 * codes and entry types from the "/ui/cashInOut/pettyCashMenu" service into the two dropdowns.
 * Debit passes the negated amount and credit the amount as entered to pettyCash, which finds a
 * cash drawer if none was supplied, posts the entry and closes the panel when the server reports
 * success. Choosing a type enables or disables the debit and credit buttons according to that
 * type's credit/debit flag.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.selnoto.CashInOutPettyCashType;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class PettyCash extends Container {
    private final int margin = Utilities.getMargin();
    /**
     * Keyed by currency code; getMenu only seeds the default currency with zero.
     */
    private HashMap<String, Long> amountMap = new HashMap();    
    /**
     * The label column gets 20% and the field column 80% of each row; the same two constraint
     * objects are shared by all three row tables.
     */
    private final TableLayout.Constraint leftConstraint = new TableLayout.Constraint().wp(20);
    private final TableLayout.Constraint rightConstraint = new TableLayout.Constraint().wp(80);
    private ResourceBundle resource = ResourceBundle.getInstance();
    /**
     * Starts empty when the dropdown is built; getMenu replaces it with a new list and hands that
     * list to the dropdown through setItems.
     */
    private ArrayList<String> currencies = new ArrayList();
    /**
     * Refilled in place by getMenu, which then passes it to the type dropdown again.
     */
    private ArrayList<CashInOutPettyCashType> types = new ArrayList();
    private SelnotoInput amountInput;
    private Dropdown currencyDropdown;
    private Dropdown typeDropdown;
    private SelnotoInput noteInput;
    /**
     * Null unless the one-argument constructor supplies it; pettyCash fills it from the user's
     * choice the first time an entry is sent without one.
     */
    private CashDrawer cashDrawer;

    public PettyCash() {
        SelnotoLabel label;
        label = new SelnotoLabel(resource.getString("AMOUNT") + ": ");
        amountInput = new SelnotoInput(resource.getString("CASH"), (long) 0);
        currencyDropdown = new Dropdown(resource.getString("CASH"), resource.getString("CODE"), currencies);
        currencyDropdown.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        
        Container currentContainer = new Container(new TableLayout(1, 2));
        currentContainer.add(leftConstraint, label);
        currentContainer.add(rightConstraint, BorderLayout.centerEastWest(amountInput, currencyDropdown, null));

        label = new SelnotoLabel(resource.getString("TYPE") + ": ");
        typeDropdown = new Dropdown(resource.getString("TYPE"), resource.getString("NAME"), types);
        typeDropdown.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        
        Container currentContainerType = new Container(new TableLayout(1, 2));

        currentContainerType.add(leftConstraint, label); 
        currentContainerType.add(rightConstraint, typeDropdown);
        
        label = new SelnotoLabel(resource.getString("NOTE") + ": ");
        noteInput = new SelnotoInput(0, "", Selnoto.getResourceBundle().getString("NOTE"), 0, 50);
        noteInput.setShiftFirstLetter();
        
        Container currentContainerNote = new Container(new TableLayout(1, 2));
        currentContainerNote.add(leftConstraint, label); 
        currentContainerNote.add(rightConstraint, noteInput);
        
        SelnotoButton cancelButton = new SelnotoButton.Builder().cancel().build();
        cancelButton.addActionListener((e) -> {
            Utilities.close(this);
        });
        
        SelnotoButton debitButton = new SelnotoButton.Builder()
                .setText(resource.getString("DEBIT").toUpperCase())
                .build();
        debitButton.addActionListener((e) -> {
            // Debit sends the amount negated, so an entry of 500 is posted as -500; the selected
            // type may be null and pettyCash then sends no type name.
            pettyCash(-amountInput.getAmount(), noteInput.getText(), (CashInOutPettyCashType)typeDropdown.getSelected());
        });

        SelnotoButton creditButton = new SelnotoButton.Builder()
                .setText(resource.getString("CREDIT").toUpperCase())
                .build();
        creditButton.addActionListener((e) -> {
            // Credit sends the amount with its sign unchanged.
            pettyCash(amountInput.getAmount(), noteInput.getText(), (CashInOutPettyCashType)typeDropdown.getSelected());
        });
        
        Container buttonsContainer = new Container(BoxLayout.xCenter());
        // Gives the three buttons one common size so the centred row lines up.
        setSameSize(debitButton, creditButton, cancelButton);
        buttonsContainer.addAll(cancelButton, debitButton, creditButton);

        setLayout(new BoxLayout(BoxLayout.Y_AXIS));
        addAll(currentContainer, currentContainerType, currentContainerNote, buttonsContainer);
        
        // Flag 1 allows only credit, -1 allows only debit, and 0 or any other value allows both;
        // until a type is chosen both buttons stay enabled.
        typeDropdown.addListener((t) -> {
            int creditDebit = ((CashInOutPettyCashType)t).getCreditDebit();
            switch (creditDebit) {
                case 0:
                default:
                    creditButton.setEnabled(true); 
                    debitButton.setEnabled(true); 
                    break; 
                case 1:
                    creditButton.setEnabled(true); 
                    debitButton.setEnabled(false); 
                    break;
                case -1:
                    creditButton.setEnabled(false); 
                    debitButton.setEnabled(true); 
                    break;
            }
        });
        // Runs last because it calls setItems and setSelected on the dropdowns created above.
        getMenu();
    }
    
    /**
     * this() has already built the panel and loaded the menu; the drawer is only read later, when
     * a debit or credit is pressed.
     */
    public PettyCash(CashDrawer cashDrawer) {
        this();
        this.cashDrawer = cashDrawer;
             
    }

    /**
     * Expects the response map to hold "currencyCodes" as a TreeSet, "currencyCode" as the default
     * and "types" as a list of maps; any exception is logged and leaves the dropdowns as they
     * were, and finally always removes the processing overlay.
     */
    private void getMenu() {
        AsyncModal.showProcessing();
        try {
            RequestEventMessage request = FormManager.WSSERVICE.getRequest("/ui/cashInOut/pettyCashMenu");
            // A null or non-map response leaves both dropdowns empty.
            if (request != null && request.getMappable() instanceof MappableMap) {
                HashMap<String, Object> map = (HashMap<String, Object>) ((MappableMap) request.getMappable()).getMap();
                // Copying the TreeSet keeps the codes sorted and without duplicates in the
                // dropdown.
                currencies = new ArrayList(((TreeSet) map.get("currencyCodes")));
                currencyDropdown.setItems(currencies, null);
                currencyDropdown.setSelected(map.get("currencyCode"));
                amountMap.put(currencyDropdown.getSelectedString(), new Long(0));
                // Each type map is turned into a CashInOutPettyCashType by this adapter, built
                // with the store in all three roles.
                MappingFactoryAdapter adapter = new MappingFactoryAdapter(Manager.getStore(),
                        Manager.getStore(),
                        Manager.getStore());
                ArrayList<Map> typesArray = (ArrayList<Map>) map.get("types");
                // Cleared first so that repeated loading does not duplicate the types.
                types.clear();
                for (Map t : typesArray) {
                    types.add(adapter.create(CashInOutPettyCashType.class, t));
                }
                typeDropdown.setItems(types, null);

            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    private void pettyCash(Long amount, String note, CashInOutPettyCashType cashInOutPettyCashType) {
        // With no drawer, only drawers that are cashed in are offered; if there are none, the
        // panel closes and a notification explains why, and nothing is posted.
        if (cashDrawer == null) {
            List<CashDrawer> list = getCashInDrawers();
            if (!list.isEmpty()) {
                cashDrawer = (CashDrawer)Dropdown.pickOne(Selnoto.getResourceBundle().getString("CASH_DRAWERS"), list);
            } else {
                Utilities.close(this);
                new Notification(Selnoto.getResourceBundle().getString("PETTY_CASH"),  Selnoto.getResourceBundle().getString("CASH_DRAWER_NOT_CASHED_IN")).show();
            }
        }
        // Reached with a null drawer when none were cashed in or the picker returned nothing, and
        // then nothing is posted.
        if (cashDrawer != null) {
            com.selnoto.touchscreen.ui.PettyCash pettyCasg = new com.selnoto.touchscreen.ui.PettyCash();
            pettyCasg.setCashDrawer(cashDrawer.getId());
            pettyCasg.setAmount(amount);
            pettyCasg.setNote(note);
            // Currency is read from the dropdown at send time; the type is sent by name only.
            pettyCasg.setCurrencyCode(currencyDropdown.getSelectedString());
            pettyCasg.setType(cashInOutPettyCashType == null ? null : cashInOutPettyCashType.getName());

            AsyncModal.showProcessing();
            try {
                ResponseEventMessage respone = FormManager.WSSERVICE.postRequest("/ui/cashInOut/pettyCash", new Mappable[]{pettyCasg});
                Mappable mappable = respone.getMappable();
                // Only a successful Status closes the panel; any other response, a failure or an
                // exception leaves it open so the entry can be retried.
                if (mappable instanceof Status) {
                    Status status = ((Status) mappable);
                    if (status.isSuccess()) {
                        Utilities.close(this);
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }  
        }
    }

    /**
     * Returns an empty list, never null, when the response is not a list or the request throws;
     * entries that are not CashDrawer are skipped.
     */
    public static List<CashDrawer> getCashInDrawers() {
        List<CashDrawer> list = new ArrayList();
        AsyncModal.showProcessing();
        try {
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/cashInOut/cashDrawer").getMappable();
            if (mappable instanceof MappableList) {
                MappableList l = (MappableList) mappable;
                for (Mappable m : (List<Mappable>) l.getList()) {
                    if (m instanceof CashDrawer) {
                        CashDrawer c = (CashDrawer) m;
                        // The store decides whether a drawer counts as cashed in; others are left
                        // out of the picker.
                        if (Manager.getStore().isCashedIn(c)) {
                            list.add(c);

                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
        return list;        
    }

}
