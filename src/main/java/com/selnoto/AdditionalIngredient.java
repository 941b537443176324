package com.selnoto;

/**
 * An item a menu offers as an extra ingredient for its selections. It is read, written and
 * priced as any other Item.
 */
public class AdditionalIngredient extends Item {

}
