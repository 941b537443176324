/*
 * Integer constants that give each kind of menu, recipe, printer and display record a type code
 * and give every field of that record a fixed position, counting from 0. Each group opens with a
 * TYPE_ constant, followed by the positions of that type's fields. The 23 type codes take every
 * value from 0 through 22 exactly once, so a type code alone identifies a group. Field positions
 * repeat from group to group, so an index has meaning only together with the type it belongs to.
 * The interface declares no methods, so implementers simply gain the constants unqualified.
 */
package com.selnoto;

public interface MenuHandler {
    /**
     * Positions 0 to 2 of an outer wrapper, with DATA last. The same three numbers reappear in
     * OBJ_ and at the start of every field group, so the level being read must be known before one
     * of these is applied.
     */
    public static final int DATE_UPDATED = 0;
    public static final int DATE_UPDATED_MILLIS = 1;
    public static final int DATA = 2;

    /**
     * Positions within a single object entry: a type slot, a disabled slot, then the data at 2.
     * These coincide numerically with DATE_UPDATED through DATA above.
     */
    public static final int OBJ_TYPE = 0;
    public static final int OBJ_DISABLED = 1;
    public static final int OBJ_DATA = 2;

    /**
     * Type code 5. The PREPARATION_ positions that follow run 0 through 9 with no gaps, giving ten
     * fields.
     */
    public static final int TYPE_PREPARATION = 5;
    
    public static final int PREPARATION_ID = 0;
    public static final int PREPARATION_NAME = 1;
    public static final int PREPARATION_PRICE = 2;
    public static final int PREPARATION_TAXES = 3;
    public static final int PREPARATION_ANNOUNCER_NAME = 4;
    public static final int PREPARATION_MULTIPLIER = 5;
    public static final int PREPARATION_PREFIX = 6;
    public static final int PREPARATION_PREP_TIME = 7;
    public static final int PREPARATION_BACKGROUND_COLOR = 8;
    public static final int PREPARATION_FONT_COLOR = 9;
    
    /**
     * Type code 8. RECIPE_ positions run contiguously from 0 through 17, giving eighteen fields.
     */
    public static final int TYPE_RECIPE = 8;
    
    public static final int RECIPE_ID = 0;
    public static final int RECIPE_NAME = 1;
    public static final int RECIPE_INGREDIENTS = 2;
    public static final int RECIPE_PREPARATIONS = 3;
    public static final int RECIPE_RECIPE_GROUP_ID = 4;
    public static final int RECIPE_BAR_CODE = 5;
    public static final int RECIPE_USE_AVAILABILITY = 6;
    public static final int RECIPE_AVAILABLE = 7;
    public static final int RECIPE_LOYALTY_POINTS = 8;
    public static final int RECIPE_LOYALTY_POINTS_NEEDED = 9;    
    public static final int RECIPE_VIDEO_PATH = 10;
    public static final int RECIPE_VIDEO_LAST_MODIFIED = 11;
    public static final int RECIPE_DESCRIPTION = 12;    
    public static final int RECIPE_ICON_PATH = 13;
    public static final int RECIPE_ICON_LAST_MODIFIED = 14;
    public static final int RECIPE_CALORIES = 15;
    public static final int RECIPE_ANNOUNCER_NAME = 16;
    public static final int RECIPE_PREP_TIME = 17;
    
    /**
     * Type code 9, with seven positions from 0 to 6.
     */
    public static final int TYPE_RECIPE_INGREDIENT = 9;
    
    public static final int RECIPE_INGREDIENT_ID = 0;
    public static final int RECIPE_INGREDIENT_REQUIRED = 1;
    public static final int RECIPE_INGREDIENT_MODIFIABLE = 2;
    public static final int RECIPE_INGREDIENT_RECIPE_ID = 3;
    public static final int RECIPE_INGREDIENT_MEASUREMENT_TYPE = 4;
    public static final int RECIPE_INGREDIENT_MEASUREMENT_UNIT = 5;
    public static final int RECIPE_INGREDIENT_MEASUREMENT_VALUE = 6;
    
    /**
     * Type code 10. Its positions use a RECIPE_PREPARATION_GROUP_ prefix rather than
     * RECIPE_PREPARATION_ and run from 0 to 2.
     */
    public static final int TYPE_RECIPE_PREPARATION = 10;
    
