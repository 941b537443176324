/*
 * Builds one horizontal row of tiles for the selections of the checked-out order held by
 * FormManager, stopping once the next tile would overflow the width given to the constructor. Each
 * tile shows the selection's name and quantity over an item icon fetched from the web service.
 * Tapping a tile or its edit button opens the selection screen, and its remove button sends a
 * DELETE for that selection and stores the order that comes back. When not every selection fits,
 * one or two of the last fitted tiles may be dropped to make room for a trailing button that
 * counts the hidden selections and opens the review screen. refresh clears and rebuilds everything
 * from the current order, so it can be run again whenever that order changes.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.layouts.Layout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class RecentItemButtons extends Container {
    private final int margin = Utilities.getMargin();
    /**
     * Fixed preferred height of the row, and also the minimum width of every tile.
     */
    private final int height;
    /**
     * Horizontal budget that the fitting loop and the overflow button are measured against.
     */
    private final int width;

    public RecentItemButtons(int height, int width) {
        super(BoxLayout.x());
        this.height = height;
        this.width = width;
        refresh();
    }

    public void refresh() {

        // Clears the previous tiles so that a repeated refresh replaces the row instead of
        // appending a second one.
        removeAll();

        Order order = FormManager.getCheckedOutOrder();
        // Copies the list, so the filtering below never alters the order's own selections.
        ArrayList<Selection> selections = new ArrayList(order.getSelections());

        // Emptiness is checked before null items are filtered out. If every selection lacks an
        // item, the list ends up empty, nothing fits or is needed, and the all-fit branch adds
        // nothing.
        if (!selections.isEmpty()) {
            float fontSize = Configuration.getKioskYourOrderButtonsFontSize();
            Font largerFont = Utilities.font(fontSize, "MainBold");
            Font smallFont = Utilities.font(fontSize * 0.8f, "MainBold");
            ArrayList<Container> buttons = new ArrayList<>();
            ArrayList<Selection> selectionsToBeRemoved = new ArrayList<>();
            // Collects the selections without an item first and removes them in a second pass,
            // because removing during a for-each over the same ArrayList would throw
            // ConcurrentModificationException.
            for(Selection selection : selections) {
                if (selection.getItem() == null) {
                    selectionsToBeRemoved.add(selection);
                }
            }
            for(Selection selection : selectionsToBeRemoved) {
                selections.remove(selection);
            }
            // Running width of the accepted tiles, with each tile counted along with a two-margin
            // gap.
            int currentWidth = 0;
            for (int i = 0; i < selections.size(); i++) {
                final Selection selection = selections.get(i);

                Image image = null;
                try {
                    // One blocking request per tile. Any failure is logged and the tile falls back
                    // to a plain white background.
                    Mappable request = FormManager.WSSERVICE.getRequest("/ui/item/"+selection.getItem()+"/force").getMappable();
                    if (request instanceof Item) {
                        Item item = (Item) request;
                        if (item.getIconUrl() != null) {
                            image = Utilities.getImage(item.getIconUrl());
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }

                final Container actions = new Container(BoxLayout.xCenter());
                final Container wrapper = new Container(new LayeredLayout());
                SpanLabel label = new SpanLabel();
                Button button = new PlainButton();
                Container container = new Container(new LayeredLayout()) {
                    @Override
                    protected Dimension calcPreferredSize() {
                        Dimension dim = super.calcPreferredSize();

                        // Keeps a tile at least as wide as the row is tall, so short names still
                        // get a square-ish tile.
                        if (dim.getWidth() < height) {
                            // All of the buttons have a minimum width.
                            dim.setWidth(height);
                        }

                        return dim;
                    }
                };

                // The quantity is appended only above one; for example, "Tea" with quantity 2
                // becomes "Tea x 2".
                String name = selection.getQuantity() > 1 ? selection.getName() + " x " + selection.getQuantity() : selection.getName();
                label.setText(name);
                label.getTextAllStyles().setFgColor(0x0C0D34);
                label.getTextAllStyles().setFont(largerFont);
                label.getTextAllStyles().setAlignment(CENTER);
                label.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                label.getAllStyles().setPadding(margin, margin, margin, margin);

                // Rounds only the bottom corners, so the label strip sits flush with the bottom of
                // the rounded tile.
                label.getAllStyles().setBorder(RoundRectBorder.create().bottomOnlyMode(true).cornerRadius(Utilities.getCornerRadius()));
                button.addActionListener((e) -> {
                    editSelection(selection);
                });

                container.getAllStyles().setBgTransparency(255);
                container.getAllStyles().setPadding(largerFont.getHeight(), 0, 0, 0);
                container.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
                // The layered wrapper stacks the tile and the centered row of action buttons in
                // the same area.
                wrapper.addAll(container, FlowLayout.encloseCenter(actions));

                if (image != null) {
                    container.getAllStyles().setBgImage(image);
                    container.getAllStyles().setBackgroundType(Style.BACKGROUND_IMAGE_SCALED_FILL);
                    label.getAllStyles().setBgColor(0xFFFFFF);
                    // An alpha of 200 out of 255 makes the name strip a translucent white band
                    // over the icon.
                    label.getAllStyles().setBgTransparency(200);
                    container.add(BoxLayout.encloseYBottom(label));
                } else {
                    container.getAllStyles().setBgColor(0xFFFFFF);
                    container.getPressedStyle().setBgColor(Utilities.manipulateColor(0xFFFFFF, 0.7f));
                    button.getPressedStyle().setBgColor(Utilities.manipulateColor(0xFFFFFF, 0.7f));
                    container.add(BoxLayout.encloseYBottom(label));
                }

                // Makes the whole tile act as the hidden button, so a press anywhere on it
                // triggers editSelection and shows the pressed style.
                container.setLeadComponent(button);

                SelnotoButton editButton = new SelnotoButton.Builder().setBgColor(0x275278).setFontColor(0xFFFFFF).setIcon("edit").setFont(smallFont).setMargin(0, 0, margin, margin*2).addActionListener((e) -> {
                    editSelection(selection);
                }).build();

                SelnotoButton removeButton = new SelnotoButton.Builder().setBgColor(0x50B9DE).setFontColor(0xFFFFFF).setIcon("cancel").setFont(smallFont).setMargin(0, 0, margin*2, margin).addActionListener((e) -> {
                    // Removal is keyed by the selection's remote id, not by its position in the
                    // list.
                    removeSelection(selection.getRemoteId());
                }).build();

                // Only tiles after the first get a left gap, which matches the two-margin gap
                // added to currentWidth.
                if (i > 0) {
                    wrapper.getAllStyles().setMarginLeft(margin * 2);
                }

                // Pushes the tile down by half the action buttons' height, relative to the action
                // row layered over it.
                container.getAllStyles().setMarginTop(removeButton.getPreferredH()/2);

                actions.addAll(removeButton, editButton);

                // Stops at the first tile that overflows, so later and possibly narrower tiles are
                // never tried. The check leaves out this tile's own gap.
                if (wrapper.getPreferredW() + currentWidth > width) {
                    Log.p("DONE");

                    break;
                }

                buttons.add(wrapper);

                currentWidth += margin * 2 + wrapper.getPreferredW();
            }

            // When every selection fits, the tiles are added as they are and no overflow button is
            // built.
            if (buttons.size() == selections.size()) {
                for(Component c : buttons) {
                    add(c);
                }

                return;
            }

            final MoreButton button = new MoreButton(new LayeredLayout());
            final SpanLabel label = new SpanLabel();

            RoundRectBorder moreButtonBorder = RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()).stroke(margin / 4, false).strokeColor(0x0C0D34);
            Button moreButton = new PlainButton();
            Font moreFont = Utilities.font(fontSize, "MainRegular");
            // The button is sized for a count of 999, the widest word plus one font height. Its
            // minimum width therefore stays the same whatever the real count is.
            String longestStr = getMoreSelectionsStr(999);

            int longestWordLength = getLongestWordLength(longestStr, moreFont);
            final int moreButtonWidth = longestWordLength + moreFont.getHeight();

            final Container moreButtonIn = new Container(new BorderLayout());
            moreButtonBorder.setThickness(3);

            moreButton.addActionListener((e) -> {
                FormManager.show(new ReviewScreen(false));
            });

            moreButtonIn.getAllStyles().setBgTransparency(255);
            moreButtonIn.getAllStyles().setPadding(moreFont.getHeight() / 2, moreFont.getHeight() / 2, 0, 0);
            moreButtonIn.getAllStyles().setBorder(moreButtonBorder);
            button.add(moreButtonIn);
            moreButtonIn.getAllStyles().setBgColor(0x86869A);
            moreButtonIn.getPressedStyle().setBgColor(Utilities.manipulateColor(0xFFFFFF, 0.7f));
            moreButton.getPressedStyle().setBgColor(Utilities.manipulateColor(0xFFFFFF, 0.7f));

            label.getTextAllStyles().setFgColor(0xFFFFFF);
            label.getTextAllStyles().setFont(moreFont);
            label.getTextAllStyles().setAlignment(CENTER);
            label.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

            moreButtonIn.add(BorderLayout.CENTER, label);
            moreButtonIn.setLeadComponent(moreButton);
            button.getAllStyles().setMargin(smallFont.getHeight() * 1.2f, 0, margin * 2, 0);

            currentWidth = 0;

            // Adds every fitted tile except the last two and rebuilds currentWidth from them. The
            // last two are then kept or dropped depending on room for the overflow button.
            for(int i = 0; i < buttons.size() - 2; i++) {
                Component c = buttons.get(i);

                add(c);

                currentWidth += margin * 2 + c.getPreferredW();
            }


            // lastButton is the second-to-last fitted tile and secondToLastButton is the final
            // one. The three branches keep zero, one or two of them. For example, with 7
            // selections and 4 fitted tiles, the first branch shows 2 tiles and "and 5 more
            // selections".
            if (buttons.size() > 1) {
                Component lastButton = buttons.get(buttons.size() - 2);
                Component secondToLastButton = buttons.get(buttons.size() - 1);

                if (lastButton.getPreferredW() + currentWidth + margin * 2 + moreButtonWidth > width) {
                    label.setText(getMoreSelectionsStr(selections.size() - buttons.size() + 2));
                    // Stretches the overflow button over the rest of the row: width, minus this
                    // row's current preferred width, minus one gap.
                    button.setW(width - getPreferredW() - margin * 2);
                    add(button);
                } else if (currentWidth + lastButton.getPreferredW() + margin * 2 + secondToLastButton.getPreferredW() + margin * 2 + moreButtonWidth > width) {
                    label.setText(getMoreSelectionsStr(selections.size() - buttons.size() + 1));
                    add(lastButton);
                    button.setW(width - getPreferredW() - margin * 2);
                    add(button);
                } else {
                    label.setText(getMoreSelectionsStr(selections.size() - buttons.size()));
                    addAll(lastButton, secondToLastButton);
                    button.setW(width - getPreferredW() - margin * 2);
                    add(button);
                }
            } else if (buttons.size() == 1) {
                Component lastComponent = buttons.get(0);

                if (currentWidth + lastComponent.getPreferredW() + margin * 2 + moreButtonWidth > width) {
                    // Only the overflow button is shown, and its count covers every selection.
                    label.setText(getMoreSelectionsStr(selections.size() - buttons.size() + 1));
                    add(button);
                } else {
                    label.setText(getMoreSelectionsStr(selections.size() - buttons.size()));
                    addAll(lastComponent, button);
                }
            }
        }
    }

    private String getMoreSelectionsStr(int remaining) {
        // A count of 1 uses the singular form. Every other count, including 0, uses the plural.
        return remaining == 1 ? "and 1 more selection" : "and " + remaining + " more selections";
    }

    /**
     * Fetches the item again, as the tile rendering does. The screen opens only if the response is
     * an Item; failures are logged and nothing opens.
     */
    private void editSelection(Selection selection) {
        try {
            Mappable request = FormManager.WSSERVICE.getRequest("/ui/item/"+selection.getItem()+"/force").getMappable();
            if (request instanceof Item) {
                Item item = (Item) request;
                FormManager.show(new SelectionScreen(selection, item, true));
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Sends a DELETE to the checked-out order's resource and waits for the reply. The stored order
     * is replaced only when the reply is a SelectionMenu carrying an order. On an exception, the
     * failure is logged and the stored order is left as it was.
     */
    private void removeSelection(String Uuid) {
        String resource = "/internal/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId();
        final UIRequestEventMessage message = new UIRequestEventMessage("DELETE", resource);
        message.setMappable(getPayload(Uuid));
        try {
            Mappable response = FormManager.WSSERVICE.sendMessageAndWait(message, true).getMappable();
            if (response instanceof SelectionMenu) {
                SelectionMenu menu = (SelectionMenu) response;
                if (menu.getOrder() != null) {
                    FormManager.setOrder(menu.getOrder());
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Builds a body of the form {"selections": [id]} holding just the one remote id.
     */
    private Mappable getPayload(String Uuid) {
        HashMap map = new HashMap();
        MappableMap payload = new MappableMap(map);
        ArrayList list = new ArrayList();
        list.add(Uuid);
        map.put("selections", list);
        return payload;
    }

    @Override
    protected Dimension calcPreferredSize() {
        // The row always reports the height from the constructor, whatever its content measures.
        Dimension size = super.calcPreferredSize();
        size.setHeight(height);

        return size;
    }

    /**
     * The width override stays null until setW is called. In the single-tile branches it is never
     * set, so there the button keeps its natural width.
     */
    private class MoreButton extends Container {
        private Integer width;
        public MoreButton(Layout layout) {
            super(layout);
        }

        private void setW(int w) {
            width = w;
        }

        @Override
        protected Dimension calcPreferredSize() {
            Dimension size = super.calcPreferredSize();

            if (width != null) {
                size.setWidth(width);
            }

            return size;
        }
    }

    /**
     * Returns the pixel width of the widest space-separated word in the given font, or 0 when no
     * word is found. This sizes the overflow button so that no single word of its label is wider
     * than the button.
     */
    private int getLongestWordLength(String str, Font font) {
        int longestWordLength = 0;

        for(String word : StringUtils.split(str, " ")) {
            int wordLength = font.stringWidth(word);

            if (wordLength > longestWordLength) {
                longestWordLength = wordLength;
            }
        }

        return longestWordLength;
    }
}
