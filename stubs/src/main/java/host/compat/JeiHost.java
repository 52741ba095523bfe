// Stand-in host side of JEI (not a JEI class): runs @JeiPlugin registration, keeps categories/recipes/catalysts/info pages, lays out recipes.
package host.compat;

import host.Scan;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JeiHost {
    private JeiHost() {}

    /** An item's info page. */
    public record Info(ItemStack stack, List<Component> lines) {}

    /** One laid-out slot of a recipe. */
    public record Slot(RecipeIngredientRole role, int x, int y, List<ItemStack> stacks) {}

    private static final List<IModPlugin> PLUGINS = new ArrayList<>();
    private static final Map<RecipeType<?>, IRecipeCategory<?>> CATEGORIES = new LinkedHashMap<>();
    private static final Map<RecipeType<?>, List<Object>> RECIPES = new LinkedHashMap<>();
    private static final Map<RecipeType<?>, List<ItemStack>> CATALYSTS = new LinkedHashMap<>();
    private static final List<Info> INFOS = new ArrayList<>();

    /**
     * The drawable made for an item stack is an empty IDrawable here, whereas JEI's helper returns
     * one that renders that stack.
     */
    private static final IGuiHelper GUI = stack -> new IDrawable() {
    };
    private static final IJeiHelpers HELPERS = () -> GUI;

    private static boolean loaded;

    /**
     * Entry point (launcher, when "jei" is loaded; runs once): instantiates every @JeiPlugin class and calls, as JEI does,
     * registerCategories for all plugins, then registerRecipes, then registerRecipeCatalysts.
     */
    public static void load() throws ReflectiveOperationException {
        if (loaded) return;
        loaded = true;
        for (Class<?> c : Scan.annotated(JeiPlugin.class))
            PLUGINS.add((IModPlugin) c.getDeclaredConstructor().newInstance());
        IRecipeCategoryRegistration categories = new IRecipeCategoryRegistration() {
            @Override public IJeiHelpers getJeiHelpers() { return HELPERS; }

            @Override public void addRecipeCategories(IRecipeCategory<?>... cs) {
                for (IRecipeCategory<?> c : cs) {
                    if (CATEGORIES.putIfAbsent(c.getRecipeType(), c) != null)
                        throw new IllegalArgumentException("Duplicate recipe category: " + c.getRecipeType());
                }
            }
        };
        IRecipeRegistration recipes = new IRecipeRegistration() {
            @Override public <T> void addRecipes(RecipeType<T> type, List<T> list) {
                RECIPES.computeIfAbsent(type, t -> new ArrayList<>()).addAll(list);
            }

            @Override public void addItemStackInfo(ItemStack stack, Component... lines) {
                INFOS.add(new Info(stack, List.of(lines)));
            }
        };
        IRecipeCatalystRegistration catalysts = (stack, types) -> {
            for (RecipeType<?> t : types) CATALYSTS.computeIfAbsent(t, k -> new ArrayList<>()).add(stack);
        };
        for (IModPlugin p : PLUGINS) p.registerCategories(categories);
        for (IModPlugin p : PLUGINS) p.registerRecipes(recipes);
        for (IModPlugin p : PLUGINS) p.registerRecipeCatalysts(catalysts);
    }

    public static List<IRecipeCategory<?>> categories() { return new ArrayList<>(CATEGORIES.values()); }

    @SuppressWarnings("unchecked")
    public static <T> List<T> recipes(RecipeType<T> type) {
        return (List<T>) List.copyOf(RECIPES.getOrDefault(type, List.of()));
    }

    public static List<ItemStack> catalysts(RecipeType<?> type) { return List.copyOf(CATALYSTS.getOrDefault(type, List.of())); }

    public static List<Info> infos() { return List.copyOf(INFOS); }

    /** The slots a category places for one recipe (no focus). */
    public static <T> List<Slot> layout(IRecipeCategory<T> category, T recipe) {
        List<Slot> slots = new ArrayList<>();
        IRecipeLayoutBuilder builder = (role, x, y) -> {
            Slot slot = new Slot(role, x, y, new ArrayList<>());
            slots.add(slot);
            return new IRecipeSlotBuilder() {
                @Override public IRecipeSlotBuilder addItemStack(ItemStack stack) {
                    slot.stacks().add(stack);
                    return this;
                }
            };
        };
        // The focus group passed is an empty object, where JEI hands the category the focuses of
        // the player's current lookup.
        category.setRecipe(builder, recipe, new IFocusGroup() { });
        return slots;
    }

    /** Draws one recipe page (the category's own drawing) at the graphics' origin. */
    public static <T> void draw(IRecipeCategory<T> category, T recipe, GuiGraphics graphics) {
        // The slots view given to draw is empty and the mouse position is fixed at 0,0, while JEI
        // passes the laid-out slots and the real cursor position.
        category.draw(recipe, new IRecipeSlotsView() { }, graphics, 0, 0);
    }
}
