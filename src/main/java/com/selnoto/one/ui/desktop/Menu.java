/*
 * Builds a desktop ordering panel that lists menus, their nested sections and item buttons,
 * fetching each level from the web service as it is opened. The constructor lays out the fixed
 * parts: a top bar with menu buttons, optional seat, quantity and course selectors around the item
 * bar. It then either opens the Sacoa product view or calls refresh, which loads the menus and
 * shows either shortcuts or a grid of menu buttons. Choosing a menu runs setMenu, which walks down
 * through setSection and createSections until it reaches a level with items, and createItems then
 * fills the item bar. sectionBars keeps one bar per open level in order, and deeper levels are
 * trimmed whenever a higher level is chosen.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.util.Resources;
import com.codename1.util.regex.StringReader;
import com.selnoto.CustomerOrder;
import com.selnoto.IntegrationManager;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.CourseSeatSelector;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.ItemButton;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Report;
import com.selnoto.one.ui.SacoaButton;
import com.selnoto.one.ui.SearchItems;
import com.selnoto.one.ui.Shortcuts;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.touchscreen.ui.Section;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implements EventMessageListener so that fireEvent receives web-service messages. It is
 * registered in initComponent and removed in deinitialize, so it only receives them while the
 * panel is in the component tree.
 */
public class Menu extends Container implements EventMessageListener {
    /**
     * When set, item buttons report taps to this listener and build no Selection of their own.
     * When null, buttons take the selector-driven ordering path in createItems.
     */
    private Menu.Listener itemListener = null;
    /**
     * Consulted only for buttons built while itemListener is null; it replaces those buttons'
     * action listeners.
     */
    private ItemButton.ItemAddedListener itemAddedListener = null;
    /**
     * Cleared and refilled by each refresh from the /ui/menu response, so indexes passed to
     * selectMenu and ids used by openToItem refer to the latest load.
     */
    private final ArrayList<com.selnoto.touchscreen.ui.Menu> menus = new ArrayList<>();
    /**
     * NORTH area. Unless sacoaOnly, it first holds the top bar with the menu bar and east buttons.
     * After that it holds one enclosed bar per open section level.
     */
    private final Container sectionBox = new Container(BoxLayout.y());
    /**
     * CENTER area: the item bar sits in its centre, the seat and quantity selectors above it and
     * the course selector below it.
     */
    private final Container itemBox = new Container(new BorderLayout());
    private final Container northItemBox = new Container(BoxLayout.y());
    private final ButtonBar menuBar = new ButtonBar(); 
    /**
     * The index matches the section level. Each bar's parent is the wrapper added to sectionBox,
     * so bars are removed through getParent().remove() to drop the divider as well.
     */
    private final ArrayList<ButtonBar> sectionBars = new ArrayList<>();
    private final ButtonBar itemBar = new ButtonBar();
    /**
     * The three selectors are always created, even for admin, because Shortcuts and item buttons
     * receive them as arguments.
     */
    private final CourseSeatSelector courseSelector;
    private final CourseSeatSelector seatSelector;
    private final CourseSeatSelector quantitySelector;
    private final Font menuBarFont = Utilities.font(Configuration.getMenuBarFontSize());
    private final Font menuFont = Utilities.font(Configuration.getMenuFontSize());
    private final int margin = Utilities.getMargin();
    /**
     * Set by setMenu. createItems reads its id for each new Selection when itemListener is null,
     * so items can only be built that way after a menu has been set.
     */
    private com.selnoto.touchscreen.ui.Menu currentMenu;
    /**
     * These stay null unless the constructor built them (outside admin, and only for the views the
     * order enables), which is why each use checks for null.
     */
    private Container seatBox, quantityBox, courseBox;
    /**
     * infoMode is toggled by infoButton; while it is on, item taps open an info report instead of
     * ordering.
     */
    private boolean admin = false, enableCombos = true, infoMode = false, sacoaOnly = false;
    private final Container eastButtons = new Container(BoxLayout.x());
    private final SelnotoButton infoButton = new SelnotoButton.Builder()
            .setFont(menuBarFont)
            .setIcon("info")
            .setMargin(0, 0, margin, 0)
            .addActionListener(ev -> setInfoMode(!infoMode))
            .build();
    /**
     * The total size the panel reports from calcPreferredSize. The item bar gets whatever height
     * is left after the section box and selectors.
     */
    private int fixedWidth = 0, fixedHeight = 0;

    /**
     * Defaults: no item listener, not admin, combos enabled and not Sacoa-only.
     */
    public Menu(int fixedWidth, int fixedHeight) {
        this(null, false, true, false, fixedWidth, fixedHeight);
    }
    public Menu(Menu.Listener itemListener, int fixedWidth, int fixedHeight) {
        this(itemListener, false, true, false, fixedWidth, fixedHeight);
    }
    
