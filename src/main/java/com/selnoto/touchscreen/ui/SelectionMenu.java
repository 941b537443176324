/*
 * Describes a selection screen and converts it to and from a Map through MappingFactory. It holds
 * the main buttons, modifier entries, seat and course view flags, an optional message, an order
 * and an item. main and modifiers start as empty lists, and write calls isEmpty on them directly,
 * so it expects them to be non-null. seat and course have accessors, but neither read nor write
 * touches them, so they do not survive a round trip through a Map.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Map;

public class SelectionMenu extends MappableAdapter {

    /**
     * These start as empty lists and read replaces them only when the matching key is present.
     */
    protected ArrayList<Button> main = new ArrayList<Button>();
    protected ArrayList<Mappable> modifiers = new ArrayList<Mappable>();
    protected boolean seatView = false;
    /**
     * Null means no seat is set; this field and course are never part of the mapped form.
     */
    protected Integer seat = null;
    protected boolean courseView = false;
    protected Integer course = null;
    protected Order order;
    protected Item item;
    protected String message;

    @Override
    public void read(MappingFactory factory, Map data) throws Exception {
        super.read(factory, data);
        // Both view flags are set on every read; the message changes only when its key is present,
        // so an absent key keeps the earlier message.
        setSeatView(factory.getBoolean(data, "seatView"));
        setCourseView(factory.getBoolean(data, "courseView"));
        if (data.get("message") != null) {
            setMessage(factory.getString(data, "message"));
        }
        if (data.get("main") != null) {
            ArrayList<Button> stream = new ArrayList<Button>();
            // Each element is cast to Map and built as a Button; a non-map element throws
            // ClassCastException.
            for (Object button : (ArrayList) data.get("main")) {
                stream.add(factory.create(Button.class, (Map) button));
            }
            setMain(stream);
        }
        if (data.get("modifiers") != null) {
            ArrayList<Mappable> stream = new ArrayList<Mappable>();
            for (Object button : (ArrayList) data.get("modifiers")) {
                // Entries are requested as the Mappable interface type, so the list holds whatever
                // Mappable the factory builds from each map.
                stream.add(factory.create(Mappable.class, (Map) button));
            }
            setModifiers(stream);
        }
        if (data.get("order") != null) {
            // order and item are replaced only when present; an absent key leaves the current
            // object in place.
            setOrder(factory.create(Order.class, (Map) data.get("order")));
        }
        if (data.get("item") != null) {
            setItem(factory.create(Item.class, (Map) data.get("item")));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean recurse) {
        Map out = super.write(factory, recurse);
        // An empty list leaves the key out, and read on a fresh object then keeps its default
        // empty list.
        if (!main.isEmpty()) {
            // Both lists are written through Mappable.write without the recurse flag, while
            // order and item below pass recurse on.
            out.put("main", Mappable.write(factory, getMain()));
        }
        if (!modifiers.isEmpty()) {
            out.put("modifiers", Mappable.write(factory, getModifiers()));
        }
        factory.put(out, "seatView", isSeatView());
        factory.put(out, "courseView", isCourseView());
        // The message is written on every call, even when null, unlike order and item, which are
        // skipped when null.
        factory.put(out, "message", getMessage());
        if (order != null) {
            // The nested objects write themselves with the recurse flag passed in here.
            out.put("order", order.write(factory, recurse));
        }
        if (item != null) {
            out.put("item", item.write(factory, recurse));
        }
        return out;
    }

    /**
     * @return the main
     */
    public ArrayList<Button> getMain() {
        return main;
    }

    /**
     * @param main the main to set
     */
    public void setMain(ArrayList<Button> main) {
        this.main = main;
    }

    /**
     * @return the modifiers
     */
    public ArrayList<Mappable> getModifiers() {
        return modifiers;
    }

    /**
     * @param modifiers the modifiers to set
     */
    public void setModifiers(ArrayList<Mappable> modifiers) {
        this.modifiers = modifiers;
    }

    /**
     * @return the seatView
     */
    public boolean isSeatView() {
        return seatView;
    }

    /**
     * @param seatView the seatView to set
     */
    public void setSeatView(boolean seatView) {
        this.seatView = seatView;
    }

    /**
     * @return the seat
     */
    public Integer getSeat() {
        return seat;
    }

    /**
     * @param seat the seat to set
     */
    public void setSeat(Integer seat) {
        this.seat = seat;
    }

    /**
     * @return the courseView
     */
    public boolean isCourseView() {
        return courseView;
    }

    /**
     * @param courseView the courseView to set
     */
    public void setCourseView(boolean courseView) {
        this.courseView = courseView;
    }

    /**
     * @return the course
     */
    public Integer getCourse() {
        return course;
    }

    /**
     * @param course the course to set
     */
    public void setCourse(Integer course) {
        this.course = course;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
