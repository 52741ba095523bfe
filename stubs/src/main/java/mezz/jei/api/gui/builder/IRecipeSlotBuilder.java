// Stand-in for JEI's IRecipeSlotBuilder (mezz.jei.api.gui.builder): fills one slot of a recipe layout.
package mezz.jei.api.gui.builder;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder addItemStack(ItemStack stack);
}