    public static final int RECIPE_PREPARATION_GROUP_ID = 0;
    public static final int RECIPE_PREPARATION_GROUP_REQUIRED = 1;
    public static final int RECIPE_PREPARATION_GROUP_RECIPE_ID = 2;

    /**
     * Type code 1 is lower than the codes declared before it. Type codes do not follow declaration
     * order, so none can be worked out from its neighbours.
     */
    public static final int TYPE_INGREDIENT = 1;

    public static final int INGREDIENT_ID = 0;
    public static final int INGREDIENT_NAME = 1;
    public static final int INGREDIENT_ANNOUNCER_NAME = 2;

    /**
     * Type code 2. Its four positions, 0 to 3 (ID, NAME, PRICE, RECIPE_ID), match the shared
     * leading fields of the main item, side item, additional ingredient and special item groups.
     */
    public static final int TYPE_ITEM = 2;

    public static final int ITEM_ID = 0;
    public static final int ITEM_NAME = 1;
    public static final int ITEM_PRICE = 2;
    public static final int ITEM_RECIPE_ID = 3;

    /**
     * Positions of a key and its value within a two-element pair. They are not tied to any TYPE_
     * code.
     */
    public static final int PARAM_KEY = 0;
    public static final int PARAM_VALUE = 1;
    
    /**
     * Type code 6, with eight positions from 0 through 7.
     */
    public static final int TYPE_PREPARATION_GROUP = 6;
    
    public static final int PREPARATION_GROUP_ID = 0;
    public static final int PREPARATION_GROUP_NAME = 1;
    public static final int PREPARATION_GROUP_MAX_ALLOWED = 2;
    public static final int PREPARATION_GROUP_MIN_ALLOWED = 3;
    public static final int PREPARATION_GROUP_STORE_WIDE = 4;
    public static final int PREPARATION_GROUP_PREPARATIONS = 5;
    public static final int PREPARATION_GROUP_BACKGROUND_COLOR = 6;
    public static final int PREPARATION_GROUP_FONT_COLOR = 7;
    
    /**
     * Type code 21, the second highest. COMP_ positions run 0 through 5, with the schedules and
     * recipe groups last at 4 and 5.
     */
    public static final int TYPE_COMP = 21;
    
    public static final int COMP_ID = 0;
    public static final int COMP_NAME = 1;
    public static final int COMP_PERCENTAGE = 2;
    public static final int COMP_PERMISSION = 3;
    public static final int COMP_SCHEDULES = 4;
    public static final int COMP_RECIPE_GROUPS = 5;
    
    /**
     * Type code 15, with six positions from 0 through 5.
     */
    public static final int TYPE_SCHEDULE = 15;
    
    public static final int SCHEDULE_ID = 0;
    public static final int SCHEDULE_START_DATE = 1;
    public static final int SCHEDULE_END_DATE = 2;
    public static final int SCHEDULE_START_DAILY_TIME = 3;
    public static final int SCHEDULE_END_DAILY_TIME = 4;
    public static final int SCHEDULE_DAYS_OF_WEEK = 5;
    
    /**
     * Type code 14, with five positions from 0 through 4.
     */
    public static final int TYPE_RECIPE_GROUP = 14;
    
    public static final int RECIPE_GROUP_ID = 0;
    public static final int RECIPE_GROUP_NAME = 1;
    public static final int RECIPE_GROUP_PARENT_ID = 2;
    public static final int RECIPE_GROUP_USE_FOR_SEAT_COUNT = 3;
    public static final int RECIPE_GROUP_GROUP = 4;
    
    /*
     * Menu
     */

    public static final int TYPE_MENU = 4;
    
    /**
     * Menu positions for type code 4 run 0 through 14 without gaps.
     */
    public static final int MENU_ID = 0;
    public static final int MENU_NAME = 1;
    /**
     * Positions 2 to 4 are taken by the three filler constants, so MENU_SECTIONS and the fields
     * after it begin at 5.
     */
    public static final int MENU_FILLER_DATE_0 = 2;
    public static final int MENU_FILLER_BOOLEAN = 3;
    public static final int MENU_FILLER_DATE_1 = 4;
    public static final int MENU_SECTIONS = 5;
    public static final int MENU_SIDE_ITEMS = 6;
    public static final int MENU_ADDL_INGREDIENTS = 7;
    public static final int MENU_SCHEDULES = 8;
    public static final int MENU_PREP_CHARGES = 9;
    public static final int MENU_AREAS = 10;
    public static final int MENU_COMBINE_SIDES = 11;
    public static final int MENU_GROUP_SIDE_BUTTONS = 12;
    public static final int MENU_BACKGROUND_COLOR = 13;
    public static final int MENU_FONT_COLOR = 14;
    
