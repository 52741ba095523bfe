// Stand-in for JEI's RecipeIngredientRole (mezz.jei.api.recipe): what a recipe slot is for.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT, OUTPUT, CATALYST
}
