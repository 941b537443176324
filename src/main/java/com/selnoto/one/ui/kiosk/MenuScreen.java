/*
 * Builds the kiosk ordering screen: a bottom bar with the order summary, recent items, running
 * total, start-over and checkout buttons, above a scrollable area that shows either a grid of menu
 * buttons or one menu's sections of item buttons next to a side bar. Menus are fetched from the
 * web service in the constructor, and the grid is drawn in a deferred EDT task, so the static
 * caches are reconciled with fresh data before anything is shown. Built rows live in static caches
 * shared by every instance, and cleanCache re-points cached buttons at fresh data and at the
 * current instance. While the screen is initialized, it listens for store-change events and
 * toggles the selected menu's item buttons when availability changes. On deinitialize, it saves
 * the scroll position and detaches cached rows so a later instance can reuse them.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Menu;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Section;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MenuScreen extends Container implements FormManager.OrderListener, MenuSideBar.MenuSelectListener, 
    EventMessageListener {

    /**
     * Cached rows of the menu grid built by showMenus, shared across instances; null means the
     * grid must be rebuilt.
     */
    private static List<Component> menusRows;
    /**
     * Cached item rows per menu id, filled by showMenu and pruned by compareMenus.
     */
    private static final HashMap<Long, List<Component>> menuRowsMap = new HashMap<>();
    /**
     * Menu list seen by the previous cache check; compareMenus compares the freshly fetched menus
     * against it to decide which cached rows to drop.
     */
    private static final ArrayList<Menu> menuCache = new ArrayList<>();
    
    private MenuSideBar menuSideBar;
    private final int margin = Utilities.getMargin();
    private final SelnotoScrollable itemBox = new SelnotoScrollable();
    private final Container recentItemsBox = new Container(new BorderLayout());
    /**
     * Seeded from the checked-out order when the screen is built; orderChanged keeps it current
     * afterwards.
     */
    private final Label totalLabel = new Label(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getSubTotal()));
    private final Label orderLabel = new Label(Selnoto.getResourceBundle().getString("YOUR_ORDER").toUpperCase());
    private final Label typeLabel = new Label(FormManager.getCheckedOutOrder().getTypeLabel());
    private final ArrayList<Menu> menus = new ArrayList<>();
    private final Container south = new Container(new BorderLayout());
    private final SelnotoButton checkout = new SelnotoButton.Builder()
        .setBgColor(Utilities.KIOSK_LIGHT_BLUE)
        .setText(Selnoto.getResourceBundle().getString("CHECKOUT").toUpperCase())
        .setMargin(0, 0, margin * 2, 0)
        .addActionListener(e -> pay())
        .setFont(Utilities.font(Configuration.getKioskMenuPayFontSize(), "MainBold"))
        .setMinWidth(Math.round(Utilities.getMinSide() * .25f))
        .setMinHeight(Math.round(Utilities.getMinSide() * .1f))
        .build();
    /**
     * Assigned in the constructor because its width depends on the measured width of the order
     * label column.
     */
    private final RecentItemButtons recentItemButtons;
    
    /**
     * Static so the chosen menu survives screen rebuilds; a new MenuScreen() with no argument
     * reopens it instead of the grid.
     */
    public static Menu selectedMenu = null;
    /**
     * Scroll offset of itemBox saved in deinitialize and restored by the next instance.
     */
    public static Integer scrollY = null;
    
    public MenuScreen() {
        // With a null menu, the constructor falls back to selectedMenu or the menu grid.
        this(null);
    }
    
	public MenuScreen(Menu menu) {

        super( new BorderLayout());
        
        Container center = new Container(new BorderLayout());
        Container totalBox = new Container(BoxLayout.yCenter());
        Label totalPaymentLabel = new Label(Selnoto.getResourceBundle().getString("TOTAL_PAYMENT"));
        Label taxLabel = new Label(" + " + Selnoto.getResourceBundle().getString("TAX").toLowerCase());
        SelnotoButton startOverButton = new SelnotoButton.Builder()
            .setBgColor(0xffffff)
            .setFontColor(Utilities.KIOSK_DARK_BLUE) 
            .setText(Selnoto.getResourceBundle().getString("START_OVER").toUpperCase())
            .setIcon("refresh")
            .setMargin(0, 0, 0, 0)
            .setFont(Utilities.font(Configuration.getKioskStartOverFontSize(), "MainBold"))
            .addActionListener(e -> startOver())
            .build();

        totalPaymentLabel.getAllStyles().setMarginBottom(margin);
        totalPaymentLabel.getAllStyles().setFgColor(0xffffff); 
        totalPaymentLabel.getAllStyles().setFont(Utilities.font(Configuration.getKioskTotalPaymentLabelFontSize(), "MainBold"));
        
        totalLabel.getAllStyles().setFgColor(Utilities.KIOSK_LIGHT_BLUE);  
        totalLabel.getAllStyles().setFont(Utilities.font(Configuration.getKioskTotalFontSize(), "MainBold"));
        
        taxLabel.getAllStyles().setFgColor(Utilities.KIOSK_GREY_FONT);  
        taxLabel.getAllStyles().setFont(Utilities.font(Configuration.getKioskTaxLabelFontSize(), "MainBold"));
        
        totalBox.getAllStyles().setMarginRight(margin * 2);
        
        orderLabel.getAllStyles().setFgColor(0xffffff);  
        orderLabel.getAllStyles().setFont(Utilities.font(Configuration.getKioskYourOrderLabelFontSize(), "MainBold"));
        orderLabel.getAllStyles().setAlignment(Component.CENTER);
        orderLabel.getAllStyles().setMarginBottom(margin);
        
        typeLabel.getAllStyles().setFgColor(Utilities.KIOSK_GREY_FONT);  
        typeLabel.getAllStyles().setFont(Utilities.font(Configuration.getKioskOrderTypeLabelFontSize(), "MainRegular"));
        typeLabel.getAllStyles().setAlignment(Component.CENTER);
        
        south.getAllStyles().setBgColor(Utilities.KIOSK_DARK_BLUE);
        south.getAllStyles().setBgTransparency(255);
        south.getAllStyles().setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        itemBox.getAllStyles().setPadding(margin * 3, margin * 3, margin * 3, margin * 3);
        recentItemsBox.getAllStyles().setPaddingBottom(margin * 2);
        
        // Checkout stays disabled until the order has at least one selection; orderChanged
        // re-enables it.
        if (FormManager.getCheckedOutOrder().getSelections().isEmpty()) {
            checkout.setEnabled(false);
        }
        
        center.add(BorderLayout.CENTER, itemBox);
        
        Container orderLabelBox = new Container(BoxLayout.yCenter());
        orderLabelBox.getAllStyles().setMargin(margin * 2, 0, 0, margin * 2);
        orderLabelBox.addAll(orderLabel, typeLabel);
        
        // Width of the left column of the recent-items row: south's horizontal padding plus the
        // label box's preferred width and margins; the rest of the display width goes to
        // RecentItemButtons.
        int westWidth = south.getStyle().getHorizontalPadding() + orderLabelBox.getPreferredW() + 
                orderLabelBox.getStyle().getHorizontalMargins();
        
        recentItemButtons = new RecentItemButtons(Math.round(Utilities.getMinSide() * .15f),
                Display.getInstance().getDisplayWidth() - westWidth);
        
        recentItemsBox.add(BorderLayout.WEST, orderLabelBox);
        recentItemsBox.add(BorderLayout.CENTER, recentItemButtons);
        
        Container checkoutBox = new Container(new BorderLayout());
        totalBox.addAll(totalPaymentLabel, BoxLayout.encloseX(totalLabel, FlowLayout.encloseMiddle(taxLabel)));
        checkoutBox.add(BorderLayout.EAST, BoxLayout.encloseX(checkout));
        checkoutBox.add(BorderLayout.CENTER, BoxLayout.encloseXCenter(totalBox));
        checkoutBox.add(BorderLayout.WEST, startOverButton);

        south.add(BorderLayout.CENTER, recentItemsBox);
        south.add(BorderLayout.SOUTH, checkoutBox);
        
        add(BorderLayout.SOUTH, south);
        add(BorderLayout.CENTER, center);

        // Menus are loaded synchronously here; if the request fails, the list stays empty and the
        // grid shows no buttons.
        getMenus();
        
        // Recent items show only when the order has selections and a menu, rather than the grid,
        // is being shown.
        if (!FormManager.getCheckedOutOrder().getSelections().isEmpty() && selectedMenu != null) {
            recentItemsBox.setHidden(false);
        } else {
            recentItemsBox.setHidden(true);
        }
        
        // Queued for a later EDT cycle instead of running in the constructor; cleanCache must run
        // before showMenu or showMenus so cached buttons point at this instance and at fresh data.
        Display.getInstance().invokeWithoutBlocking(() -> {
           Display.getInstance().callSerially(() -> {
                cleanCache();
                
                // An explicit menu wins over the remembered selectedMenu, and the grid is the
                // fallback when neither exists.
                if (menu != null) {
                    showMenu(menu);
                    selectedMenu = menu;
                } else if (selectedMenu != null) {
                    showMenu(selectedMenu);
                } else {
                    showMenus();
                }
                
                if (scrollY != null) {
                    // Smooth scrolling is turned off so the saved offset is applied as a jump,
                    // then turned back on for user scrolling.
                    itemBox.setSmoothScrolling(false);
                    itemBox.setScrollY(scrollY);
                    itemBox.setSmoothScrolling(true);
                }
            });
        });
        
        // Opening the menu screen counts as kiosk activity and restarts the idle timeout.
        FormManager.getForm().resetKioskTimeout();
    }

    /**
     * Re-fetches the full item by id before opening the selection screen, so options reflect the
     * server's current data. If the response is not an Item, the remembered menu is cleared and a
     * fresh screen showing the menu grid replaces this one. Exceptions are only logged, and the
     * current screen stays.
     */
    private static void newSelection(Selection selection, Item item) {

        try {
            Mappable response = FormManager.WSSERVICE.getRequest("/ui/item/" + item.getId()).getMappable();
            if(response instanceof Item) {
                FormManager.show(new SelectionScreen(selection, (Item)response, true));
            } else {
                selectedMenu = null;
                FormManager.show(new MenuScreen());
            }
        } catch (Exception ex) {
            Log.e(ex);
        }

    }


    /**
     * The list is filled only when the first mappable in the response is a Menu; every mappable is
     * then cast to Menu.
     */
    private void getMenus() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/menu/olo/includeItems");
            if(response.getMappable() instanceof Menu) {
                for(Mappable item : response.getMappables()) {
                    menus.add((Menu)item);
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }    
    
    /**
     * Linear scan that returns the last menu with the given id, or null when none match.
     */
    private Menu getMenu(ArrayList<Menu> menus, long id) {
        Menu menu = null;
        for (Menu m : menus) {
            if (m.getId() == id) {
                menu = m;
            }
        }
        return menu;
    }
    
    // clean cache if menus updates or menu deletes
    private void compareMenus() {
        // Collects ids present in only one of the two lists: cached menus no longer returned, and
        // new menus not yet cached. For example, a cache of ids 1 and 2 with fresh menus 2 and 3
        // gives a remove list of 1 and 3.
        ArrayList<Long> remove = new ArrayList<>();
        for (int i = 0; i < menuCache.size(); i++) {
            Menu menuCacheMenu = menuCache.get(i);
            Menu menusMenu = getMenu(menus, menuCacheMenu.getId());
            if (menusMenu == null) {
                remove.add(menuCacheMenu.getId());
            }
        }
        for (int i = 0; i < menus.size(); i++) {
            Menu menusMenu = menus.get(i);
            Menu menuCacheMenu = getMenu(menuCache, menusMenu.getId());
            if (menuCacheMenu == null) {
                remove.add(menusMenu.getId());
                // A newly seen menu with the same id as the selected one replaces selectedMenu, so
                // later lookups use the fresh object.
                if (selectedMenu != null && selectedMenu.getId() == menusMenu.getId()) {
                    selectedMenu = menusMenu;
                }
            }
        }
        
        // Any difference in the menu set invalidates the whole grid, since its layout depends on
        // all menu names, but only the per-menu rows for the listed ids are dropped.
        if (!remove.isEmpty()) {
            MenuScreen.menusRows = null;
            for (Long id : remove) {
                menuRowsMap.remove(id);
            }
        }
        
        // The cache becomes the current list so the next instance compares against it.
        menuCache.clear();
        menuCache.addAll(menus);
        
    }
    
    /**
     * Makes cached rows usable by this instance: each row is detached from its previous parent,
     * and each button is updated with fresh data and given a listener that calls this instance
     * rather than the one that built it.
     */
    private void cleanCache() {
        compareMenus();
        if (menusRows != null) {
            for (Component menuCont : menusRows) {
                menuCont.remove();
                if (menuCont instanceof Container) {
                    for (Component cont : ((Container)menuCont).getChildrenAsList(true)) {
                        if (cont instanceof MenuButton) {
                            MenuButton b = (MenuButton)cont;
                            // The old button's listener captured the earlier screen; rebinding
                            // sends taps to this instance's showMenu.
                            b.update(getMenu(menus, b.getMenu().getId()));
                            b.setActionListener(c -> showMenu(b.getMenu()));
                        }
                    }
                }
            }
        }
        Collection<List<Component>> menusRowsMapValues = menuRowsMap.values();
        for (List<Component> listComponent : menusRowsMapValues) {
            for (Component menuCont : listComponent) {
                menuCont.remove();
                if (menuCont instanceof Container) {
                    for (Component cont : ((Container)menuCont).getChildrenAsList(true)) {
                        if (cont instanceof ItemButton) {
                            ItemButton b = (ItemButton)cont;
                            // The button's current menu id is kept and copied onto the fresh item,
                            // because getItem returns the Item object from the freshly fetched
                            // menus.
                            Long menu = b.getItem().getMenu();
                            Item item = getItem(b.getItem().getId());
                            // Items no longer found in the fresh menus leave their buttons
                            // unchanged.
                            if (item != null) {
                                item.setMenu(menu);
                                b.update(item);
                                // An item is unavailable when it is not valid or its available
                                // count is exactly zero; a null count counts as available.
                                if (!item.isValid() || item.getAvailable() != null && item.getAvailable() == 0) {
                                    b.setLookDisabled();
                                    b.setActionListener(e -> {
                                        new Notification(Selnoto.getResourceBundle().getString("ERROR"), 
                                                Selnoto.getResourceBundle().getString("ITEM_UNAVAILABLE")).show();
                                    });
                                } else {
                                    // A one-quantity selection priced at the item's current price,
                                    // built once per button and handed to newSelection on tap.
                                    Selection selection = new Selection();
                                    selection.setName(item.getName());
                                    selection.setItem(item.getId());
                                    selection.setCharge(item.getPrice());
                                    selection.setMenu(item.getMenu());
                                    selection.setQuantity(1);
                                    b.setActionListener(e -> newSelection(selection, item));
                                }
                            }
                        }
                    }
                }
            }
        }

    }
    
    /**
     * Searches every menu, checking each section's subsections (one level deep) before the
     * section's own items, and returns the first item with the id, or null.
     */
    private Item getItem(long id) {
        for (Menu menu : menus) {
            List<Section> sections = menu.getSections();
            if (sections != null) {
                for (Section section : sections) {
                    List<Section> subSections = section.getSections();
                    if (subSections != null) {
                        for (Section subSection : subSections) {
                            List<Item> subSectionItems = subSection.getItems();
                            if (subSectionItems != null) {
                                for (Item item : subSectionItems) {
                                    if (item.getId() == id) {
                                        return item;
                                    }
                                }
                            }
                        }
                    }
                    List<Item> items = section.getItems();
                    if (items != null) {
                        for (Item item : items) {
                            if (item.getId() == id) {
                                return item;
                            }
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Shows the menu grid, reusing cached rows when present; otherwise it sizes square-ish buttons
     * from the widest single word among menu names so no word has to break.
     */
    private void showMenus() {
        AsyncModal.showProcessing();
        try {
            itemBox.removeAll();

            // Cached rows were detached in cleanCache, so they can be added here.
            if (menusRows != null) {
                for (Component cal : menusRows) {
                    itemBox.add(cal);
                }
            } else {
                Font f = Utilities.font(Configuration.getKioskMenuLargeFontSize(), "MainBold");
                int maxWidth = 0;
                for (Menu menu : menus) {
                    ArrayList<String> split = StringUtils.split(menu.getName(), " ");
                    for (String s : split) {
                        int width = f.stringWidth(s);
                        if (width > maxWidth) {
                            maxWidth = width;
                        }
                    }
                }
                Container row = new Container(BoxLayout.x());
                // Width left for buttons inside itemBox after its margins and padding.
                int availableWidth = Display.getInstance().getDisplayWidth() 
                        - itemBox.getStyle().getHorizontalMargins()
                        - itemBox.getStyle().getHorizontalPadding();

                int cols = Configuration.getKioskMenuCols();
                // Columns are capped by configuration and by how many widest-word buttons (plus
                // four margins each) fit, with at least one. For example, availableWidth 1000,
                // maxWidth 150 and margin 10 allow floor(1000 / 190) = 5, so a configured 4 stays
                // 4.
                cols = Math.min(cols, Math.max(1, (int)Math.floor(((double)availableWidth) / (maxWidth + margin * 4))));
                // Splits the width left after gaps of two margins between columns: (1000 - 20 * 3)
                // / 4 = 235 in the example above.
                int itemWidth = (int)(((float)(availableWidth - margin * 2 * (cols - 1)))/ cols);
                int count = menus.size();
                int rows = (int)Math.ceil(((double)count) / cols);
                // Buttons start square; if all rows fit with room to spare, they are stretched to
                // fill the height. For example, 10 menus in 4 columns give 3 rows; 3 * 235 + 40 =
                // 745 < 900 gives a height of (900 - 40) / 3 = 286.
                int itemHeight = itemWidth;
                int height = itemBox.getHeight() - itemBox.getStyle().getVerticalPadding();
                if (((rows * itemHeight) + margin *2 * (rows-1)) < height) {
                    itemHeight = (int)(((float)(height - margin *2 * (rows-1)))/ rows);
                }
                
                for (Menu menu : menus) {
                    MenuButton mb = new MenuButton(menu, itemWidth, itemHeight);
                    mb.setActionListener(e -> showMenu(menu));
                    row.add(mb);
                    mb.getAllStyles().setMarginBottom(margin * 2);
                    // Every button except the last in a full row gets a right margin; when a row
                    // reaches cols, it is committed and a new one is started.
                    if (row.getComponentCount() < cols) {
                        mb.getAllStyles().setMarginRight(margin * 2);
                    } else {
                        itemBox.add(row);
                        row = new Container(BoxLayout.x());
                    }
                }
    
                // Adds the trailing partial row, which is empty when the menu count is a multiple
                // of cols.
                itemBox.add(row);
                // Snapshots itemBox's rows into the static cache for later instances.
                menusRows = itemBox.getChildrenAsList(true);
            }
        } finally {
            // The processing modal is closed even if building the grid throws.
            AsyncModal.disposeProcessing();
        }
        
        revalidate();        
    }
    
    /**
     * Moves to the review screen; failures are only logged, and the screen stays.
     */
    private void pay() {
        try {
            FormManager.show(new ReviewScreen(false));
        } catch (Exception ex) {
            Log.e(ex);
        }        
    }

    private void startOver() {    
        // Asks for confirmation only when the store parameter parses as true; a missing parameter
        // parses as false and skips the dialog.
        if (!Boolean.parseBoolean(Manager.getStore().getParam("CANCEL_ORDER_CONFIRM")) || 
                Options.yesNo(Selnoto.getResourceBundle().getString("CANCEL_ORDER"), Selnoto.getResourceBundle().getString("CANCEL_ORDER_CHANGES_CONFIRM"))) {
            // The start screen is shown only when cancelling the order succeeds.
            if (FormManager.cancelOrder()) {
                FormManager.show(new StartScreen());
            }
        }
    }    
    
    /**
     * Appends one section to itemBox: an optional heading and divider, rows of item buttons
     * wrapped at cols, and then each subsection by recursion. The menu id is stamped onto every
     * item so selections record which menu they came from.
     */
    private void addSection(Section section, Font sectionFont, Font subSectionFont, int cols, int itemWidth, int itemHeight, long menu) {
        Container row = new Container(BoxLayout.x());
        Label lbl = new Label(section.getName());
        Divider divider = new Divider();
        lbl.getAllStyles().setFont(sectionFont);
        lbl.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE); 
        divider.getAllStyles().setMargin(margin, margin, 0, 0);
        divider.getAllStyles().setBgColor(Utilities.KIOSK_GREY_BLUE);
        if(section.getItems() != null && !section.getItems().isEmpty()) {
            // A section named exactly "Items" gets no heading or divider; its buttons are shown
            // directly.
            if (!section.getName().equals("Items")) {
                itemBox.add(lbl);
                itemBox.add(divider);
            }
            for(Item item : section.getItems()) {
                item.setMenu(menu);
                ItemButton ib = new ItemButton(item, itemWidth, itemHeight);
                
                // Same availability rule as cleanCache: unavailable items show a disabled look,
                // and tapping them shows an error notification instead of opening the item.
                if (!item.isValid() || item.getAvailable() != null && item.getAvailable() == 0) {
                    ib.setLookDisabled();
                    ib.setActionListener(e -> {
                        new Notification(Selnoto.getResourceBundle().getString("ERROR"), 
                                Selnoto.getResourceBundle().getString("ITEM_UNAVAILABLE")).show();
                    });
                } else {
                    Selection selection = new Selection();
                    selection.setName(item.getName());
                    selection.setItem(item.getId());
                    selection.setCharge(item.getPrice());
                    selection.setMenu(item.getMenu());
                    selection.setQuantity(1);
                    ib.setActionListener(e -> newSelection(selection, item));
                }
                
                row.add(ib);
                ib.getAllStyles().setMarginBottom(margin * 2);
                if (row.getComponentCount() < cols) {
                    ib.getAllStyles().setMarginRight(margin * 2);
                } else {
                    itemBox.add(row);
                    row = new Container(BoxLayout.x());
                }
            }
        }
        // The last row is added even when it is empty or the section has no items.
        itemBox.add(row);
        if(section.getSections() != null) {
            for(Section sub : section.getSections()) {
                // Subsections use the subsection font for their own headings and for any deeper
                // levels.
                addSection(sub, subSectionFont, subSectionFont, cols, itemWidth, itemHeight, menu);
            }            
        }
        
    }
    
    /**
     * Shows one menu's sections, building the side bar on the first call and reusing that menu's
     * cached rows when present. Otherwise it builds the rows on the EDT while the caller waits,
     * caches them by menu id, and records the menu as selectedMenu.
     */
    public void showMenu(Menu menu) {

        boolean menuSelect = false;
        if(menuSideBar == null) {
            menuSideBar = new MenuSideBar(menus);
            menuSideBar.setMenuSelectListener(this);
            add(BorderLayout.WEST, menuSideBar);
            // Extra left padding separates the items from the side bar once it is added.
            itemBox.getAllStyles().setPaddingLeft(margin * 6);
            // Marks that the side bar is new, so it must be told which menu to highlight after
            // layout.
            menuSelect = true;
        }
        
        itemBox.removeAll();

        List<Component> menuRows = menuRowsMap.get(menu.getId());
        if (menuRows != null) {
            for (Component cal : menuRows) {
                itemBox.add(cal);
            }
        } else {
            AsyncModal.showProcessing();
            // Building waits for completion on the EDT, so rows are cached before the recent-items
            // check and revalidate below run.
            Display.getInstance().invokeAndBlock(() -> {
                Display.getInstance().callSeriallyAndWait(() -> {
                    try {
                        Font sectionFont = Utilities.font(Configuration.getKioskSectionFontSize(), "MainBold"); 
                        Font subSectionFont = Utilities.font(Configuration.getKioskSubsectionFontSize());
                        // Subtracts the side bar's preferred width as well as itemBox's margins
                        // and padding.
                        int availableWidth = Display.getInstance().getDisplayWidth() - itemBox.getStyle().getHorizontalMargins() - 
                                itemBox.getStyle().getHorizontalPadding() - menuSideBar.getPreferredW();
                        int cols = Configuration.getKioskMenuItemsCols();
                        // Columns are capped by configuration and by how many minimum-width item
                        // buttons plus gaps fit, with at least one.
                        cols = Math.min(cols, Math.max(1, (int)Math.floor(((double)availableWidth) / (ItemButton.getMinWidth() + margin * 2))));
                        int itemWidth = (int)(((float)(availableWidth - margin * 2 * (cols - 1)))/ cols);

                        int height = itemBox.getHeight() - itemBox.getStyle().getVerticalPadding();
                        // Rows are counted as how many square buttons, plus four margins each, fit
                        // in the visible height, with at least one; button height then fills that
                        // height. For example, height 800, itemWidth 200 and margin 10 give
                        // floor(800 / 240) = 3 rows and (800 - 40) / 3 = 253 pixels.
                        int rows = Math.max(1, (int)Math.floor(((double)height) / (itemWidth + margin * 4)));
                        int itemHeight = (int)(((float)(height - margin * 2 * (rows - 1)))/ rows);

                        List<Section> sections = menu.getSections();
                        for(Section section : sections) {
                            addSection(section, sectionFont, subSectionFont, cols, itemWidth, itemHeight, menu.getId());
                        }
                        
                        // Caches the snapshot of every row just added so switching back to this
                        // menu skips the rebuild.
                        menuRowsMap.put(menu.getId(), itemBox.getChildrenAsList(true));
                    } finally {
                        AsyncModal.disposeProcessing();
                    }
                });
            });
        }
        
        // The recent-items row is hidden on the grid view, so it is revealed here once a menu is
        // shown and the order has selections.
        if (recentItemsBox.isHidden() && !FormManager.getCheckedOutOrder().getSelections().isEmpty()) {
            recentItemsBox.setHidden(false);
        }

        revalidate();

        selectedMenu = menu;
        if(menuSelect) {
            // Deferred so the side bar is laid out before it scrolls to the menu; smooth scrolling
            // is off so the jump is immediate.
            Display.getInstance().invokeWithoutBlocking(() -> {
                Display.getInstance().callSerially(() -> {
                    menuSideBar.setMenuBarSmoothScrolling(false);
                    menuSideBar.selectMenu(menu, false);
                    menuSideBar.setMenuBarSmoothScrolling(true);
                });
            });
        }

    }
   
    /**
     * Called by the side bar when the user picks another menu.
     */
    @Override 
    public void menuSelectChanged(Menu menu) {
        showMenu(menu);
    }

    /**
     * Keeps the total, checkout state and recent-items row in step with the order; a null order is
     * ignored.
     */
    @Override
    public void orderChanged(Order order) {
        if(order != null) {
            totalLabel.setText(Utilities.formatCurrency(order.getSubTotal()));
            checkout.setEnabled(! order.getSelections().isEmpty());
            // Recent items refresh only when visible, that is, with selections and a selected
            // menu.
            if (!order.getSelections().isEmpty() && selectedMenu != null) {
                recentItemsBox.setHidden(false);
                recentItemButtons.refresh();
            } else {
                recentItemsBox.setHidden(true);
            }
            revalidate();
        }
    }

    /**
     * Events from the web service are checked for a StoreChange and moved onto the EDT before
     * touching components.
     */
    @Override
    public void fireEvent(EventMessage message) {
        if (message.getMappable() instanceof StoreChange) {
            Display.getInstance().callSerially(() -> {
                // Nothing is adjusted while the grid is shown, because only the selected menu's
                // buttons are toggled.
                if (selectedMenu != null) {
                    adjustAvailability();
                }
            });
        }
    }
    
    // reloads the menus and toggles the buttons of the selected menu whose item availability changed
    private void adjustAvailability() {
        ArrayList<Long> toDisable = new ArrayList<>();
        ArrayList<Long> toEnable = new ArrayList<>();
        
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/menu/olo/includeItems");
            if (response.getMappable() instanceof Menu) {
                // Raw list copy of the response; elements are cast to Menu as they are read.
                ArrayList menusUpdate = new ArrayList<>(response.getMappables());
                boolean found = false;      
                
                for (int i = 0; i < menusUpdate.size(); i++) {
                    Menu menuNew = (Menu) menusUpdate.get(i);
                    Menu menuOld = menus.get(i);
                    if (menuNew.getId() == menuOld.getId() && menuNew.getId() == selectedMenu.getId()) {
                        if (!found) {
                            List<Section> sectionsNew = menuNew.getSections();
                            List<Section> sectionsOld = menuOld.getSections();
                            if (sectionsNew != null && sectionsOld != null && sectionsNew.size() == sectionsOld.size()) {
                                for (int j = 0; j < sectionsNew.size(); j++) {
                                    Section sectionNew = sectionsNew.get(j);
                                    Section sectionOld = sectionsOld.get(j);
                                    if (sectionNew.getId() == sectionOld.getId()) {
                                        List<Section> subSectionsNew = sectionNew.getSections();
                                        List<Section> subSectionsOld = sectionOld.getSections();
                                        if (subSectionsNew != null && subSectionsOld != null && subSectionsNew.size() == subSectionsOld.size()) {
                                            for (int k = 0; k < subSectionsNew.size(); k++) {
                                                Section subSectionNew = subSectionsNew.get(k);
                                                Section subSectionOld = subSectionsOld.get(k);
                                                if (subSectionNew.getId() == subSectionOld.getId()) {
                                                    List<Item> itemsSubSectionsNew = subSectionNew.getItems();
                                                    List<Item> itemsSubSectionsOld = subSectionOld.getItems();
                                                    for (int m = 0; itemsSubSectionsNew != null && itemsSubSectionsOld != null && m < itemsSubSectionsNew.size(); m++) {
                                                        Item itemNew = itemsSubSectionsNew.get(m);
                                                        Item itemOld = itemsSubSectionsOld.get(m);
                                                        
                                                        Integer availableNew = itemNew.getAvailable();
                                                        Integer availableOld = itemOld.getAvailable();

                                                        // Subsection items compare validity and stock; an
                                                        // item flips when it moves between available and
                                                        // unavailable.
                                                        boolean enableItemOld = itemOld.isValid() 
                                                                && (availableOld == null || availableOld > 0);
                                                        boolean enableItemNew = itemNew.isValid() 
                                                                && (availableNew == null || availableNew > 0);
                                                
                                                        if (enableItemNew && !enableItemOld) {
                                                            toEnable.add(itemOld.getId());
                                                        } else if (!enableItemNew && enableItemOld) {
                                                            toDisable.add(itemOld.getId());
                                                        }

                                                    }
                                                }
                                            }

                                        }

                                        List<Item> itemsNew = sectionNew.getItems();
                                        List<Item> itemsOld = sectionOld.getItems();
                                        for (int k = 0; itemsNew != null && itemsOld != null && k < itemsNew.size(); k++) {
                                            Item itemNew = itemsNew.get(k);
                                            Item itemOld = itemsOld.get(k);
                                            
                                            Integer availableNew = itemNew.getAvailable();
                                            Integer availableOld = itemOld.getAvailable();
                                            
                                            // Top-level section items compare only available
                                            // counts: zero means unavailable, and null or positive
                                            // means available.
                                            if ((availableNew == null || availableNew > 0) && 
                                                    (availableOld != null && availableOld == 0)) {
                                                toEnable.add(itemOld.getId());
                                            } else if ((availableNew != null && availableNew == 0) &&
                                                    (availableOld == null || availableOld > 0)) {
                                                toDisable.add(itemOld.getId());
                                            }
                                        }
                                    }

                                }
                            }
                            
                            // The selected menu is replaced by its fresh version, so its items
                            // back any re-enabled buttons.
                            selectedMenu = menuNew;
                            found = true;
                        }
                    }
                }
                
                // The whole menu list is replaced, even when no availability changed.
                menus.clear();
                menus.addAll(menusUpdate);
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        
        // Toggles buttons only in the cached rows of the selected menu; if an exception occurred,
        // any ids collected before it are still applied.
        if (!toDisable.isEmpty() || !toEnable.isEmpty()) {
            List<Component> menuRows = menuRowsMap.get(selectedMenu.getId());
            if (menuRows != null) {
                // Loops stop once both id lists are empty, since every matched id is removed from
                // its list.
                for (int i = 0; i < menuRows.size() && (!toDisable.isEmpty() || !toEnable.isEmpty()); i++) {
                    Component menuCont = menuRows.get(i);
                    if (menuCont instanceof Container) {
                        List<Component> menuContComp = ((Container)menuCont).getChildrenAsList(true);
                        for (int j = 0; j < menuContComp.size() && (!toDisable.isEmpty() || !toEnable.isEmpty()); j++) {
                            Component cont = menuContComp.get(j);   
                            if (cont instanceof ItemButton) {
                                ItemButton b = (ItemButton)cont;
                                // The cast to Long makes this call List.remove(Object), which
                                // removes the matching id and returns whether it was present,
                                // rather than removing by index.
                                if (toDisable.remove((Long)b.getItem().getId())) {
                                    b.setLookDisabled();
                                    b.setActionListener(e -> {
                                        new Notification(Selnoto.getResourceBundle().getString("ERROR"), 
                                                Selnoto.getResourceBundle().getString("ITEM_UNAVAILABLE")).show();
                                    });
                                } else if (toEnable.remove((Long)b.getItem().getId())) {
                                    Selection selection = new Selection();
                                    Item item = b.getItem();
                                    selection.setName(item.getName());
                                    selection.setItem(item.getId());
                                    selection.setCharge(item.getPrice());
                                    // The selection is tagged with the selected menu's id, because
                                    // the button's item is the one it was built with.
                                    selection.setMenu(selectedMenu.getId());
                                    selection.setQuantity(1);
                                    b.setLookEnabled();
                                    b.setActionListener(e -> newSelection(selection, item));
                                } 
                            }
                        }
                    }   
                }
                
                revalidate();
            }
       
        }
        
    }

    /**
     * The screen listens for store events only while it is initialized.
     */
    @Override
    protected void initComponent() {
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        // Saves the scroll position for the next instance before the rows are detached.
        scrollY = itemBox.getScrollY();

        // cleaning up MenuScreen components for garbage clean
        if (!FormManager.isOnCurrentForm(this)) {
            Collection<List<Component>> menusRowsMapValues = menuRowsMap.values();
            for (List<Component> listComponent : menusRowsMapValues) {
                for (Component menuCont : listComponent) {
                    menuCont.remove();
                }
            }
            if (menusRows != null) {
                for (Component menuCont : menusRows) {
                    menuCont.remove();
                    if (menuCont instanceof Container) {
                        for (Component cont : ((Container)menuCont).getChildrenAsList(true)) {
                            if (cont instanceof MenuButton) {
                                MenuButton b = (MenuButton)cont;
                                b.setActionListener(null);
                            }
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Drops every static cache, so the next screen rebuilds the grid and all menu rows from fresh
     * data.
     */
    public static void clearCache() {
        menuRowsMap.clear();
        menuCache.clear();
        MenuScreen.menusRows = null;
    }
    
}