    /**
     * Main constructor. sacoaOnly skips the menu top bar and goes straight to Sacoa products;
     * admin omits every selector.
     */
    public Menu(Menu.Listener itemListener, boolean admin, boolean enableCombos, boolean sacoaOnly, int fixedWidth, int fixedHeight) {
        super(new BorderLayout()); 
        this.itemListener = itemListener;
        this.admin = admin;
        this.enableCombos = enableCombos;
        this.sacoaOnly = sacoaOnly;
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
        // The course and seat views are read once from the checked-out order, so selectors are
        // added or left out for the lifetime of this panel.
        boolean courseView = FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().isCourseView();
        boolean seatView = FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().isSeatView();
        boolean showQuantityButtons = Configuration.isShowQuantityButtons();
        menuBar.setName("MENU");
        // In Sacoa-only mode the menu bar and info button are never added, so sectionBox only ever
        // holds Sacoa group bars.
        if (!sacoaOnly) {
            Container topContainer = new Container(new BorderLayout());
            topContainer.add(BorderLayout.CENTER, menuBar);
            topContainer.add(BorderLayout.EAST, eastButtons);
            eastButtons.add(infoButton);
            sectionBox.addAll(BoxLayout.encloseY(topContainer, new Divider()));
        }
        courseSelector = CourseSeatSelector.course(fixedWidth);
        seatSelector = CourseSeatSelector.seat(fixedWidth);
        quantitySelector = CourseSeatSelector.quantity(fixedWidth);
        itemBar.setName("ITEM");
        itemBar.setPrevButtonEnabled(true);
        if (Configuration.isMenuItemsFillHeight()){
            itemBar.setFillHeight(true);
        }
        menuBar.setFixedColumns(Configuration.getMenuBarCols());
        itemBar.setFixedColumns(Configuration.getMenuItemCols());
        
        // For admin, northItemBox and the course box are never attached, and the item bar fills
        // itemBox alone.
        if (!admin){
            if(seatView){
                seatBox = new Container(BoxLayout.y());
                seatBox.addAll(seatSelector, new Divider());
                northItemBox.add(seatBox);
                // Each selector writes its choice straight into FormManager, where later item
                // additions can read it.
                seatSelector.setListener((seat) -> {
                    FormManager.setSeat(seat);
                });
            }
            if(showQuantityButtons){
                quantityBox = new Container(BoxLayout.y());
                quantityBox.addAll(quantitySelector, new Divider());
                northItemBox.add(quantityBox);
                quantitySelector.setListener((quantity) -> {
                    FormManager.setQuantity(quantity);
                });
            }
            if(courseView){
                courseBox = new Container(BoxLayout.y());
                // The divider comes first here because the course selector sits below the item bar
                // rather than above it.
                courseBox.addAll(new Divider(), courseSelector);
                itemBox.add(BorderLayout.SOUTH, courseBox);
                courseSelector.setListener((course) -> {
                    FormManager.setCourse(course);
                });
            }
            itemBox.add(BorderLayout.NORTH, northItemBox);
        }
        itemBox.add(BorderLayout.CENTER, itemBar);
        // In Sacoa-only mode the section and item areas are attached at once. Otherwise refresh
        // decides what occupies NORTH and CENTER.
        if (sacoaOnly) {
            add(BorderLayout.NORTH, sectionBox);
            add(BorderLayout.CENTER, itemBox);
            openSacoa();
        } else {
            refresh();
        }
    }

