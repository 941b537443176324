/*
 * Shared helpers for the touchscreen UI: a cache of icon and logo images loaded from app storage,
 * colour and font sizing maths, icon lookup, and the flows that talk to the server to add an item
 * selection to the open order or to print receipts. The image cache is two static maps filled by
 * getImage and pruned by preloadIcons, so every image load goes through the same cache. Adding a
 * selection is a loop: post the selection, read the server's prompt, ask the user, then post again
 * until the server returns the updated order. The remaining methods are stateless helpers for
 * dates, currency, reset codes and dual pricing.
 */
package com.selnoto.one.ui;

import com.codename1.io.File;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.EncodedImage;
import com.codename1.ui.Font;
import com.codename1.ui.FontImage;
import com.codename1.ui.Image;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.util.Resources;
import com.codename1.util.regex.RE;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.db.MappingFactory;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.desktop.Menu;
import com.selnoto.one.ui.mobile.EnterText;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.ui.ComboGroup;
import com.selnoto.touchscreen.ui.CurrencyDenominations;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utilities {
    /**
     * Colours are 24-bit 0xRRGGBB values with no alpha byte.
     */
    public static final int LIGHT_BG_COLOR = 0xF7F8FA;
    public static final int DARK_BLUE = 0x00428C;
    public static final int VERY_LIGHT_GREY = 0xECEFF4;
    public static final int LIGHT_GREY = 0xF2F2F2;
    public static final int GREY = 0x808080;
    public static final int SLATE_GREY = 0x53657F;
    public static final int LIGHT_BLUE = 0x87CEEB;

    public static final int BLACK = 0x000000;
    public static final int ORANGE = 0xFFA500;
    public static final int RED = 0xD5305A;
    public static final int BLUE = 0x0890C7;
    public static final int GREEN = 0x01C056;
    public static final int WHITE = 0xFFFFFF;
    public static final int LIGHT_GREEN = 0x90EE90;
    public static final int DARK_GREY = 0x425065;

    /**
     * Millimetres per typographic point (1/72 inch = 25.4/72 mm), used with PIXELS_PER_MM to turn
     * point sizes into device pixels.
     */
    public static final float MM_PER_PT = 0.35277778f;
    /**
     * Not final, so code elsewhere can change the default text colour at runtime.
     */
    public static int FONT_COLOR = 0x0F1E43;
    /**
     * Converts 10 mm and divides by 10 so the pixel density keeps a fraction instead of rounding
     * to a whole pixel per millimetre.
     */
    public static final float PIXELS_PER_MM = (float)Display.getInstance().convertToPixels(10, false)/10f;
    private static final Resources RES = Resources.getGlobalResources();
    /**
     * Created lazily by getIconFont and kept for the rest of the run.
     */
    private static Font ICON_FONT;
        
    /**
     * Cache of decoded images keyed by the path relative to the app home directory, the same key
     * used by getImage and preloadIcons.
     */
    private static final Map<String, Image> imageMap = new HashMap<String, Image>();
    /**
     * File modification time recorded when each image was cached, so preloadImage can drop entries
     * whose file changed on disk.
     */
    private static final Map<String, Long> imageLastModified = new HashMap<String, Long>();
    public static final String RESOURCE_ICON_URL_PREFIX = "resource://";
    /**
     * Logo path whose load last failed; getStoreLogo uses it to show the invalid-logo notification
     * only once per path.
     */
    private static String failedLogoPath = null;

    /**
     * Asks the server for the current icon paths (kiosks use the "olo" list), loads each into the
     * cache, evicts cached images no longer listed, then briefly lays out newly loaded images in
     * hidden containers on the layered pane. If the request throws, only the paths handled before
     * the failure survive the eviction step.
     */
    public static void preloadIcons() {
        Log.p("preloadIcons");
        ArrayList<String> urls = new ArrayList<String>();
        ArrayList<String> newImages = new ArrayList<String>();
        ArrayList<String> remove = new ArrayList<String>();
        try {
            ResponseEventMessage r = FormManager.WSSERVICE.getRequest(FormManager.getMode() == FormManager.KIOSK ? "/ui/store/iconUrls/olo" : "/ui/store/iconUrls");
            if (r.getMappable() instanceof MappableList) {
                for (String iconUrl : (List<String>)((MappableList)r.getMappable()).getList()) {
                    Log.p("iconUrl: " + iconUrl);
                    // Fills urls with every path that loaded and newImages with those that were
                    // not cached before this call.
                    Utilities.preloadImage(iconUrl, urls, newImages);
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }
        // Removal is collected first and applied in a second loop, because removing keys while
        // iterating keySet would throw ConcurrentModificationException.
        for(String url : imageMap.keySet()) {
            if(!urls.contains(url)) {
                remove.add(url);
            }
        }
        for(String url : remove) {
            imageMap.remove(url);
        }
        if(!newImages.isEmpty()) {
            Container p = Display.getInstance().getCurrent().getLayeredPane(Utilities.class, false);
            Container images = new Container();
            // Count starts at 1 and is incremented after each add, so the first batch holds 14
            // images and every later batch 15 (flushes at counts 15, 30, 45...).
            int count = 1;
            for(String url : newImages) {
                Image i = imageMap.get(url);
                images.add(i);
                count++;
                if(count % 15 == 0) {
                    // Each full batch is added invisibly, revalidated and then removed, so the
                    // images take part in one layout pass without being shown.
                    images.setVisible(false);
                    p.add(images);
                    p.revalidate();
                    images.remove();
                    images = new Container();
                }
            }
        
            // The last, possibly partial, batch is added and revalidated but stays on the layered
            // pane.
            images.setVisible(false);
            p.add(images);
            p.revalidate();
        }
        Log.p("preloadIcons done");
    }

    /**
     * Drops the cached copy when the file on disk is newer than the time recorded at caching, then
     * reloads through getImage. Paths whose load fails are added to neither list, so preloadIcons
     * will also evict them.
     */
    public static void preloadImage(String url, ArrayList<String> loadedImages, ArrayList<String> newImages) {
        Long lastModified = imageLastModified.get(url);
        if (lastModified != null && lastModified < Selnoto.getFileLastModified(url)) {
            imageLastModified.remove(url);
            imageMap.remove(url);
        }
        // Checked before getImage, because getImage caches the image and would make every path
        // look already loaded.
        boolean newImage = imageMap.get(url) == null;
        Image i = Utilities.getImage(url);
        if(i != null) {
            loadedImages.add(url);
            if(newImage) {
                newImages.add(url);
            }
        }
    }
    
    /**
     * Returns the cached image or loads it from the app home path; returns null when the path is
     * null or loading throws (the exception is logged). The result is cached only while icon
     * preloading is enabled, so with preloading disabled every call reads the file again.
     */
    public static Image getImage(String url) {
        Image i = imageMap.get(url);
        if(i == null && url != null) {
            try {
                // Off Windows the image is decoded and wrapped as an EncodedImage; on "win" the
                // raw file bytes are streamed into EncodedImage.create using the file length as
                // the byte count.
                if (!Display.getInstance().getPlatformName().equals("win")) {
                    i = EncodedImage.createFromImage(Image.createImage(FileSystemStorage.getInstance().getAppHomePath() + url), true);
                } else {
                    FileSystemStorage fileSystem = FileSystemStorage.getInstance();
                    String path = fileSystem.getAppHomePath() + url;
                    File file = new File(path);
                    // try-with-resources closes the stream even when decoding throws.
                    try (InputStream is = fileSystem.openInputStream(path)) {
                        i = EncodedImage.create(is, (int)file.length());
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
            if (i != null && !Configuration.isIconPreloadingDisabled()) {
                imageMap.put(url, i);
                imageLastModified.put(url, Selnoto.getFileLastModified(url));
            }
        }
        return i;
    }
    
    /**
     * Shows a modal sized 95% by 95% with an embedded browser and an OK button that closes it. The
     * browser is built on FormManager.THREAD, and its components are added to the container
     * through callSerially, because UI components may only be changed on the EDT.
     */
    public static void openExternalUrl(String title, String url) {
        AsyncModal.showProcessing();
        try {
            Container bg = new Container(new BorderLayout());
            FormManager.THREAD.run(() -> {
                Browser browser = new Browser();
                SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener((evt)-> {
                    Utilities.close(bg);
                }).build();
                browser.setURL(url);
                Display.getInstance().callSerially(() -> {
                    bg.add(BorderLayout.CENTER, browser);
                    bg.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
                    bg.revalidate();
                });
            });
            // The modal is shown with an empty container; the browser appears once the background
            // task and the serial call have run.
            new Modal(title, bg).show(95, 95);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Weighted sum of the channels with the Rec. 709 luma factors, giving 0 for black up to 255
     * for white; green counts most, so 0x00FF00 gives 182 while 0x0000FF gives only 18.
     */
    public static int getColorBrightness(int color) {
        double red = (color & 0xff0000) >> 16;
        double green = (color & 0xff00) >> 8;
        double blue = color & 0xff;

        return (int)(0.2126 * red + 0.7152 * green + 0.0722 * blue);
    }

    /**
     * Multiplies each channel by scaleFactor and clamps to 0..255; factors below 1 darken and
     * factors above 1 lighten. Each later overflow check recomputes the other two channels from
     * their unclamped values. Example 0x80FF40 with factor 2 gives red 256, green 510, blue 128;
     * green's overflow (510-255)/2 = 127 lifts red to 383 and blue to 255, and after clamping the
     * result is 0xFFFFFF.
     */
    public static int manipulateColor(int color, float scaleFactor) {
        int baseRed = Math.round(((color & 0xff0000) >> 16) * scaleFactor);
        int baseGreen = Math.round(((color & 0xff00) >> 8) * scaleFactor);
        int baseBlue = Math.round((color & 0xff) * scaleFactor);
        int red = clampInt(baseRed, 0, 255);
        int green = clampInt(baseGreen, 0, 255);
        int blue = clampInt(baseBlue, 0, 255);
        // A channel that overflows spreads half of its excess to the other two channels
        if (baseRed > 255) {
            int overflow = (baseRed - 255) / 2;
            green = clampInt(baseGreen + overflow, 0, 255);
            blue = clampInt(baseBlue + overflow, 0, 255);
        }
        if (baseGreen > 255) {
            int overflow = (baseGreen - 255) / 2;
            red = clampInt(baseRed + overflow, 0, 255);
            blue = clampInt(baseBlue + overflow, 0, 255);
        }
        if (baseBlue > 255) {
            int overflow = (baseBlue - 255) / 2;
            red = clampInt(baseRed + overflow, 0, 255);
            green = clampInt(baseGreen + overflow, 0, 255);
        }
        // Packs the channels back as 0xRRGGBB; alpha bits are always zero.
        return (((red << 8) + green) << 8) + blue;
    }

    public static Font font(float size) {
        return font(size, "MainRegular");
    }

    public static Font font(float size, String name) {
        return font(size, name, Font.STYLE_PLAIN);
    }

    /**
     * Size is in points; "native:" plus name asks the platform for one of its built-in native
     * fonts, derived to the pixel size and style.
     */
    public static Font font(float size, String name, int style) {
        int px = ptToPixel(size);

        return Font.createTrueTypeFont("native:" + name)
                .derive(px, style);
    }

    /**
     * Same as font() but takes a pixel size, skipping the point conversion.
     */
    public static Font fontPixels(int px) {
        return fontPixels(px, "MainRegular");
    }

    public static Font fontPixels(int px, String name) {
        return Font.createTrueTypeFont("native:" + name)
                .derive(px, Font.STYLE_PLAIN);
    }

    /**
     * The icon mapping stores decimal code points as strings; the code point is cast to a
     * single-character string, so "65" gives "A". Returns null for unmapped names, and a
     * non-numeric mapping throws NumberFormatException.
     */
    public static String getSelnotoIconId(String iconName) {
        String id = FormManager.getIconMapping().get(iconName);
        return id == null ? null : (char)Integer.parseInt(id) + "";
    }

    /**
     * Points to millimetres to pixels, truncated; 12 pt is about 4.23 mm, so at 10 px/mm the
     * result is 42 pixels.
     */
    public static int ptToPixel(float pt) {
        return (int) (pt * MM_PER_PT * PIXELS_PER_MM);
    }
    
    /**
     * A null amount is formatted as zero; the localized currency symbol is placed before the
     * formatted value.
     */
    public static String formatCurrency(Long value) {
        return Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL") + Formatter.formatCurrency(value == null ? 0 : value);
    }

    /**
     * A numeric TS_CORNER_RADIUS parameter always wins; otherwise 0 when round borders are off, 1
     * in mobile mode and 2 in other modes.
     */
    public static float getCornerRadius() {
        String value = Configuration.getParam("TS_CORNER_RADIUS");

        return value != null && StringUtils.isNumeric(value) ? 
                Float.parseFloat(value) : (!FormManager.useRoundBorders() ? 0 : (FormManager.getMode() == FormManager.MOBILE ? 1 : 2));
    }

    public static Font getIconFont() {
        // Sized from the configured font size on first use only; later changes to that size do not
        // resize the cached font.
        if (ICON_FONT == null) {
            ICON_FONT = Font.createTrueTypeFont("icomoon", "icomoon.ttf")
                    .derive(Utilities.ptToPixel(Configuration.getFontSize()), Font.STYLE_PLAIN);
        }

        return ICON_FONT;
    }

    /**
     * Overloads taking a float size treat it as points and convert it; overloads taking an int
     * size treat it as pixels. Colour defaults to white.
     */
    public static Image getIcon(String name, float size) {
        return getIcon(name, WHITE, size);
    }

    public static Image getIcon(String name, int colorValue, float size) {
        return getIcon(name, colorValue, ptToPixel(size));
    }

    public static Image getIcon(String name, int size) {
        return getIcon(name, WHITE, size);
    }
    
    public static Image getIcon(String name, int colorValue, int size) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        
        if (name.startsWith(".")) {
            Image img = null;
            try {
                img = Utilities.getImage(name); 
                if(img != null && img.getHeight() != size) {
                    // scaledHeight returns a new image, so the cached original keeps its size.
                    img = img.scaledHeight(size);
                }
            } catch (Exception ex) {
                Log.e(ex);
                // Besides logging, a load failure queues a message to the configured exception
                // address naming the store, the terminal when there is one, and the failing path.
                EmailManager emailManager = Manager.getEmailManager();
                if (emailManager != null) {
                    emailManager.addEmail(Configuration.getExceptionEmail(), "", "", Manager.getStore().getExtendedName() + ": Image.createImage failed" + 
                            (Manager.getTerminal() == null ? "" : Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), 
                            "Store: " + Manager.getStore().getExtendedName() + " (ID: " + Manager.getStore().getId() + ")\nURL: " + name);
                }
            }
            return img;
        } else if (name.startsWith(RESOURCE_ICON_URL_PREFIX)) {
            Image img = Resources.getGlobalResources().getImage(name.substring(RESOURCE_ICON_URL_PREFIX.length()));
            if(img != null && img.getHeight() != size) {
                img = img.scaledHeight(size);
            }
            return img;
        } else {
            String id = getSelnotoIconId(name);
            if (id != null) {
                return FontImage.createFixed(id, getIconFont(), colorValue, size, size);
            }
        }
        
        return null;
    }

    /**
     * Math.min caps at max, then Math.max lifts to min; for example clampInt(300, 0, 255) is 255
     * and clampInt(-4, 0, 255) is 0.
     */
    public static int clampInt(int n, int min, int max) {
        return Math.max(min, Math.min(n, max));
    }

    /**
     * Loads the store logo from storage on every call, with no caching, and returns null when
     * there is no path or loading fails.
     */
    public static Image getStoreLogo() {
        String path = Manager.getStore().getLogoFullPath();
        Image image = null;
        
        if(path != null) {
            try {
                image = Image.createImage(FileSystemStorage.getInstance().getAppHomePath() + path);
                // An image with no positive height and no positive width counts as a failed load.
                if(image.getHeight() <= 0 && image.getWidth() <= 0) {
                    image = null;
                }
            } catch(Exception e) {
                Log.e(e);
                image = null;
            }
            // A notification is shown only for a path that has not already failed, and it is
            // posted through callSerially so it runs on the EDT. A later successful load of that
            // path clears the marker so a future failure is reported again.
            if(image == null && (failedLogoPath == null || !failedLogoPath.equals(path))) {
                failedLogoPath = path;
                Display.getInstance().callSerially(() -> {
                    new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("STORE_LOGO_INVALID_MSG"))
                            .show();
                                });
            } else if (image != null && failedLogoPath != null && failedLogoPath.equals(path)) {
                failedLogoPath = null;
            }
        }
        return image;
    }
    
    /**
     * Returns false when the component is in neither a Modal nor a Dialog, so the caller can close
     * it some other way. For a Modal the component is also removed from its parent after the modal
     * is force-disposed.
     */
    public static boolean close(Component component) {
        boolean isModal = component.getComponentForm() instanceof Modal;
        if (isModal) {
            ((Modal) component.getComponentForm()).forceDispose();
            component.remove();
        } else if (component.getComponentForm() instanceof Dialog) {
            ((Dialog) component.getComponentForm()).dispose();
        } else {
            return false;
        }
        
        return true;
    }
    
    public static boolean newSelection(Selection selection) {
        return Utilities.newSelection(selection, null);
    }
    
    /**
     * Runs the item's prompts before adding the selection: scale weight, then quantity, then a
     * name. Cancelling any prompt stops the chain and nothing is added. Selections without an item
     * id skip the lookup and go straight to addSelection. Returns true only when the server
     * accepted the selection.
     */
    public static boolean newSelection(Selection selection, Menu menu) {
        boolean cancelled = false;
        boolean lookupFailed = false;
        if (selection.getItem() != null) {
            try {
                ResponseEventMessage r = FormManager.WSSERVICE.getRequest("/ui/item/" + selection.getItem());
                if (r.getMappable() instanceof Item) {
                    Item item = (Item)r.getMappable();
                    if (item.isUseScale()) {
                        Manager.Weight weight = GetWeight.show();
                        if (weight == null) {
                            cancelled = true;
                        } else {
                            selection.setWeight(weight.getWeight());
                            selection.setWeightManual(weight.isManual());
                        }
                    }
                    
                    if (!cancelled && item.isPromptForQuantity()) {
                        Long quantity = Numpad.getNumber(Selnoto.getResourceBundle().getString("QUANTITY"), 1l, 1, 4);
                        if (quantity != null) {
                            // A quantity of 1 leaves the selection's existing quantity unchanged.
                            if (quantity > 1) {
                                selection.setQuantity(quantity.intValue());
                            }
                        } else {
                            cancelled = true;
                        }
                    }
                    
                    if (!cancelled && item.isPromptForName()) {
                        // The name dialog opens already filled with the item name followed by " -
                        // ".
                        String name = getText(Selnoto.getResourceBundle().getString("NAME"), item.getName() + " - ", true);
                        if (name != null && !name.isEmpty()) {
                            selection.setName(name);
                        } else {
                            cancelled = true;
                        }
                    }
                } else {
                    lookupFailed = true;
                    cancelled = true;
                }
            } catch(Exception e) {
                lookupFailed = true;
                cancelled = true;
                Log.e(e);
            }
        }
        if (!cancelled) {
            cancelled = !addSelection(selection);
        }
        // The menu is refreshed when the item could not be looked up
        if (lookupFailed && menu != null) {
            menu.refresh();
        }
        return !cancelled;
    }
    
    /**
     * Returns the payment terminal's client only when it can read card data and no separate card
     * reader is attached; otherwise null, including when the terminal has no payment terminal.
     */
    public static TerminalClient getSwipeButtonTerminalClient() {
        if (Manager.getTerminal().getPaymentTerminal() != null) {
            TerminalClient client = Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal());
            return client.supportsGetPaymentCardData() && Manager.getCardReader() == null ? client : null;
        } else {
            return null;
        }
    }

    /**
     * Returns the payment terminal's client only when it supports MIFARE Classic cards; otherwise
     * null.
     */
    public static TerminalClient getMifareClassicTerminalClient() {
        if (Manager.getTerminal().getPaymentTerminal() != null) {
            TerminalClient client = Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal());
            return client.supportsMifareClassic() ? client : null;
        } else {
            return null;
        }
    }
    
    /**
     * Posts the selection to the checked-out order. The server replies either with the updated
     * Order, which is stored and ends the chain, or with a map naming one prompt. Each prompt
     * collects input from the user, merges it into the selection tree, and calls this method
     * again, so each server round trip adds one recursion level. Returns false when there is no
     * checked-out order, when the user cancels a prompt, or when a request throws.
     */
    private static boolean addSelection(Selection selection) {
        boolean added = false;
        if (FormManager.getCheckedOutOrder() != null) {
            try {
                ResponseEventMessage r = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection", selection);
                Mappable mappable = r.getMappable();
                // Status messages in the response are shown before the prompt is handled.
                handleStatus(r);
                if (mappable instanceof MappableMap) {
                    MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                    Map m = ((MappableMap)mappable).getMap();
                    // The server's version of the selection replaces the local one when present,
                    // so later edits apply to the tree the server built.
                    Selection a = m.get("selection") != null ? factory.create(Selection.class, (Map)m.get("selection")) : selection;
                    if (m.get("promptForPreparationGroup") != null) {
                        // The prompt targets a nested selection found by its remote id; if it is
                        // not found, nothing is shown and false is returned.
                        Selection item = getSelection(a, (String)m.get("selectionRemoteId"));
                        PreparationGroup preparationGroup = new PreparationGroup();
                        preparationGroup.read(factory, (Map)m.get("promptForPreparationGroup"));
                        if (item != null) {
                            SelectPreparations selectionPreparations = new SelectPreparations(preparationGroup);
                            ArrayList<Preparation> preparations = SelectPreparations.show(item.getName() + ": " + preparationGroup.getName(), selectionPreparations);
                            if (preparations != null) {
                                // Chosen preparations and the group id are appended to existing
                                // lists, or new lists are created when none exist yet.
                                if (item.getPreparations() == null) {
                                    item.setPreparations(new ArrayList<Preparation>(preparations));
                                } else {
                                    item.getPreparations().addAll(new ArrayList<Preparation>(preparations));
                                }
                                if (item.getPreparationGroups() == null) {
                                    item.setPreparationGroups(new ArrayList<Long>(Arrays.asList(preparationGroup.getId())));
                                } else {
                                    item.getPreparationGroups().add(preparationGroup.getId());
                                }
                                added = addSelection(findAndUpdateSelection(a, item));
                            }
                        }
                    } else if (m.get("promptForSides") != null) {
                        Item handlerItem = factory.create(Item.class, (Map)m.get("promptForSides"));
                        Selection item = getSelection(a, (String)m.get("selectionRemoteId"));
                        if (item != null) {
                            SelectItems selectionItems = new SelectItems(handlerItem.getItems(), handlerItem.getMenu(), handlerItem.getSideCount(), true, null);
                            ArrayList<Selection> list = SelectItems.show(item.getName() + ": " + 
                                    Selnoto.getResourceBundle().getString("SIDES"), selectionItems);
                            if (list != null) {
                                // Sides replace any selections already nested under the target,
                                // unlike combo items, which are appended.
                                item.setSelections(new ArrayList<Selection>(list));
                                added = addSelection(findAndUpdateSelection(a, item));
                            }
                        }
                    } else if (m.get("promptForComboGroup") != null) {
                        ComboGroup comboGroup = factory.create(ComboGroup.class, (Map)m.get("promptForComboGroup"));
                        // Combo items are offered from the top-level selection's menu and attached
                        // to the top-level selection itself rather than a nested one.
                        SelectItems selectionItems = new SelectItems(comboGroup.getItems(), a.getMenu(), comboGroup.getItemCount(), true, comboGroup.getId());
                        ArrayList<Selection> list = SelectItems.show(comboGroup.getName(), selectionItems);
                        if (list != null) {
                            if (a.getSelections() == null) {
                                a.setSelections(new ArrayList<Selection>(list));
                            } else {
                                a.getSelections().addAll(new ArrayList<Selection>(list));
                            }
                            added = addSelection(a);
                        }
                    } else if (m.get("promptForPrice") != null) {
                        Selection item = getSelection(a, (String)m.get("selectionRemoteId"));
                        // With dual pricing the user sets both the cash and the credit price, each
                        // defaulting to the plain price when unset. In single pricing the cash
                        // price equals the entered price and the credit price is cleared.
                        if (FormManager.getCheckedOutOrder().isModuleDualPrice()) {
                            DualPriceNumpad prompt = DualPriceNumpad.getPrice(a.getPrice(), a.getPriceCash() != null ? a.getPriceCash() : a.getPrice(), a.getPriceCredit() != null ? a.getPriceCredit() : a.getPrice());
                            if (prompt.isSubmitted()) {
                                item.setPrice(prompt.getPrice());
                                item.setPriceCash(prompt.getPrice(false));
                                item.setPriceCredit(prompt.getPrice(true));
                                added = addSelection(findAndUpdateSelection(a, item));
                            }
                        } else {
                            Long price = Numpad.getAmount(Selnoto.getResourceBundle().getString("ENTER_PRICE"), a.getPrice());
                            if (price != null) {
                                item.setPrice(price);
                                item.setPriceCash(price);
                                item.setPriceCredit(null);
                                added = addSelection(findAndUpdateSelection(a, item));
                            }
                        }
                    }
                } else if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                    added = true;
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
        
        return added;
    }

    /**
     * Surcharging counts as on when either the flat-fee or the percentage parameter is non-empty;
     * their values are not checked here.
     */
    public static boolean isSurchargeEnabled() {
        String param1 = Manager.getStore().getParam("CC_SURCHARGE_FLAT_FEE");
        String param2 = Manager.getStore().getParam("CC_SURCHARGE_PERCENTAGE");
        return (param1 != null && !param1.isEmpty()) || (param2 != null && !param2.isEmpty());
    }
    
    /**
     * Always returns the root selection s, which already contains the edited nested selection, so
     * the whole tree is posted again.
     */
    private static Selection findAndUpdateSelection(Selection s, Selection a) {
        Utilities.getSelection(s, a.getRemoteId());
        return s;
    }
    
    /**
     * Depth-first search of the selection tree for the given remote id; returns the first match,
     * or null when no node matches. A node with a null remote id never matches.
     */
    private static Selection getSelection(Selection s, String remoteId) {
        if (s.getRemoteId() == null || !s.getRemoteId().equals(remoteId)) {
            Selection found = null;
            if (s.getSelections() != null) {
                for(Selection child : s.getSelections()) {
                    found = getSelection(child, remoteId);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return found;
        } else {
            return s;
        }
    }
    
    /**
     * Accepts dot-separated local-part segments of letters, digits and _+&*-, one or more dotted
     * domain labels, and a final label of 2 to 7 letters; null or empty input is rejected before
     * the regex runs.
     */
    public static boolean isEmail(String email) {
        return email != null && !email.isEmpty() && new RE("^[a-zA-Z0-9_+&*-]+(?:\\." +
                    "[a-zA-Z0-9_+&*-]+)*@" +
                    "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
                    "A-Z]{2,7}$").match(email);
    }

    /**
     * Returns null instead of throwing for null, empty or non-numeric input and for values outside
     * the long range.
     */
    public static Long parseLong(String s) {
        Long l = null;
        try {
            l = Long.parseLong(s);
        } catch(Exception e) {
        }
        return l;
    }
    
    public static String getDeliveryChargeLabel() {
        String label = Selnoto.getResourceBundle().getString("DELIVERY_CHARGE");
        String param = Manager.getStore().getParam("DELIVERY_CHARGE_LABEL");

        // The store's DELIVERY_CHARGE_LABEL parameter overrides the localized default when it is
        // non-empty.
        return param != null && !param.isEmpty() ? 
                param : label;
    }

    public static int getMargin() {
        // TS_MARGIN is in points and defaults to half the configured font size, using integer
        // division, before conversion to pixels.
        return ptToPixel(Configuration.getIntegerParam("TS_MARGIN", Configuration.getFontSize()/2));
    }

    /**
     * Walks the print jobs returned by a payment or order request and asks the user about copies,
     * email receipts, printer choice and directions before posting each job back to the server.
     * Kiosk terminals skip all of this. One printer choice is shared by every job in the response.
     * Cancelling that choice sets isShowPrinter to false, which stays false for the rest of the
     * loop, so later jobs are skipped as well.
     */
    public static void handlePrint(ResponseEventMessage response, String orderRemoteId, boolean reprint) {
        if (response != null && response.getMappables() != null && !Manager.getTerminal().isKiosk()) {
            boolean isShowPrinter = true;
            Printer selectedPrinter = null;
            for(Mappable m : response.getMappables()) {
                if (m instanceof PaymentPrint) {
                    PaymentPrint print = (PaymentPrint)m;
                    // A reprint never produces a merchant copy.
                    if (reprint) {
                        print.setMerchantCopy(false);
                    }
                    if (print.getPromptYesNo() != null) {
                        // When both copies would print, the user picks each copy separately;
                        // otherwise a single yes/no decides, and "no" suppresses both copies.
                        if(print.isMerchantCopy() && print.isCustomerCopy()) {
                            Log.p("****** Showing PrintReceipt ******");
                            PrintReceipt pr = PrintReceipt.show();
                            Log.p("****** PrintReceipt Closed ******");
                            print.setMerchantCopy(pr.isPrintMerchantCopy());
                            print.setCustomerCopy(pr.isPrintCustomerCopy());
                        } else if (!Options.yesNo(Selnoto.getResourceBundle().getString("PAYMENT"), print.getPromptYesNo())) {
                            print.setMerchantCopy(false);
                            print.setCustomerCopy(false);
                        }
                    }
                    String email = null;
                    // Email receipts are offered only for the order currently checked out, when
                    // EMAIL_CUSTOMER_RECEIPT is true, a customer copy is wanted and this is not a
                    // reprint. The print answer then applies to both copies.
                    if (FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getRemoteId().equals(orderRemoteId)) {
                        if (Boolean.parseBoolean(Manager.getStore().getParam("EMAIL_CUSTOMER_RECEIPT")) && print.isCustomerCopy() && !reprint) {
                            PromptEmailPrint epr = PromptEmailPrint.show();
                            print.setMerchantCopy(epr.isPrint());
                            print.setCustomerCopy(epr.isPrint());
                            if (epr.isEmail()) {
                                Customer customer = FormManager.getCheckedOutOrder().getCustomer();
                                if (customer != null) {
                                    if (customer.getEmailAddress() == null || customer.getEmailAddress().isEmpty()) {
                                        email = getText(Selnoto.getResourceBundle().getString("EMAIL_ADDRESS"), false);
                                        // The prompt repeats until the user enters a valid address
                                        // or cancels, which leaves email null.
                                        while(email != null && !isEmail(email)) {
                                            email = getText(Selnoto.getResourceBundle().getString("EMAIL_ADDRESS"), false);
                                        }
                                        if (email != null) {
                                            customer.setEmailAddress(email);
                                            AsyncModal.showProcessing();
                                            try {
                                                Mappable m1 = FormManager.WSSERVICE.putRequest("/ui/customer", customer).getMappable();
                                                if (!(m1 instanceof Customer)) {
                                                    // A Status carrying a Customer shows its message and
                                                    // keeps the address; any other non-Customer reply
                                                    // clears it so no receipt is queued.
                                                    if (m1 instanceof Status && ((Status) m1).getStatus() instanceof Customer) {
                                                        new Notification(Selnoto.getResourceBundle().getString("CUSTOMER"), ((Status) m1).getMessage()).show();
                                                    } else {
                                                        email = null;
                                                    }
                                                }
                                            } catch(Exception e) {
                                                email = null;
                                                Log.e(e);
                                            } finally {
                                                AsyncModal.disposeProcessing();
                                            }
                                        }
                                    } else {
                                        email = customer.getEmailAddress();
                                    }
                                } else {
                                    email = getText(Selnoto.getResourceBundle().getString("EMAIL_ADDRESS"), false);
                                    while(email != null && !isEmail(email)) {
                                        email = getText(Selnoto.getResourceBundle().getString("EMAIL_ADDRESS"), false);
                                    }
                                    if (email != null) {
                                        // With no customer on the order, a new customer named
                                        // after the email address is created and then attached to
                                        // the order; if saving or attaching fails, the email is
                                        // cleared.
                                        customer = new Customer();
                                        customer.setFirstName("");
                                        customer.setLastName("");
                                        customer.setName(email);
                                        customer.setEmailAddress(email);
                                        AsyncModal.showProcessing();
                                        try {
                                            Mappable m1 = FormManager.WSSERVICE.putRequest("/ui/customer", customer).getMappable();
                                            if (m1 instanceof Customer) {
                                                Customer c = (Customer) m1;
                                                UpdateOrder updateOrder = new UpdateOrder();
                                                updateOrder.setCustomer(c);
                                                if (!FormManager.updateOrder(updateOrder)) {
                                                    email = null;
                                                }
                                            } else if (m1 instanceof Status) {
                                                Status s = (Status) m1;
                                                if (s.getStatus() instanceof Customer) {
                                                    Customer c = (Customer) s.getStatus();
                                                    UpdateOrder updateOrder = new UpdateOrder();
                                                    updateOrder.setCustomer(c);
                                                    if (!FormManager.updateOrder(updateOrder)) {
                                                        email = null;
                                                    }
                                                } else {
                                                    email = null;
                                                }
                                            } else {
                                                email = null;
                                            }
                                        } catch(Exception e) {
                                            email = null;
                                            Log.e(e);
                                        } finally {
                                            AsyncModal.disposeProcessing();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (email != null && !email.isEmpty() && Manager.getEmailManager() != null) {
                        Manager.getEmailManager().addOrderReceipt(email, orderRemoteId);
                    }
                    // A job is posted when either copy is wanted or a drawer open may be needed;
                    // the printer prompt applies only when a copy will actually print.
                    if (print.isMerchantCopy() || print.isCustomerCopy() || print.isOpenDrawerIfNeeded()) {
                        if ((print.isMerchantCopy() || print.isCustomerCopy())) {
                            if (print.getPromptForPrinter() != null && !print.getPromptForPrinter().isEmpty()) {
                                if (selectedPrinter == null) {
                                    selectedPrinter = (Printer) Dropdown.pickOne(Selnoto.getResourceBundle().getString("PRINTER"), print.getPromptForPrinter());
                                }
                                if (selectedPrinter != null) {
                                    print.setPrinterConnType(selectedPrinter.getConnType());
                                    print.setPrinterUrl(selectedPrinter.getConnURL());
                                } else {
                                    isShowPrinter = false;
                                }
                            }
                        }
                        if (isShowPrinter) {
                            Log.p("SHOWING PRINT PAYMENT PROCESSING MODAL");
                            AsyncModal.showProcessing();
                            try {
                                FormManager.WSSERVICE.postRequest("/ui/order/" + orderRemoteId + "/printPayment", print);
                            } catch(Exception e) {
                                Log.e(e);
                            } finally {
                                Log.p("DISPOSING PRINT PAYMENT PROCESSING MODAL");
                                AsyncModal.disposeProcessing();
                            }
                        }
                    }
                } else if (m instanceof OrderPrint) {
                    OrderPrint print = (OrderPrint)m;
                    if (print.getPromptForPrinter() != null && !print.getPromptForPrinter().isEmpty()) {
                        if (selectedPrinter == null) {
                            selectedPrinter = (Printer) Dropdown.pickOne(Selnoto.getResourceBundle().getString("PRINTER"), print.getPromptForPrinter());
                        }
                        if (selectedPrinter != null) {
                            print.setPrinterConnType(selectedPrinter.getConnType());
                            print.setPrinterUrl(selectedPrinter.getConnURL());
                        } else {
                            isShowPrinter = false;
                        }
                    }
                    // When PROMPT_FOR_DIRECTIONS_ON_RECEIPT is on, the user chooses whether to
                    // print directions; dismissing the dialog (null) cancels this order print.
                    if (isShowPrinter && print.isDirections() && Boolean.parseBoolean(Manager.getStore().getParam("PROMPT_FOR_DIRECTIONS_ON_RECEIPT"))) {
                        Boolean printDirections = Options.yesNoNull(Selnoto.getResourceBundle().getString("PRINT"), Selnoto.getResourceBundle().getString("PRINT_DIRECTIONS_CONFIRM"));
                        if(printDirections != null) {
                            print.setDirections(printDirections);
                        } else {
                            isShowPrinter = false;
                        }
                    }
                    if (isShowPrinter) {
                        AsyncModal.showProcessing();
                        try {
                            FormManager.WSSERVICE.postRequest("/ui/order/" + orderRemoteId + "/print", print);
                        } catch(Exception e) {
                            Log.e(e);
                        } finally {
                            AsyncModal.disposeProcessing();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a notification for each Status with a non-empty message. The first item in the list is
     * shown only when it reports success, so a failure status in first position stays silent.
     * isFirst turns false after the first item of any type, not only after the first Status.
     */
    public static void handleStatus(ResponseEventMessage response) {
        if (response != null && response.getMappables() != null) {
            boolean isFirst = true;
            for(Mappable m : response.getMappables()) {
                if (m instanceof Status) {
                    Status s = (Status)m;
                    if (s.getMessage() != null && !s.getMessage().isEmpty() && (!isFirst || s.isSuccess())) {
                        new Notification(Selnoto.getResourceBundle().getString(s.isSuccess() ? "MESSAGE" : "ERROR"), 
                                s.getMessage()).show();
                    }
                }
                isFirst = false;
            }
        }
    }
    
    public static String getText(String title, String text, Integer minLength, Integer maxLength, boolean canCancel, boolean numeric) {
        return getText(title, text, minLength, maxLength, canCancel, numeric, null);
    }
    
    /**
     * Mobile mode uses EnterText and ignores the validator; other modes use the on-screen
     * Keyboard. Both return null when the user cancels.
     */
    public static String getText(String title, String text, Integer minLength, Integer maxLength, boolean canCancel, boolean numeric, Keyboard.Validator validator) {
        return FormManager.getMode() == FormManager.MOBILE ? 
                EnterText.show(title, text, minLength, maxLength, canCancel, numeric) :
                    Keyboard.show(title, text, minLength, maxLength, canCancel, numeric, validator);
    }

    
    public static String getText(String title, String text, boolean canCancel) {
        return getText(title, text, null, null, canCancel, false);
    }
    
    public static String getText(String title, boolean canCancel) {
        return getText(title, null, canCancel);
    }
    
    /**
     * On mobile the multiline flag is passed in EnterText's minimum-length position as 1 or 0.
     */
    public static String getComment(String title, String watermark, boolean multiline, Integer maxLength) {
        return FormManager.getMode() == FormManager.MOBILE ? 
                EnterText.show(title, watermark, multiline ? 1 : 0, maxLength, true, false) :
                    Keyboard.comment(title, watermark, multiline, maxLength, true);
    }

    /**
     * month is a zero-based Calendar month; the rest of the current date is kept, and the
     * abbreviated month name is formatted in the default locale.
     */
    public static String getMonthStr(int month) {
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.MONTH, month);
        
        return new SimpleDateFormat("MMM").format(instance.getTime());
    }

    /**
     * Expects zero-based Calendar month constants; February has 29 days when the year is divisible
     * by 4, except in years divisible by 100 but not by 400. Any value outside the listed months
     * falls through to 30.
     */
    public static int getDaysInMonth(int month, int year) {
        switch (month) {
        case Calendar.JANUARY:
        case Calendar.MARCH:
        case Calendar.MAY:
        case Calendar.JULY:
        case Calendar.AUGUST:
        case Calendar.OCTOBER:
        case Calendar.DECEMBER:
            return 31;

        case Calendar.FEBRUARY:
            return (year % 4 == 0 && !(year % 100 == 0 && year % 400 != 0)) ? 29 : 28;

        case Calendar.APRIL:
        case Calendar.JUNE:
        case Calendar.SEPTEMBER:
        case Calendar.NOVEMBER:
        default:
            return 30;
        }
    }
    
    /**
     * Adds the lengths of all earlier months in the same year to the day of the month; month index
     * 2, day 5 in a non-leap year gives 31 + 28 + 5 = 64.
     */
    public static int getDayOfYear(Calendar c)
    {
        int dayOfYear = 0;
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        for (int i = 0; i < month; i++) {
            dayOfYear += getDaysInMonth(i, year);
        }

        dayOfYear += c.get(Calendar.DAY_OF_MONTH);

        return dayOfYear;
    }
    
    /**
     * Reads the denomination table for a currency from a classpath JSON resource named cashIn plus
     * the code, falling back to the default table when that resource is missing. Returns null and
     * logs if reading or parsing fails.
     */
    public static CurrencyDenominations getCurrencyDenominations(String currencyCode) {
        try {
            MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
            
            InputStream fis = Display.getInstance().getResourceAsStream(Utilities.class, fileSystemStorage.getFileSystemSeparator() + "cashIn" + currencyCode + ".json");
            if (fis == null) {
                fis = Display.getInstance().getResourceAsStream(Utilities.class, fileSystemStorage.getFileSystemSeparator() + "cashInDefault.json");
            }
            return mappingFactoryAdapter.create(CurrencyDenominations.class, jsonParser.parseJSON(new InputStreamReader(fis)));
        }
        catch(Exception e) {
            Log.e(e);
            return null;
        }
    }

    /**
     * Subtracts the preferred height of the title area (the title component's parent) of the
     * managed form, or of the current form when there is none. The full height is returned only on
     * the simulator when fullOnSimulator is true.
     */
    public static int getDisplayHeight(boolean fullOnSimulator) {
        int h = Display.getInstance().getDisplayHeight();
        return !(Display.getInstance().isSimulator() && fullOnSimulator) ? h - (FormManager.getForm() != null ? FormManager.getForm() : Display.getInstance().getCurrent()).getTitleComponent().getParent().getPreferredH() : h;
    }

    public static int getMinSide() {
        return Math.min(Display.getInstance().getDisplayWidth(), Utilities.getDisplayHeight(false));
    }

    /**
     * Builds a one-unit selection in the current course and seat. A scanned barcode can override
     * it: the formatter may carry a weight and a price, and each is copied only when present.
     * Returns null for a null item.
     */
    public static Selection getSearchItemSelection(SearchItem item) {
        Selection selection = null;
        if (item != null) {
            selection = new Selection();
            selection.setItem(item.getId());
            selection.setMenu(item.getMenuId());
            selection.setQuantity(1);
            selection.setCourse(FormManager.getCourse());
            selection.setSeat(FormManager.getSeat());
            if (item.getBarCode() != null && !item.getBarCode().isEmpty()) {
                BarCodeFormatter formatter = Configuration.getBarCodeFormatter(item.getBarCode());
                if (formatter.getWeight() != null) {
                    selection.setWeight((int)formatter.getWeight().longValue());
                }
                if (formatter.getPrice() != null) {
                    selection.setPrice(formatter.getPrice());
                }
            }
        }
        return selection;
    }

    /**
     * Splits a two-digit code into tens and units and shifts each digit by the offset, modulo 10;
     * code 47 with offset 36 gives (4+36)%10 = 0 and (7+36)%10 = 3, so "03".
     */
    private static String getResetCodePart(int code, int divisor) {
        int div = (int)Math.floor((double)code / 10.0);
        int rem = code % 10;
        return Integer.toString((div + divisor) % 10) + Integer.toString((rem + divisor) % 10);
    }

    /**
     * Builds a four-digit code from clock fields, store id and terminal id (-1 before the UI
     * starts), so the same inputs always give the same code. Example with day of year 64, 12-hour
     * hour 3, 24-hour hour 15, terminal 2, day of week 5, day of month 5, store 9: lastHash =
     * floor((64 + (3+5+2)*67) / (5+15)) = floor(734/20) = 36. The first part is (5*9+15)%100 = 60,
     * shifted to "26"; the second is 3*2%100 = 6, i.e. "06", shifted to "62"; the result is
     * "2662".
     */
    public static String generateResetCode(Calendar c) {
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int smallHour = c.get(Calendar.HOUR);
        int dayOfYear = getDayOfYear(c);
        int terminalId = FormManager.isUIStarted() ? (int)Manager.getTerminal().getId() : -1;
        int storeId = (int)Manager.getStore().getId();
        int lastHash = (int)Math.floor((double)(dayOfYear + (smallHour + 5 + terminalId) * 67) / (double)(dayOfWeek + hour));
        return Utilities.getResetCodePart((dayOfMonth * storeId + hour) % 100, lastHash) + 
            Utilities.getResetCodePart(smallHour * terminalId % 100, lastHash);
    }
    
    /**
     * Converts between the base price and the dual price: forward multiplies by 1 +
     * DP_RATE_DEFAULT/10000, backward divides by it. The result is then rounded to a multiple of
     * DP_ROUND_UNIT, up, down or to the nearest unit (the default). A rate of 0 returns the price
     * unchanged.
     */
    public static long calcDualPrice(long price, boolean forward) {
        Store store = Manager.getStore();

        String round = Configuration.getParam(store, "DP_ROUND");
        int rate = Configuration.getIntegerParam(store, "DP_RATE_DEFAULT", 0);
        int roundUnit = Configuration.getIntegerParam(store, "DP_ROUND_UNIT", 1);

        if (rate != 0) {
            double newPrice;

            double r = (double)rate/10000d + 1;
            if (!forward) {
                // Reversing uses the reciprocal; the zero check only matters when the rate is
                // -10000, which makes r zero.
                r = r != 0 ? 1/r : 0;
            }

            newPrice = price * r;

            // The leftover above the last whole unit is turned into a fraction of one unit, so
            // rounding it gives 0 or 1 extra unit. Example: rate 400, unit 25, price 1000 gives
            // 1040; the leftover 15 is 0.6 of a unit, so "near" and "up" give 1025 + 25 = 1050,
            // while "down" gives 1025.
            double remainder = newPrice % roundUnit;
            remainder /= roundUnit;

            long roundedPrice = 0;
            switch (round == null ? "" : round) {
                case "up":
                    roundedPrice = (long)Math.ceil(remainder);
                    break;

                case "down":
                    roundedPrice = (long)Math.floor(remainder);
                    break;

                case "near":
                default:
                    roundedPrice = Math.round(remainder);
                    break;
            }

            // Drops the leftover so that adding roundedPrice whole units lands on a multiple of
            // the unit; reversing 1050 gives about 1009.62, the leftover 9.62 is 0.38 of a unit,
            // and "near" returns 1000.
            newPrice -= (newPrice % roundUnit);

            price = (long)newPrice + roundedPrice * roundUnit;
        }

        return price;
    }
}