    /*
     * Menu Section
     */

    public static final int TYPE_SECTION = 11;
    
    /**
     * Section positions for type code 11 run 0 through 4, with SECTION_ITEMS and SECTION_SECTIONS
     * at 2 and 3.
     */
    public static final int SECTION_ID = 0;
    public static final int SECTION_NAME = 1;
    public static final int SECTION_ITEMS = 2;
    public static final int SECTION_SECTIONS = 3;
    public static final int SECTION_PREP_CHARGES = 4;
    
    /*
     * Menu Section Item
     */
    
    public static final int TYPE_MAIN_ITEM = 3;
    
    /**
     * Main item positions for type code 3 run 0 through 19. The first seven (ID through VALID_TO,
     * 0 to 6) line up with SIDE_ITEM_ and ADDITIONAL_INGREDIENT_, and the first four also line up
     * with SPECIAL_ITEM_. After that the groups part ways: for example, position 7 is
     * MAIN_ITEM_SIDE_COUNT here but SIDE_ITEM_ADDITION_PRICE and ADDITIONAL_INGREDIENT_TAXES
     * there.
     */
    public static final int MAIN_ITEM_ID = 0;
    public static final int MAIN_ITEM_NAME = 1;
    public static final int MAIN_ITEM_PRICE = 2;
    public static final int MAIN_ITEM_RECIPE_ID = 3;
    public static final int MAIN_ITEM_AVAILABLE = 4;
    public static final int MAIN_ITEM_VALID_FROM = 5;
    public static final int MAIN_ITEM_VALID_TO = 6;
    public static final int MAIN_ITEM_SIDE_COUNT = 7;
    public static final int MAIN_ITEM_SIDE_ITEMS = 8;
    public static final int MAIN_ITEM_EXEMPTIONS = 9;
    public static final int MAIN_ITEM_SHORTCUT = 10;
    public static final int MAIN_ITEM_PROMPT_FOR_PRICE = 11;
    public static final int MAIN_ITEM_PREP_CHARGES = 12;
    public static final int MAIN_ITEM_BACKGROUND_COLOR = 13;
    public static final int MAIN_ITEM_FONT_COLOR = 14;
    public static final int MAIN_ITEM_USE_SCALE = 15;
    public static final int MAIN_ITEM_TIME_BASED = 16;
    public static final int MAIN_ITEM_PROMPT_FOR_QUANTITY = 17;
    public static final int MAIN_ITEM_TAXES = 18;
    public static final int MAIN_ITEM_PROMPT_FOR_NAME = 19;
    
    /**
     * Type code 12, with ten positions from 0 to 9.
     */
    public static final int TYPE_SIDE_ITEM = 12;
    
    public static final int SIDE_ITEM_ID = 0;
    public static final int SIDE_ITEM_NAME = 1;
    public static final int SIDE_ITEM_PRICE = 2;
    public static final int SIDE_ITEM_RECIPE_ID = 3;
    public static final int SIDE_ITEM_AVAILABLE = 4;
    public static final int SIDE_ITEM_VALID_FROM = 5;
    public static final int SIDE_ITEM_VALID_TO = 6;
    public static final int SIDE_ITEM_ADDITION_PRICE = 7;
    public static final int SIDE_ITEM_TAXES = 8;
    public static final int SIDE_ITEM_ADDITION_TAXES = 9;
    
    /**
     * Type code 0, the lowest. It shares its value with every group's first position, such as
     * OBJ_TYPE and MENU_ID, so a bare 0 does not say whether it is a type code or a position.
     */
    public static final int TYPE_ADDITIONAL_INGREDIENT = 0;
    
    public static final int ADDITIONAL_INGREDIENT_ID = 0;
    public static final int ADDITIONAL_INGREDIENT_NAME = 1;
    public static final int ADDITIONAL_INGREDIENT_PRICE = 2;
    public static final int ADDITIONAL_INGREDIENT_RECIPE_ID = 3;
    public static final int ADDITIONAL_INGREDIENT_AVAILABLE = 4;
    public static final int ADDITIONAL_INGREDIENT_VALID_FROM = 5;
    public static final int ADDITIONAL_INGREDIENT_VALID_TO = 6;
    public static final int ADDITIONAL_INGREDIENT_TAXES = 7;
    
