/*
 * Inherits every method of NonCompableRecipeGroups unchanged and adds only a separate type.
 */
package com.selnoto.rule;

public class NonDiscountableRecipeGroups extends NonCompableRecipeGroups {

}
