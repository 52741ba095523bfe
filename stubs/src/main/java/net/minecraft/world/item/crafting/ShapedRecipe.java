// Stand-in for Minecraft's ShapedRecipe (net.minecraft.world.item.crafting): a patterned crafting recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class ShapedRecipe implements CraftingRecipe {
    /** width * height cells, row by row; Ingredient.EMPTY for blank cells. */
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapedRecipe(NonNullList<Ingredient> ingredients, ItemStack result) {
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }
}
