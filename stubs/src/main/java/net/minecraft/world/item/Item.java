// Stand-in for Minecraft's Item (net.minecraft.world.item): an item kind with its properties and use hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    /** Block -> its item, filled by BlockItem.registerBlocks-style construction (see BlockItem). */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    /** Default data components every stack of this item starts with. */
    final Map<DataComponentType<?>, Object> defaults;
    private final int maxStackSize;
    private final int maxDamage;
    @Nullable
    private final Item craftingRemainingItem;
    @Nullable
    private String descriptionId;

    public Item(Properties properties) {
        this.defaults = new LinkedHashMap<>(properties.components);
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** NeoForge's per-stack stack limit (IItemExtension); defaults to the item's limit. */
    public int getMaxStackSize(ItemStack stack) {
        return stack.isDamageableItem() ? 1 : maxStackSize;
    }

    public int getMaxDamage(ItemStack stack) {
        return maxDamage;
    }

    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId() {
        return getOrCreateDescriptionId();
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack));
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** NeoForge hook run before the block is used (IItemExtension.onItemUseFirst). */
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        return InteractionResultHolder.pass(held);
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    /** Does this item harvest the block (for blocks that need the correct tool)? Plain items do not. */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return false;
    }

    public boolean isFoil(ItemStack stack) {
        return false;
    }

    /** NeoForge: whether switching from one stack to the other replays the equip animation. */
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        return slotChanged || !ItemStack.matches(from, to);
    }

    public boolean isBarVisible(ItemStack stack) {
        return stack.isDamaged();
    }

    /** Width of the durability bar, 0..13 pixels. */
    public int getBarWidth(ItemStack stack) {
        return Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage());
    }

    /** Colour of the durability bar: green when whole, red when nearly broken. */
    public int getBarColor(ItemStack stack) {
        float left = Math.max(0.0F, (stack.getMaxDamage() - stack.getDamageValue()) / (float) stack.getMaxDamage());
        return java.awt.Color.HSBtoRGB(left / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }

    /** NeoForge: what is left in the grid after crafting with this stack (a bucket for a water bucket). */
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem);
    }

    /** NeoForge's fuel query (IItemExtension.getBurnTime): the vanilla fuel table, 0 when not a fuel. */
    public int getBurnTime(ItemStack stack, @Nullable RecipeType<?> recipeType) {
        Integer t = Items.FUEL.get(this);
        return t == null ? 0 : t;
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this).toString();
    }

    /**
     * The context a tooltip is built in. Nothing in the stand-in asks it for its registries or level, so one
     * empty context serves.
     */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() { };

        static TooltipContext of(@Nullable Level level) {
            return EMPTY;
        }
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        int maxStackSize = 64;
        int maxDamage;
        Item craftingRemainingItem;

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        public Properties durability(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties food(net.minecraft.world.food.FoodProperties food) {
            return component(net.minecraft.core.component.DataComponents.FOOD, food);
        }
    }
}