    /*
     * Menu Section Item Combo
     */
    
    public static final int TYPE_COMBO_GROUP = 17;
    
    /**
     * Type code 17, with three positions and COMBO_GROUP_MAIN_ITEMS at 2.
     */
    public static final int COMBO_GROUP_ID = 0;
    public static final int COMBO_GROUP_NAME = 1;
    public static final int COMBO_GROUP_MAIN_ITEMS = 2;

    /**
     * These positions restart from 0, so they address one entry within COMBO_GROUP_MAIN_ITEMS
     * rather than the combo group record itself. COMBO_ITEM_COMBO_GROUP_ and MENU_PREP_CHARGE_
     * below follow the same pattern.
     */
    public static final int COMBO_GROUP_MAIN_ITEM_ID = 0;
    public static final int COMBO_GROUP_MAIN_ITEM_ADDITION_PRICE = 1;
    public static final int COMBO_GROUP_MAIN_ITEM_ADDITION_TAXES = 2;

    /**
     * Type code 18. Positions run 0 through 25 without gaps, making this the largest group here.
     */
    public static final int TYPE_COMBO_ITEM = 18;
    
    public static final int COMBO_ITEM_ID = 0;
    public static final int COMBO_ITEM_NAME = 1;
    public static final int COMBO_ITEM_PRICE = 2;
    public static final int COMBO_ITEM_SIDE_COUNT = 3;
    public static final int COMBO_ITEM_SIDE_ITEMS = 4;
    public static final int COMBO_ITEM_EXEMPTIONS = 5;
    public static final int COMBO_ITEM_SHORTCUT = 6;
    public static final int COMBO_ITEM_MAIN_ITEMS = 7;
    public static final int COMBO_ITEM_COMBO_GROUPS = 8;
    public static final int COMBO_ITEM_AVAILABLE = 9;
    public static final int COMBO_ITEM_PROMPT_FOR_PRICE = 10;
    public static final int COMBO_ITEM_PREP_CHARGES = 11;
    public static final int COMBO_ITEM_BACKGROUND_COLOR = 12;
    public static final int COMBO_ITEM_FONT_COLOR = 13;
    public static final int COMBO_ITEM_LOYALTY_POINTS = 14;
    public static final int COMBO_ITEM_LOYALTY_POINTS_NEEDED = 15;
    public static final int COMBO_ITEM_VIDEO_PATH = 16;
    public static final int COMBO_ITEM_VIDEO_LAST_MODIFIED = 17;
    public static final int COMBO_ITEM_ICON_PATH = 18;
    public static final int COMBO_ITEM_ICON_LAST_MODIFIED = 19;
    public static final int COMBO_ITEM_USE_SCALE = 20;
    public static final int COMBO_ITEM_TIME_BASED = 21;
    public static final int COMBO_ITEM_PROMPT_FOR_QUANTITY = 22;
    public static final int COMBO_ITEM_TAXES = 23;
    public static final int COMBO_ITEM_ANNOUNCER_NAME = 24;
    public static final int COMBO_ITEM_PROMPT_FOR_NAME = 25;

    /**
     * Two positions for an entry inside COMBO_ITEM_COMBO_GROUPS: a group id at 0 and an item count
     * at 1.
     */
    public static final int COMBO_ITEM_COMBO_GROUP_ID = 0;
    public static final int COMBO_ITEM_COMBO_GROUP_ITEM_COUNT = 1;

    /**
     * Three positions for a prep charge entry, with no TYPE_ code of their own. Prep charge fields
     * also appear as SECTION_PREP_CHARGES, MAIN_ITEM_PREP_CHARGES and COMBO_ITEM_PREP_CHARGES.
     */
    public static final int MENU_PREP_CHARGE_PREPARATION_ID = 0;
    public static final int MENU_PREP_CHARGE_CHARGE = 1;
    public static final int MENU_PREP_CHARGE_TAXES = 2;
    
    public static final int TYPE_SPECIAL_ITEM = 13;
    
