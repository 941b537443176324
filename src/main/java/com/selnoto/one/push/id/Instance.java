/*
 * Identifies an entity by an Instance.Type and an id string. An Instance is either parsed from a
 * "suffix_id" string or built by the static factories, one per type. Identity.toString renders it
 * back to the same "suffix_id" form. equals and hashCode both use id and type, so instances can
 * serve as map or set keys.
 */
package com.selnoto.one.push.id;

import java.util.StringTokenizer;

public class Instance extends Identity {
    /**
     * Used by the factories; the id is stored exactly as passed.
     */
    protected Instance(Type type, String id) {
        super(type, id);
    }
    
    /**
     * Splits on "_" and takes the first token as a case-insensitive type suffix and the second as
     * the id. "orderType_12" gives ORDER_TYPE and "12". An unknown prefix such as in "foo_5" gives
     * a null type and id "5". Because StringTokenizer skips leading delimiters, "_5" yields a
     * topic of "5", which leaves both fields null; an empty string also leaves both null.
     */
    public Instance(String topicAndId) {
        StringTokenizer tokens = new StringTokenizer(topicAndId, "_");
        if(tokens.hasMoreTokens()) {
            String topic = tokens.nextToken();
            type = Type.fromString(topic);
            if(type == null) {
                type = Type.fromString(topic);
            }
        }
        // Tokens after the second are ignored, so an id that itself contains "_" does not survive
        // a round trip: Setting("a_b") prints "setting_a_b" but parses back with id "a".
        if(tokens.hasMoreTokens()) {
            id = tokens.nextToken();
        }
    }
    
    /**
     * Every Integer factory calls id.toString(), so passing a null id throws NullPointerException.
     */
    public static Instance Store(Integer id) {
        return new Instance(Instance.Type.STORE, id.toString());
    }
    
    public static Instance Setting(Integer id) {
        return new Instance(Instance.Type.SETTING, id.toString());
    }
    
    /**
     * The String overload keeps the id as given, so Setting("5") equals Setting(5), since both
     * hold SETTING and "5".
     */
    public static Instance Setting(String id) {
        return new Instance(Instance.Type.SETTING, id);
    }
    
    public static Instance Url(Integer id) {
        return new Instance(Instance.Type.URL, id.toString());
    }
    
    public static Instance Area(Integer id) {
        return new Instance(Instance.Type.AREA, id.toString());
    }
    
    public static Instance OrderType(Integer id) {
        return new Instance(Instance.Type.ORDER_TYPE, id.toString());
    }
    
    public static Instance OrderArea(Integer id) {
        return new Instance(Instance.Type.ORDER_AREA, id.toString());
    }
    
    public static Instance Setup(String id) {
        return new Instance(Instance.Type.SETUP, id);
    }
    
    public static Instance SalesGroup(Integer id) {
        return new Instance(Instance.Type.SALES_GROUP, id.toString());
    }
    
    public static Instance Tax(Integer id) {
        return new Instance(Instance.Type.TAX, id.toString());
    }
    
    public static Instance Discount(Integer id) {
        return new Instance(Instance.Type.DISCOUNT, id.toString());
    }
    
    public static Instance Comp(Integer id) {
        return new Instance(Instance.Type.COMP, id.toString());
    }
    
    public static Instance PayType(Integer id) {
        return new Instance(Instance.Type.PAY_TYPE, id.toString());
    }
    
    public static Instance Donation(Integer id) {
        return new Instance(Instance.Type.DONATION, id.toString());
    }
    
    public static Instance Charity(Integer id) {
        return new Instance(Instance.Type.CHARITY, id.toString());
    }
    
    public static Instance Currency(Integer id) {
        return new Instance(Instance.Type.CURRENCY, id.toString());
    }
    
    public static Instance Order(Integer id) {
        return new Instance(Type.ORDER, id.toString());
    }
    
    public static Instance Selection(Integer id) {
        return new Instance(Type.SELECTION, id.toString());
    }
    
    public static Instance Payment(Integer id) {
        return new Instance(Type.PAYMENT, id.toString());
    }
    
    public static Instance CashInOut(Integer id) {
        return new Instance(Type.CASH_IN_OUT, id.toString());
    }
    
    public static Instance Batch(Integer id) {
        return new Instance(Type.BATCH, id.toString());
    }
    
    public static Instance Menu(Integer id) {
        return new Instance(Instance.Type.MENU, id.toString());
    }
    
    public static Instance Section(Integer id) {
        return new Instance(Instance.Type.SECTION, id.toString());
    }
    
    public static Instance Item(Integer id) {
        return new Instance(Instance.Type.ITEM, id.toString());
    }
    
    public static Instance Recipe(Integer id) {
        return new Instance(Instance.Type.RECIPE, id.toString());
    }
    
    public static Instance RecipeGroup(Integer id) {
        return new Instance(Instance.Type.RECIPE_GROUP, id.toString());
    }
    
    /**
     * Maps to MOD, whose suffix is "mod", so Modifier(3) prints as "mod_3".
     */
    public static Instance Modifier(Integer id) {
        return new Instance(Instance.Type.MOD, id.toString());
    }
    
    public static Instance Choice(Integer id) {
        return new Instance(Instance.Type.CHOICE, id.toString());
    }

    public static Instance ComboGroup(Integer id) {
        return new Instance(Instance.Type.COMBO_GROUP, id.toString());
    }

