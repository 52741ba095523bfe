// Stand-in for Minecraft's Ingredient (net.minecraft.world.item.crafting): items or item tags a recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.HostTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), List.of());

    private final List<Item> items;
    private final List<TagKey<Item>> tags;

    private Ingredient(List<Item> items, List<TagKey<Item>> tags) {
        this.items = items;
        this.tags = tags;
    }

    /** Host side: an ingredient from listed items and tags (recipe JSON arrays). */
    public static Ingredient of(List<Item> items, List<TagKey<Item>> tags) {
        return items.isEmpty() && tags.isEmpty() ? EMPTY : new Ingredient(List.copyOf(items), List.copyOf(tags));
    }

    /** One stack per accepted item: the listed items, then each tag's members (resolved now). */
    public ItemStack[] getItems() {
        Set<Item> all = new LinkedHashSet<>(items);
        for (TagKey<Item> tag : tags) {
            for (ResourceLocation id : HostTags.members(tag)) {
                if (BuiltInRegistries.ITEM.containsKey(id)) all.add(BuiltInRegistries.ITEM.get(id));
            }
        }
        List<ItemStack> out = new ArrayList<>();
        for (Item i : all) out.add(new ItemStack(i));
        return out.toArray(new ItemStack[0]);
    }

    public boolean isEmpty() {
        return items.isEmpty() && tags.isEmpty();
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack.isEmpty()) return isEmpty();
        if (items.contains(stack.getItem())) return true;
        for (TagKey<Item> tag : tags) if (stack.is(tag)) return true;
        return false;
    }
}