    /**
     * Special item positions for type code 13 run 0 through 8. Here SIDE_COUNT and SIDE_ITEMS sit
     * at 4 and 5, before AVAILABLE, whereas the main item group has AVAILABLE at 4.
     */
    public static final int SPECIAL_ITEM_ID = 0;
    public static final int SPECIAL_ITEM_NAME = 1;
    public static final int SPECIAL_ITEM_PRICE = 2;
    public static final int SPECIAL_ITEM_RECIPE_ID = 3;
    public static final int SPECIAL_ITEM_SIDE_COUNT = 4;
    public static final int SPECIAL_ITEM_SIDE_ITEMS = 5;    
    public static final int SPECIAL_ITEM_AVAILABLE = 6;
    public static final int SPECIAL_ITEM_VALID_FROM = 7;
    public static final int SPECIAL_ITEM_VALID_TO = 8;
    
    /*
     * Printers
     */
    
    public static final int TYPE_PRINTER = 7;
    
    /**
     * Printer positions for type code 7 fill 0 through 19 once each, but not in declaration order:
     * PRINTER_LABEL_PRINTER is 16 while the PRINTER_GROUP_BY after it is 15.
     */
    public static final int PRINTER_ID = 0;
    public static final int PRINTER_NAME = 1;
    public static final int PRINTER_TYPE = 2;
    public static final int PRINTER_URL = 3;
    public static final int PRINTER_CHANGES_ONLY = 4;
    public static final int PRINTER_RECIPES = 5;
    public static final int PRINTER_AREAS = 6;
    public static final int PRINTER_ORDER_TYPES = 7;
    public static final int PRINTER_TRAILING_BLANK_LINES = 8;
    public static final int PRINTER_ORDER_AREAS = 9;
    public static final int PRINTER_ANNOUNCE_INDIVIDUALLY = 10;
    public static final int PRINTER_HANDHELD_PRINTER = 11;
    public static final int PRINTER_CHAR_SET = 12;
    public static final int PRINTER_CHANGES_PRINT_MODE = 13;
    public static final int PRINTER_NEW_ITEMS_ONLY = 14;
    public static final int PRINTER_LABEL_PRINTER = 16;
    public static final int PRINTER_GROUP_BY = 15;
    public static final int PRINTER_CHARS_PER_LINE = 17;   
    public static final int PRINTER_LEADING_BLANK_LINES = 18;
    public static final int PRINTER_PARAMS = 19;
    
    /*
     * Backup Printers
     */
    
    public static final int TYPE_BACKUP_PRINTER = 16;
    
    /**
     * Type code 16, with an id at 0 and a printers field at 1. The dependent printer and dependent
     * kitchen display groups below use the same two-slot layout.
     */
    public static final int PRINTER_BACKUP_ID = 0;
    public static final int PRINTER_BACKUP_PRINTERS = 1;
    
    /*
     * Dependent Printers
     */
    
    public static final int TYPE_DEPENDENT_PRINTER = 20;
    
    /**
     * Type code 20, with the same two-slot layout as the backup printer group.
     */
    public static final int PRINTER_DEPENDENT_ID = 0;
    public static final int PRINTER_DEPENDENT_PRINTERS = 1;
    
    /*
     * Kitchen Displays
     */
    
    public static final int TYPE_KITCHEN_DISPLAY = 19;
    
    /**
     * Kitchen display positions for type code 19 follow the printer order minus PRINTER_TYPE, so
     * from URL onward each sits one lower (URL is 2 here, 3 for printers). PARAMS is 7 here but 19
     * for printers.
     */
    public static final int KITCHEN_DISPLAY_ID = 0;
    public static final int KITCHEN_DISPLAY_NAME = 1;
    public static final int KITCHEN_DISPLAY_URL = 2;
    public static final int KITCHEN_DISPLAY_CHANGES_ONLY = 3;
    public static final int KITCHEN_DISPLAY_RECIPES = 4;
    public static final int KITCHEN_DISPLAY_AREAS = 5;
    public static final int KITCHEN_DISPLAY_ORDER_TYPES = 6;
    public static final int KITCHEN_DISPLAY_PARAMS = 7;
    
    /*
     * Dependent Kitchen Displays
     */
    
    public static final int TYPE_DEPENDENT_KITCHEN_DISPLAY = 22;
    
    /**
     * Type code 22, the highest, with two positions.
     */
    public static final int KITCHEN_DISPLAY_DEPENDENT_ID = 0;
    public static final int KITCHEN_DISPLAY_DEPENDENT_KITCHEN_DISPLAYS = 1;
}
