// Stand-in for JEI's IModPlugin (mezz.jei.api): a plugin's registration callbacks, called by the JEI host in order.
package mezz.jei.api;

import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.resources.ResourceLocation;

public interface IModPlugin {
    ResourceLocation getPluginUid();

    default void registerCategories(IRecipeCategoryRegistration registration) { }

    default void registerRecipes(IRecipeRegistration registration) { }

    default void registerRecipeCatalysts(IRecipeCatalystRegistration registration) { }
}
