/*
 * Adds JEI recipe pages for four electronics machines and info pages for the guide book and the
 * air filter. One RecipeType per machine is created in the static block and reused by
 * registerCategories, registerRecipes and registerRecipeCatalysts, so each category, its recipes
 * and its catalyst meet on the same type. Recipes come from MachineRecipes per machine type, and
 * MachineCategory lays out each one with a power and duration line beneath.
 */
package com.ralberen.laptopmod.compat;

import com.ralberen.laptopmod.electronics.MachineBlock;
import com.ralberen.laptopmod.electronics.MachineRecipes;
import com.ralberen.laptopmod.registry.ModElectronics;
import com.ralberen.laptopmod.registry.ModItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * JEI integration: one recipe category per electronics machine, fed straight
 * from {@link MachineRecipes}, plus info pages for the guide book and the air filter.
 */
@JeiPlugin
public class LaptopJeiPlugin implements IModPlugin {

    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("laptopmod", "jei");
    /**
     * Only these types get categories; the air filter is left out and appears only through its
     * info page.
     */
    private static final List<MachineBlock.Type> MACHINES = List.of(
            MachineBlock.Type.CRYSTAL_GROWER, MachineBlock.Type.WAFER_SAW,
            MachineBlock.Type.LITHOGRAPHY, MachineBlock.Type.WAFER_DICER);

    /**
     * Each type's id becomes the recipe type path under laptopmod, so two machines sharing an id
     * would produce types with the same uid.
     */
    private static final Map<MachineBlock.Type, RecipeType<MachineRecipes.Recipe>> TYPES = new EnumMap<>(MachineBlock.Type.class);
    static {
        for (MachineBlock.Type t : MACHINES) {
            TYPES.put(t, RecipeType.create("laptopmod", t.id, MachineRecipes.Recipe.class));
        }
    }

    /**
     * Looks up the registered machine block for the type and wraps it in a single-item stack,
     * giving a fresh stack on each call.
     */
    private static ItemStack machine(MachineBlock.Type t) {
        return new ItemStack((ItemLike) ModElectronics.MACHINES.get(t).get());
    }

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        for (MachineBlock.Type t : MACHINES) {
            registration.addRecipeCategories(new MachineCategory(gui, t));
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        for (MachineBlock.Type t : MACHINES) {
            // JEI receives its own ArrayList copy rather than the collection MachineRecipes.of
            // returns.
            registration.addRecipes(TYPES.get(t), new ArrayList<>(MachineRecipes.of(t)));
        }
        registration.addItemStackInfo(new ItemStack(ModItems.GUIDE_BOOK.get()),
                Component.translatable("jei.laptopmod.info.guide_book"));
        // The air filter page passes two integer arguments, 8 and 40, into its translation text.
        registration.addItemStackInfo(machine(MachineBlock.Type.AIR_FILTER),
                Component.translatable("jei.laptopmod.info.air_filter",
                        8,
                        Math.round(40.0f)));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        for (MachineBlock.Type t : MACHINES) {
            // Registering each machine as a catalyst lets a player look up the machine in JEI and
            // reach its recipes.
            registration.addRecipeCatalyst(machine(t), TYPES.get(t));
        }
    }

    /** One category per machine: input (and optional tool) on the left, outputs right. */
    private static final class MachineCategory implements IRecipeCategory<MachineRecipes.Recipe> {
        /**
         * Fixed page size in pixels. With outputs starting at x 84 and spaced 20 apart, three
         * 18-pixel output slots fit inside the 150 width.
         */
        private static final int WIDTH = 150;
        private static final int HEIGHT = 50;
        private final MachineBlock.Type type;
        private final IDrawable icon;

        MachineCategory(IGuiHelper gui, MachineBlock.Type type) {
            this.type = type;
            // The icon drawable is built once per category rather than on each getIcon call.
            this.icon = gui.createDrawableItemStack(machine(type));
        }

        @Override
        public RecipeType<MachineRecipes.Recipe> getRecipeType() {
            return TYPES.get(type);
        }

        @Override
        public Component getTitle() {
            return machine(type).getHoverName();
        }

        @Override
        public IDrawable getIcon() {
            return icon;
        }

        @Override
        public int getWidth() {
            return WIDTH;
        }

        @Override
        public int getHeight() {
            return HEIGHT;
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, MachineRecipes.Recipe recipe, IFocusGroup focuses) {
            builder.addSlot(RecipeIngredientRole.INPUT, 4, 6)
                    .addItemStack(new ItemStack(MachineRecipes.item(recipe.in()), recipe.count()));
            // A null tool means the recipe needs none, and the slot at x 24 is left out. When a
            // tool is present, it is marked as a catalyst rather than a consumed input.
            if (recipe.tool() != null) {
                builder.addSlot(RecipeIngredientRole.CATALYST, 24, 6)
                        .addItemStack(new ItemStack(MachineRecipes.item(recipe.tool())));
            }
            for (int i = 0; i < recipe.out().size(); i++) {
                builder.addSlot(RecipeIngredientRole.OUTPUT, 84 + i * 20, 6)
                        .addItemStack(recipe.out().get(i).copy());
            }
        }

        @Override
        public void draw(MachineRecipes.Recipe recipe, IRecipeSlotsView slots, GuiGraphics g, double mouseX, double mouseY) {
            Font font = Minecraft.getInstance().font;
            // The arrow sits between the left-hand input and tool slots and the outputs starting
            // at x 84. Below it, the power line shows duration, e.g. 100 ticks as 5.0 seconds.
            g.drawString(font, "->", 54, 10, 0xFF404040, false);
            // Power draw and duration in seconds (20 ticks per second).
            g.drawString(font, Component.translatable("jei.laptopmod.machine.power",
                    recipe.watts(), recipe.ticks() / 20.0), 4, 30, 0xFF404040, false);
            // Only lithography gets the lighter extra line noting that the tool is kept, placed at
            // y 40 so it fits within the 50-pixel height.
            if (type == MachineBlock.Type.LITHOGRAPHY) {
                g.drawString(font, Component.translatable("jei.laptopmod.machine.tool_kept"), 4, 40, 0xFF707070, false);
            }
        }
    }
}