    public static Instance ComboChoice(Integer id) {
        return new Instance(Instance.Type.COMBO_CHOICE, id.toString());
    }

    public static Instance Terminal(Integer id) {
        return new Instance(Instance.Type.TERMINAL, id.toString());
    }
    
    public static Instance Drawer(Integer id) {
        return new Instance(Instance.Type.DRAWER, id.toString());
    }
    
    public static Instance Emv(Integer id) {
        return new Instance(Instance.Type.EMV, id.toString());
    }
    
    public static Instance Printer(Integer id) {
        return new Instance(Instance.Type.PRINTER, id.toString());
    }
    
    public static Instance PrinterBackup(Integer id) {
        return new Instance(Instance.Type.PRINTER_BACKUP, id.toString());
    }
    
    public static Instance PrinterDependent(Integer id) {
        return new Instance(Instance.Type.PRINTER_DEPENDENT, id.toString());
    }
    
    public static Instance Safe(Integer id) {
        return new Instance(Instance.Type.SAFE, id.toString());
    }
    
    public static Instance Kvd(Integer id) {
        return new Instance(Instance.Type.KVD, id.toString());
    }
    
    public static Instance KvdDependent(Integer id) {
        return new Instance(Instance.Type.KVD_DEPENDENT, id.toString());
    }
    
    public static Instance Ingredient(Integer id) {
        return new Instance(Instance.Type.INGREDIENT, id.toString());
    }
    
    public static Instance User(Integer id) {
        return new Instance(Instance.Type.USER, id.toString());
    }
    
    public static Instance Role(Integer id) {
        return new Instance(Instance.Type.ROLE, id.toString());
    }
    
    public static Instance Shift(Integer id) {
        return new Instance(Instance.Type.SHIFT, id.toString());
    }
    
    public static Instance Attendance(Integer id) {
        return new Instance(Instance.Type.ATTENDANCE, id.toString());
    }
    
    public static Instance Community(Integer id) {
        return new Instance(Instance.Type.COMMUNITY, id.toString());
    }
    
    public static Instance Enterprise(Integer id) {
        return new Instance(Instance.Type.ENTERPRISE, id.toString());
    }
    
    public static Instance Customer(Integer id) {
        return new Instance(Instance.Type.CUSTOMER, id.toString());
    }

    /**
     * Two nulls count as equal, and the type suffix is matched without regard to case while
     * parsing, so Item(5) equals new Instance("ITEM_5").
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof Instance)) {
            return false;
        }
        Instance subject = (Instance)o;
        if(id == null && subject.id != null) return false;
        if(id != null && !id.equals(subject.id)) return false;
        if(type == null && subject.type != null) return false;
        if(type != null && !type.equals(subject.type)) return false;
        return true;
    }    
    
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with null counted as 0, so equal instances get equal
        // hash codes.
        int result = id == null ? 0 : id.hashCode();
        result = 31 * result + (type == null ? 0 : type.hashCode());
        return result;
    }
    
    /**
     * The suffix is the text used when parsing and printing, while the label is the constant's
     * name, which the handlers log. No suffix contains "_", so a type always survives a round trip
     * through toString.
     */
    public static enum Type implements IdentityType {
        STORE("store"),
        SETTING("setting"),
        URL("url"),
        AREA("area"),
        ORDER_TYPE("orderType"),
        ORDER_AREA("orderArea"),
        SETUP("setup"),
        SALES_GROUP("salesGroup"),
        TAX("tax"),
        DISCOUNT("discount"),
        COMP("comp"),
        PAY_TYPE("payType"),
        DONATION("donation"),
        CHARITY("charity"),
        CURRENCY("currency"),
        ORDER("order"),
        SELECTION("selection"),
        PAYMENT("payment"),
        CASH_IN_OUT("cashInOut"),
        BATCH("batch"),
        MENU("menu"),
        SECTION("section"),
        ITEM("item"),
        RECIPE("recipe"),
        RECIPE_GROUP("recipeGroup"),
        MOD("mod"),
        CHOICE("choice"),
        COMBO_GROUP("comboGroup"),
        COMBO_CHOICE("comboChoice"),
        TERMINAL("terminal"),
        DRAWER("drawer"),
        EMV("emv"),
        PRINTER("printer"),
        PRINTER_BACKUP("printerBackup"),
        PRINTER_DEPENDENT("printerDependent"),
        SAFE("safe"),
        KVD("kvd"),
        KVD_DEPENDENT("kvdDependent"),
        INGREDIENT("ingredient"),
        USER("user"),
        ROLE("role"),
        SHIFT("shift"),
        ATTENDANCE("attendance"),
        COMMUNITY("community"),
        ENTERPRISE("enterprise"),
        CUSTOMER("customer");
        
        private final String suffix;

        private Type(String suffix) {
            this.suffix = suffix;
        }
        
        @Override
        public String getSuffix() {
            return suffix;
        }

        @Override
        public String getLabel() {
            return name();
        }
        
        /**
         * Scans the values in order and compares without regard to case. Every suffix is distinct,
         * so at most one can match. An unknown or null argument returns null.
         */
        public static Type fromString(String suffix) {
            for(Type t: values()) {
                if(t.suffix.equalsIgnoreCase(suffix)) {
                    return t;
                }
            }
            return null;
        }
    }

}