    @Override
    protected void initComponent() {
        // Revalidation is queued through callSerially rather than run during initialization.
        Display.getInstance().invokeWithoutBlocking(() -> Display.getInstance().callSerially(() -> revalidate()));
        FormManager.WSSERVICE.addEventMessageListener(this);
        // While this panel is shown, scanned bar codes are read in item mode.
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_ITEM);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
    }

    /**
     * Acts only for admin panels receiving a MappableMap with a non-empty "root" list. If the
     * first mapped entry is a SearchItem, the UI step runs on the EDT. With several results and
     * combos enabled the user picks one through SearchItems.show; otherwise the first result is
     * used. A non-null selection is then reported to the listener as a full Item and the panel
     * navigates to it.
     */
    public void fireEvent(EventMessage ev) {
        if (ev.getMappable() instanceof MappableMap && admin) {
            List buttons = (List)((MappableMap)ev.getMappable()).getMap().get("root");
            if (buttons != null && !buttons.isEmpty()) {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(),Manager.getStore(),Manager.getStore());
                List<Mappable> items = ObjectMapper.generateMappables(factory, buttons);
                if (!items.isEmpty() && items.get(0) instanceof SearchItem) {
                    Display.getInstance().callSerially(() -> {
                        SearchItem found = null;
                        ArrayList filtered = new ArrayList<>(items);
                        if (filtered.size() > 1 && enableCombos) {
                            found = SearchItems.show(filtered);
                        } else {
                            found = (SearchItem)filtered.get(0);
                        }
                        if (Utilities.getSearchItemSelection(found) != null) { 
                            if (itemListener != null) {
                                try {
                                    // The full item is fetched by id. A failure here is only
                                    // logged, and navigation to the item's menu and section still
                                    // happens below.
                                    Mappable item = FormManager.WSSERVICE.getRequest("/ui/item/" + found.getId()).getMappable();
                                    if (item instanceof Item) {
                                        itemListener.itemSelected((Item)item, null);
                                    }
                                } catch (Exception ex) {
                                    Log.e(ex);
                                }
                            }
                            openToItem(found.getMenuId(), found.getSectionId());
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Reloads the menus and rebuilds the top bar. Optional Wine Emotion and Sacoa buttons come
     * first, then one button per menu. Outside admin with non-empty shortcuts, the shortcuts fill
     * the item bar under the menu bar. Otherwise CENTER shows a grid of the same buttons until a
     * menu is chosen. A scan button is added last when scanning is supported.
     */
    public void refresh() {
        ArrayList<Component> sourceBar = new ArrayList<>();
        Shortcuts shortcuts = null;
        // The Wine Emotion button needs a logged-in user carrying a non-empty card parameter; with
        // no user, emotionCard stays null and the button is skipped.
        String emotionCard = Manager.getUser() == null ? null : Manager.getUser().getParam("WINE_EMOTION_CARD_ID");
        
        menus.clear();
        
        if (!admin && IntegrationManager.useWineEmotion(Manager.getStore()) && emotionCard != null && !emotionCard.isEmpty()) {
            SelnotoButton button = new SelnotoButton.Builder()
                .setBgColor(0x425065)
                .setIcon(Resources.getGlobalResources().getImage("wineemotion.png"))
                .addActionListener(ev -> openWineemotion())
                .build();
            sourceBar.add(button);
        }

        if (!admin && IntegrationManager.useSacoa(Manager.getStore())) {
            // The checked-out order is read here without a null check, so calling refresh outside
            // admin with Sacoa enabled requires a checked-out order.
            if (!FormManager.getCheckedOutOrder().isFutureOrder()) {
                SelnotoButton button = new SelnotoButton.Builder()
                    .setBgColor(0xFFFFFF)
                    .setIcon(Resources.getGlobalResources().getImage("sacoa_logo.png").scaledHeight(25))
                    .addActionListener(ev -> openSacoa())
                    .build();
                sourceBar.add(button);
            }
        }
                
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/menu");
            // A Status in place of menus counts as no result. The menu bar and layout are then
            // left untouched, and only the scan button and sizes below are applied.
            if (response != null && response.getMappables() != null && !(response.getMappable() instanceof Status)) {
                for (Mappable m : response.getMappables()){
                    // Each returned mappable is cast to the UI Menu. A different type throws, and
                    // the exception is caught and logged below.
                    menus.add((com.selnoto.touchscreen.ui.Menu)m);
                }
                for (com.selnoto.touchscreen.ui.Menu m : menus){
                    SelnotoButton button = new SelnotoButton(m);
                    button.setFont(menuBarFont);
                    // Clicking a menu drops every open section bar first, because createSections
                    // appends and expects the levels to start empty.
                    button.addActionListener(ev -> {
                        clearSectionBars();
                        setMenu(m);
                        revalidate();
                    });
                    sourceBar.add(button);
                }
                menuBar.setButtons(sourceBar);
                menuBar.setRows(Configuration.getMenuBarRows());
                menuBar.setGroup();

                if (!admin) {
                    shortcuts = new Shortcuts(courseSelector, seatSelector, quantitySelector, this, menuFont);
                }

                // This branch is always taken in admin, since shortcuts are never built there. The
                // grid goes into CENTER in place of the section and item areas, and selectMenu
                // swaps those areas in later.
                if (shortcuts == null || shortcuts.isEmpty()) {
                    ArrayList<Component> buttons = new ArrayList<>();
                    if (!admin && IntegrationManager.useWineEmotion(Manager.getStore()) && emotionCard != null && !emotionCard.isEmpty()) {
                        SelnotoButton button = new SelnotoButton.Builder()
                            .setBgColor(0x425065)
                            .setIcon(Resources.getGlobalResources().getImage("wineemotion.png"))
                            .addActionListener(ev -> openWineemotion())
                            .build();
                        buttons.add(button);
                    }

                    if (!admin && IntegrationManager.useSacoa(Manager.getStore())) {
                        if (!FormManager.getCheckedOutOrder().isFutureOrder()) {
                            SelnotoButton button = new SelnotoButton.Builder()
                                .setBgColor(0xFFFFFF)
                                .setIcon(Resources.getGlobalResources().getImage("sacoa_logo.png").scaledHeight(25))
                                .addActionListener(ev -> openSacoa())
                                .build();
                            buttons.add(button);
                        }
                    }

                    for (int i = 0; i < menus.size(); i++) {
                        com.selnoto.touchscreen.ui.Menu menu = menus.get(i);
                        SelnotoButton button = new SelnotoButton(menu);
                        button.setFont(menuBarFont);

                        // The index is copied into a final local so each lambda opens its own menu
                        // instead of the loop's last value.
                        final int index = i;
                        button.addActionListener(ev -> selectMenu(index));
                        buttons.add(button);
                    }

                    ButtonBar menuItemBar = new ButtonBar(buttons);
                    menuItemBar.setFixedWidth(fixedWidth);
                    menuItemBar.setFixedColumns(Configuration.getMenuItemCols());
                    add(BorderLayout.CENTER, menuItemBar);

                    // With exactly one menu the grid is skipped: selectMenu(0) immediately
                    // replaces it with that menu's sections and items.
                    if (menus.size() == 1) {
                        selectMenu(0);
                    }
                } else {
                    // The shortcuts become the item bar's buttons, shown under the menu bar until
                    // a menu is picked.
                    itemBar.setButtons(new ArrayList(shortcuts));
                    add(BorderLayout.NORTH, sectionBox);
                    add(BorderLayout.CENTER, itemBox);                    
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }

        if (Manager.supportsScan()){
            int buttonsLength = menuBar.getButtons().length;
            SelnotoButton scanButton = new SelnotoButton.Builder()
                    .setFont(menuBarFont)
                    .setIcon("bar-code")
                    .setMargin(0, 0, margin, 0)
                    .addActionListener(ev -> Manager.scan())
                    .build();
            // Estimates the menu bar width from the first button's preferred width, plus one gap
            // per space between buttons. For example, 4 buttons of 100 px with margin 9: margin/2
            // is integer division giving 4, so each gap is 8 and the total is 400 + 3·8 = 424.
            int buttonsWidth = (buttonsLength == 0 ? 0 : menuBar.getButtons()[0].getPreferredW()) * buttonsLength + (buttonsLength - 1) * ((int)Math.floor(margin/2)*2);

            // If the buttons fit beside both east buttons side by side, the east buttons stay in a
            // row. Otherwise they are stacked in a two-row grid with half a margin between them.
            if (buttonsWidth < fixedWidth - infoButton.getPreferredW() - scanButton.getPreferredW() - margin * 2){
                eastButtons.setLayout(BoxLayout.x());
            } else {
                eastButtons.setLayout(new GridLayout(2, 1));
                infoButton.getAllStyles().setMarginBottom(margin/2);
                scanButton.getAllStyles().setMarginTop(margin/2);
                int buttonSize = infoButton.getPreferredW();
                // When the stacked column still leaves room, both east buttons get padding of half
                // the font height on one pair of sides, and (button width + margin)/2 plus that
                // padding on the other pair.
                if (buttonsWidth < fixedWidth - buttonSize - margin){
                    int padding = infoButton.getFont().getHeight()/2;
                    int rightPadding = (buttonSize + margin)/2 + padding;
                    infoButton.setPadding(padding, padding, rightPadding, rightPadding);
                    scanButton.setPadding(padding, padding, rightPadding, rightPadding);
                }
            }
            // Both east buttons are given the same size so the row or column stays even.
            setSameSize(scanButton, infoButton);
            eastButtons.addAll(scanButton);
        }
        // Sizes are applied after the east buttons change, because setFixedWidth subtracts their
        // preferred width from the menu bar.
        setFixedWidth(fixedWidth);
        setFixedHeight(fixedHeight);
        revalidate();
    }

    /**
     * Removes every section level's wrapper from sectionBox. The top bar is not kept in
     * sectionBars, so it remains.
     */
    private void clearSectionBars() {
        for (ButtonBar bar : sectionBars) {
            bar.getParent().remove();
        }
        sectionBars.clear();
    }

    // The seat, quantity and course selectors, where this screen has them.
    private void setSelectorsHidden(boolean hidden) {
        if (seatBox != null){
            seatBox.setHidden(hidden);
        }
        if (quantityBox != null){
            quantityBox.setHidden(hidden);
        }
        if (courseBox != null){
            courseBox.setHidden(hidden);
        }
    }

    /**
     * Shows Sacoa product groups as a section bar and their buttons in the item bar. The
     * processing indicator is disposed in finally, so it closes even when the request or parsing
     * throws.
     */
    private void openSacoa() {
        AsyncModal.showProcessing();

        // The section and item areas may be detached, for example after the Wine Emotion view
        // removed itemBox, so they are re-attached before use.
        if (itemBox.getParent() == null) {
            add(BorderLayout.NORTH, sectionBox);
            add(BorderLayout.CENTER, itemBox);
        }

        // Sacoa products do not use the seat, quantity or course selectors. The item bar height is
        // recomputed after they are hidden.
        setSelectorsHidden(true);
        refreshFixedHeight();

        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/sacoa/products");
            String sacoaJson = response.getRawMappables();
            if (sacoaJson != null) {
                // The raw response is parsed as JSON. It is expected to have a "body" with
                // "errorCode" and a "payLoad" list of groups, each carrying "buttons",
                // "backGround", "textColor" and "label".
                Map result = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(sacoaJson));
                Map body = (Map)result.get("body");
                if (body != null) {
                    Number errorCode = (Number)body.get("errorCode");
                    // Zero means success. Any other code is logged together with the body's "msg"
                    // and leaves the display unchanged.
                    if (errorCode.intValue() == 0) {
                        ArrayList groups = (ArrayList)body.get("payLoad");
                        ArrayList<Component> buttons = new ArrayList<>();
                        filterSacoa(groups);
                        // Earlier section or Sacoa bars are removed so the single group bar
                        // becomes level 0.
                        clearSectionBars();
                        for (Object obj : groups) {
                            Map group = (Map)obj;
                            ArrayList groupButtons = (ArrayList)group.get("buttons");
                            SelnotoButton button = new SelnotoButton();
                            button.setBgColor((String)group.get("backGround"));
                            button.setFontColor((String)group.get("textColor"));
                            button.setText((String)group.get("label"));
                            // The group map is kept as the button's source so the automatic
                            // first-group selection below can read its "buttons" list back.
                            button.setSource(new MappableMap(group));
                            button.addActionListener(ev -> setSacoaSection(groupButtons, button));
                            buttons.add(button);
                        }
                        ButtonBar sacoaGroupBar = new ButtonBar(buttons);
                        sacoaGroupBar.setFixedWidth(fixedWidth);
                        sacoaGroupBar.setFixedColumns(Configuration.getMenuBarCols());
                        sacoaGroupBar.setGroup();
                        sectionBox.add(BoxLayout.encloseY(sacoaGroupBar, new Divider()));
                        sectionBars.add(sacoaGroupBar);
                        // The first group is opened automatically. When no groups survive
                        // filtering, the item bar keeps its previous buttons.
                        if (!buttons.isEmpty()) {
                            SelnotoButton first = (SelnotoButton)buttons.get(0);
                            MappableMap source = (MappableMap)first.getSource();
                            setSacoaSection((ArrayList)source.getMap().get("buttons"), first);
                        }
                        revalidate();
                    } else {
                        Log.p("sacoa/products failed with error code " + errorCode + ": " + body.get("msg"));
                    }
                } else {
                    // A response without a body is reported to the user with its top-level
                    // "statusCode".
                    new Notification(Selnoto.getResourceBundle().getString("SACOA"), "Error Code " + result.get("statusCode")).show();
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * Admin panels keep only groups labelled "Administrative", and other panels drop exactly
     * those; groups with no label are kept in both cases. Matches are collected first and removed
     * afterwards so the list is not changed while it is being iterated.
     */
    private void filterSacoa(ArrayList<Map<String, Object>> groups) {
        ArrayList<Map<String, Object>> toBeDeleted = new ArrayList<>(); 

        for (Map map : groups) {

            if(admin && map.get("label")!=null && !map.get("label").equals("Administrative")){
                toBeDeleted.add(map);
            }else if(!admin && map.get("label")!=null && map.get("label").equals("Administrative")){
                toBeDeleted.add(map);
            }

        }


        for (Map map : toBeDeleted) {
            groups.remove(map);
        }

    }

    /**
     * Orders the group's buttons by Y position, then by X, by inserting each one at its
     * binary-search position. Because the comparator never returns 0, binarySearch always returns
     * -(insertion point) - 1, so -1 - y recovers the index. For example, adding a button at (0,50)
     * after (0,0) and (0,50) returns -3, so it is inserted at index 2.
     */
    private void setSacoaSection(ArrayList<Map<String, Object>> buttons, SelnotoButton button) {
        ArrayList sacoaButtons = new ArrayList();
        for (Map<String, Object> b : buttons) {
            SacoaButton add = new SacoaButton(b);
            // Never report a match so equal positions are inserted after the existing ones
            int y = Collections.binarySearch(sacoaButtons, add, (SacoaButton w1, SacoaButton w2) -> {
                int ret = Integer.compare(w1.getLocationY(), w2.getLocationY());
                if (ret == 0) {
                    ret = Integer.compare(w1.getLocationX(), w2.getLocationX());
                }
                return ret == 0 ? 1 : ret;
            });
            sacoaButtons.add(-1 - y, add);
        }
        itemBar.setButtons(sacoaButtons);
        revalidate();
    }
    
    /**
     * Does nothing when itemBox is already detached. The order view's width is the display width
     * minus the split-pane percentage, for example 1000 - round(1000·40/100) = 600. The item area
     * and every section bar are removed, while the top menu bar stays.
     */
    private void openWineemotion() {
        if (itemBox.getParent() != null) {
            int width = Display.getInstance().getDisplayWidth() - Math.round(Display.getInstance().getDisplayWidth() * Configuration.getSplitPanePos() / 100.0F);
            WineemotionOrder order = new WineemotionOrder(width);
            itemBox.remove();
            ArrayList<ButtonBar> toBeDeleted = new ArrayList<>();
            for (int i = 0; i < sectionBars.size(); i++) {
                sectionBars.get(i).getParent().remove();
                toBeDeleted.add(sectionBars.get(i));
            }
            for (ButtonBar bb : toBeDeleted) {
                sectionBars.remove(bb);
            }
            add(BorderLayout.CENTER, order);
            revalidate();
        }
    }
    
    /**
     * Called from the menu grid. removeAll drops the grid before the section and item areas are
     * re-attached; setMenu then marks the matching menu-bar button by id as well.
     */
    private void selectMenu(int i) {
        removeAll();
        add(BorderLayout.NORTH, sectionBox);
        add(BorderLayout.CENTER, itemBox);
        menuBar.setSelected(i);
        setMenu(menus.get(i));   
        revalidate();
    }

    /**
     * Rewires every button in the item bar, casting each to ItemButton. Info mode enables all of
     * them and opens the item report. Leaving info mode restores ordering actions and disables
     * buttons by the rules below. For example, a non-admin item with available 0 is disabled, but
     * it stays enabled on a refund order.
     */
    private void setInfoMode(boolean infoMode) {
        this.infoMode = infoMode;
        infoButton.setSelected(infoMode);
        Component[] buttons = itemBar.getButtons();
        for (int i = 0, length = buttons.length; i < length; i++) {
            ItemButton ib = (ItemButton)buttons[i];
            Item item = ib.getSource();
            ib.removeActionListener();
            if (infoMode) {
                ib.setEnabled(true);
                ib.addActionListener(ev -> openInfoModal(item));
            } else {
                Order order = FormManager.getCheckedOutOrder();
                // A zero available count means sold out. Sold-out items are disabled outside admin
                // unless the order is a refund. Invalid items are disabled outside admin.
                boolean soldOut =  item.getAvailable() != null && item.getAvailable().intValue() == 0;
                boolean ignoreSoldOut = (order != null && order.getType() == CustomerOrder.TYPE_REFUND);
                boolean disabled = (!admin && (!item.isValid() || soldOut && !ignoreSoldOut));
                // An item without a recipe is disabled when combos are off, even for admin.
                if ((item.getRecipe() == null && !enableCombos) || disabled) {
                    ib.setEnabled(false);
                }
                // An item listener takes the tap directly; otherwise the stored item-added
                // listener is attached.
                if (itemListener != null) {
                    ib.addActionListener(ev -> itemListener.itemSelected(item, ib));
                } else {
                    ib.addItemAddedListener(itemAddedListener);
                }
            }
        }
    }
    
    /**
     * The menu bar gets the full width minus the east buttons; section bars and the item bar get
     * the full width.
     */
    public void setFixedWidth(int fixedWidth) {
        menuBar.setFixedWidth(fixedWidth - eastButtons.getPreferredW());
        for (ButtonBar b : sectionBars) {
            b.setFixedWidth(fixedWidth);
        }
        itemBar.setFixedWidth(fixedWidth);
        this.fixedWidth = fixedWidth;
    }
    
    /**
     * The item bar gets the height left over. For example, fixedHeight 800 with a 120 px section
     * box, 60 px seat box and 50 px course box leaves 570. It must be rerun whenever section
     * levels or selectors change, as createItems and openSacoa do.
     */
    protected void refreshFixedHeight() {
        int fixedHeight = this.fixedHeight - sectionBox.getPreferredH();
        if (seatBox != null){
            fixedHeight -= seatBox.getPreferredH();
        }
        if (quantityBox != null){
            fixedHeight -= quantityBox.getPreferredH();
        }
        if (courseBox != null){
            fixedHeight -= courseBox.getPreferredH();
        }
        itemBar.setFixedHeight(fixedHeight);
    }
    
    public void setFixedHeight(int fixedHeight) {
        this.fixedHeight = fixedHeight;
        refreshFixedHeight();
    }

    /**
     * Fetches the item's system information. When the response is a list, the item name is
     * prepended as the first line and the list is shown as a single report, and info mode is
     * switched off so the next tap orders again. Any other response does nothing.
     */
    private void openInfoModal(Item i) {
        try {
            Mappable m = FormManager.WSSERVICE.getRequest("/ui/system/com.selnoto.Item/" + i.getId()).getMappable();
            if (m instanceof MappableList) {
                ArrayList<String> report = (ArrayList<String>)((MappableList)m).getList();
                ArrayList<ArrayList<String>> reports = new ArrayList<>();
                report.add(0, i.getName());
                reports.add(report);
                Report.showReportAuto(i.getName(), reports);
                setInfoMode(false);
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }
    
    /**
     * Callers clear section bars first, because the first level is appended at index 0 here.
     * Whatever occupies CENTER, such as the menu grid or the Wine Emotion order, is replaced by
     * itemBox. With one section, the level is -1, so setSection marks nothing and that section's
     * children become level 0. With several sections, a level-0 bar is built with its first button
     * marked. A menu without sections leaves the item bar as it was.
     */
    protected void setMenu(com.selnoto.touchscreen.ui.Menu menu) {
        if (itemBox.getParent() == null) {
            Component center = ((BorderLayout)getLayout()).getCenter();
            if (center != null) {
                center.remove();
            }
            add(BorderLayout.CENTER, itemBox);
        }
        // Regular menu items use the selectors that Sacoa hides.
        setSelectorsHidden(false);
        
        // Select Menu
        currentMenu = menu;
        Component[] buttons = menuBar.getButtons();
        for (int i = 0, length = buttons.length; i < length; i++) {
            SelnotoButton b = (SelnotoButton)buttons[i];
            if (b.getId() == menu.getId()) {
                menuBar.getGroup().setSelected(b);
                break;
            }
        }
        
        // Create the 1st level
        ArrayList<Section> sections = (ArrayList) menu.getSections();
        if (sections != null && !sections.isEmpty()) {
            int levels = 0;
            Section section = sections.get(0);
            if (sections.size() > 1) {
                createSections(sections, levels).setName(menu.getName());
                sectionBars.get(levels).getGroup().setSelected(0);
            } else {
                levels = -1;
            }
            setSection(section, levels);
        }
    }

    /**
     * Marks the section's button when its level has a bar, then fetches the full section. Child
     * sections add a bar at level + 1. If the section has no items of its own, its first child is
     * opened recursively, so the view keeps descending until it reaches a section with items or a
     * leaf. If it has items, they are shown and no child is marked.
     */
    protected void setSection(Section section, int level) {
        if (section != null) {
            // Select Section on the current level
            if (level >= 0 && level < sectionBars.size()) {
                ButtonBar group = sectionBars.get(level);
                Component[] buttons = group.getButtons();
                for (int i = 0, length = buttons.length; i < length; i++) {
                    SelnotoButton b = (SelnotoButton)buttons[i];
                    if (b.getId() == section.getId()) {
                        group.getGroup().setSelected(b);
                        break;
                    }
                }
            }

            // Retrieve the full section with its children and items
            section = getSectionInfo(section);
            
            // Create the nest level or Add Items if applicable
            ArrayList<Section> sections = (ArrayList) section.getSections();
            if (sections != null && ! sections.isEmpty()) {
                level++;
                createSections(sections, level).setName(section.getName());
                List<Item> items = section.getItems();
                if (items == null || items.isEmpty()) {
                    section = sections.get(0);
                    setSection(section, level);
                    // Marks the first child on the newly added level. The recursive call above may
                    // already have added deeper bars, and this selection is made by index.
                    sectionBars.get(level).getGroup().setSelected(0);
                } else {
                    createItems(section);
                }
            } else {
                createItems(section);
            }
        } 
    }
    
    /**
     * Appends a bar for the given level. A click removes every bar deeper than this level and
     * reopens the tapped section at the same level, so the index in sectionBars keeps matching the
     * level. The level is captured as final for the lambdas.
     */
    protected ButtonBar createSections(ArrayList<Section> sections, final int level) { 
        ArrayList<Component> buttons = new ArrayList<>();
        for (Section s : sections){
            SelnotoButton button = new SelnotoButton(s);
            button.setFont(menuBarFont);
            button.addActionListener(ev -> {
                // Bars to drop are collected first and removed afterwards, so sectionBars is not
                // changed while the loop indexes into it.
                ArrayList<ButtonBar> toBeDeleted = new ArrayList<>();
                for (int i = level + 1; i < sectionBars.size(); i++) {
                    sectionBars.get(i).getParent().remove();
                    toBeDeleted.add(sectionBars.get(i));
                }
                for (ButtonBar bb : toBeDeleted) {
                    sectionBars.remove(bb);
                }
                setSection(s, level);
                revalidate();
            });
            buttons.add(button);
        }
        ButtonBar buttonBar = new ButtonBar(buttons);
        buttonBar.setFixedWidth(fixedWidth);
        buttonBar.setFixedColumns(Configuration.getMenuBarCols());
        buttonBar.setGroup();
        sectionBox.add(BoxLayout.encloseY(buttonBar, new Divider()));
        sectionBars.add(buttonBar);
        return buttonBar;
    }
    
    /**
     * Concatenates the items of every given section into one item bar, fetching a section's items
     * when they are not loaded. Without an item listener, each button gets a Selection of quantity
     * 1 for the current menu, plus the three selectors. Admin and info mode force buttons enabled;
     * otherwise invalid items are disabled. A missing recipe with combos off disables the button
     * in every mode.
     */
    protected void createItems(Section... sections) {
        ArrayList<Component> buttons = new ArrayList<>();
        for (Section section : sections) {
            // Add the section's items, fetching them when they are not loaded
            List<Item> items = section.getItems();
            if (items == null){
                items = getSectionInfo(section).getItems();
            }
            if (items != null && ! items.isEmpty()) {
                for (Item item : items) {
                    ItemButton button;
                    if (itemListener == null) {
                        Selection selection = new Selection();
                        selection.setItem(item.getId());
                        selection.setMenu(currentMenu.getId());
                        selection.setQuantity(1);
                        button = new ItemButton(item, selection);
                        button.setFont(menuFont);
                        button.setCourseSelector(courseSelector);
                        button.setSeatSelector(seatSelector);
                        button.setQuantitySelector(quantitySelector);
                        button.setMenu(this);
                        if (itemAddedListener != null) {
                            button.removeActionListener();
                            button.addItemAddedListener(itemAddedListener);
                        }
                    } else {
                        button = new ItemButton(item);
                        button.setFont(menuFont);
                        button.addActionListener(ev -> itemListener.itemSelected(item, button));
                    }

                    if (admin || infoMode) {
                        button.setEnabled(true);
                    } else if (!item.isValid()) {
                        button.setEnabled(false);
                    }

                    // In info mode the ordering action is swapped for the info report.
                    if (infoMode) {
                        button.removeActionListener();
                        button.addActionListener(ev -> openInfoModal(item));
                    }

                    if(item.getRecipe() == null && !enableCombos) {
                        button.setEnabled(false);
                    }
                    buttons.add(button);
                }
            }
        }

        // The item bar is replaced even when no items were found, which empties it. The height is
        // recomputed because new section bars may have grown sectionBox.
        itemBar.setButtons(buttons);
        refreshFixedHeight();
        revalidate();
    }
    
    /**
     * Returns the full section from /ui/section/{id}. When the request throws or returns something
     * other than a Section, the given section is returned unchanged.
     */
    protected Section getSectionInfo(Section section) {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/section/" + section.getId());
            if (response.getMappable() instanceof Section) {
                return (Section)response.getMappable();
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return section;
    }
    
    /**
     * Does nothing when no loaded menu has the id. The section is looked up only among the menu's
     * top-level sections, so a deeper id leaves the menu at its default view. Bars are trimmed to
     * the level-0 bar before setSection rebuilds the levels below it.
     */
    public void openToItem(long menuId, Long sectionId) {
        com.selnoto.touchscreen.ui.Menu menu = null;
        for (com.selnoto.touchscreen.ui.Menu m : menus){
            if (m.getId() == menuId){
                menu = m;
                break;
            }
        }
        if (menu != null) {
            clearSectionBars();
            setMenu(menu);
            menuBar.getParent().revalidate();
             if (sectionId != null) {
                Section section = null;
                for (Section s : menu.getSections()){
                    if (s.getId() == sectionId.longValue()) {
                        section = s;
                        break;
                    }
                }
                if (section != null) {
                    while (sectionBars.size() > 1) {
                        sectionBars.remove(sectionBars.size() - 1).getParent().remove();
                    }
                    setSection(section,0);
                    revalidate();
                }                
            }
        }
    }
    
    /**
     * Stores the listener for buttons built later and rewires each button already in the item bar,
     * casting each one to ItemButton.
     */
    public void setItemAddedListener(ItemButton.ItemAddedListener itemAddedListener) {
        this.itemAddedListener = itemAddedListener;
        Component[] buttons = itemBar.getButtons();
        for (int i = 0, length = buttons.length; i < length; i++) {
            SelnotoButton b = (SelnotoButton)buttons[i];
            b.removeActionListener();
            ((ItemButton)b).addItemAddedListener(itemAddedListener);
        }
    }
    
    /**
     * Reports the fixed width and height regardless of content, so the parent lays this panel out
     * at exactly that size.
     */
    protected Dimension calcPreferredSize() {
        Dimension d = super.calcPreferredSize();
        d.setWidth(fixedWidth);
        d.setHeight(fixedHeight);
        
        return d;
    }
    
    /**
     * fireEvent passes null as the source, so implementations must accept a null button.
     */
    public interface Listener {
        public void itemSelected(Item item, ItemButton source);
    }

}
