/*
 * Makes a computer usable as a held item. On the server, use() either charges the battery with
 * redstone from the other hand or opens LaptopMenu for the holding hand, and useOn() places the
 * block for this item's kind. Placing hands a one-item copy of the stack to the block entity and
 * consumes the held item unless the player is in creative mode. The tooltip reads the installed
 * parts through LaptopStorage to show file capacity, power and, for non-laptops, heat against
 * cooling.
 */
package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.TowerBlock;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.registry.ModBlocks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * A computer (laptop or other {@link ComputerKind}) as an inventory item — it can be placed as a
 * block, opened via right-click, or charged with redstone. Kind, tier and style are fixed by the item.
 */
public class ComputerItem extends Item {

    /** Charge one redstone dust adds to a battery / laptop. */
    public static final int REDSTONE_CHARGE = 1200;

    /**
     * These are fixed per registered item. tier drives the tooltip and is written with style into
     * the placed block state when that state has a TIER property.
     */
    public final ComputerKind kind;
    public final int tier;
    public final int style;

    public ComputerItem(Item.Properties props, ComputerKind kind, int tier, int style) {
        super(props.stacksTo(1));
        this.kind = kind;
        this.tier = tier;
        this.style = style;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success; charging, menus and messages all happen on the server.
        if (level.isClientSide) return InteractionResultHolder.success(stack);
        ItemStack other = player.getItemInHand(
                hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        // The check uses isShiftKeyDown, and charging needs redstone in the opposite hand;
        // otherwise the menu opens even while sneaking.
        if (player.isShiftKeyDown() && other.is(Items.REDSTONE)) {
            // Sneak-use with redstone in the other hand charges the battery (no GUI).
            if (LaptopStorage.addCharge(stack, REDSTONE_CHARGE) > 0) {
                if (!player.getAbilities().instabuild) other.shrink(1);
            } else {
                player.displayClientMessage(Component.translatable("message.laptopmod.no_battery_or_full"), true);
            }
            return InteractionResultHolder.success(stack);
        }
        if (player instanceof ServerPlayer sp) {
            LaptopMenu.open(sp, hand, this);
        }
        return InteractionResultHolder.success(stack);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // Sneak: skip placing.
        Player player = ctx.getPlayer();
        // Returning PASS lets the game fall back to use(), so sneak-clicking a block charges or
        // opens the menu rather than placing.
        if (player != null && player.isShiftKeyDown()) return InteractionResult.PASS;
        Level level = ctx.getLevel();
        BlockPlaceContext place = new BlockPlaceContext(ctx);
        // canPlace rejects a target position that cannot be replaced, before any state is built.
        if (!place.canPlace()) return InteractionResult.FAIL;
        BlockPos pos = place.getClickedPos();
        BlockState state = ModBlocks.placedBlock(kind).getStateForPlacement(place);
        // Only states carrying TowerBlock.TIER receive tier and style; other placed blocks keep
        // their placement defaults.
        if (state != null && state.hasProperty(TowerBlock.TIER)) {
            state = state.setValue(TowerBlock.TIER, tier).setValue(TowerBlock.STYLE, style);
        }
        // A null state, a block that cannot survive there, or an entity in the way fails without
        // changing the world or the stack.
        if (state == null || !state.canSurvive(level, pos)
                || !level.isUnobstructed(state, pos, CollisionContext.empty())) {
            return InteractionResult.FAIL;
        }
        if (!level.isClientSide) {
            level.setBlock(pos, state, Block.UPDATE_ALL);
            // The block must be set first so its block entity exists. It then receives a
            // single-count copy, keeping the stack's stored parts and data with the placed
            // computer.
            if (level.getBlockEntity(pos) instanceof LaptopBlockEntity be) {
                be.setComputer(ctx.getItemInHand().copyWithCount(1));
            }
            level.playSound(null, pos, SoundEvents.METAL_PLACE, SoundSource.BLOCKS, 1f, 1f);
            level.gameEvent(GameEvent.BLOCK_PLACE, pos, GameEvent.Context.of(player, state));
            // A null player counts as non-creative, so the stack is consumed.
            if (player == null || !player.getAbilities().instabuild) {
                ctx.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    // Only replay the equip animation when the slot changes, not when the stack's data changes.
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        return slotChanged;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("tooltip.laptopmod.tier", tier).withStyle(ChatFormatting.GRAY));
        // The chassis line passes tierRange(tier - 1, tier); for example, tier 2 gives
        // tierRange(1, 2).
        tip.add(Component.translatable("tooltip.laptopmod.chassis",
                PartRules.tierRange(tier - 1, tier))
                .withStyle(ChatFormatting.DARK_AQUA));
        // Used file space as a percentage of the file capacity.
        List<ItemStack> p = LaptopStorage.readParts(stack);
        // Capacity depends on both the stack and its installed parts; fillPercent relates the used
        // items to that capacity.
        int cap = OsData.fileCapacity(stack, p);
        tip.add(Component.translatable("tooltip.laptopmod.laptop.capacity",
                LaptopStorage.fillPercent(LaptopStorage.usedItems(stack), cap))
                .withStyle(ChatFormatting.GRAY));
        // Power part in slot 4: battery charge, else PSU load vs. rating, else "no battery".
        ItemStack bat = p.get(4);
        if (bat.getItem() instanceof BatteryItem battery) {
            tip.add(Component.translatable("tooltip.laptopmod.battery.charge",
                    BatteryItem.wh(BatteryItem.getCharge(bat)), BatteryItem.wh(battery.maxCharge()))
                    .withStyle(ChatFormatting.GREEN));
        } else if (ComputerStatus.psuRating(p) > 0) {
            tip.add(Component.translatable("tooltip.laptopmod.load",
                    LaptopStorage.watts(p), ComputerStatus.psuRating(p))
                    .withStyle(ChatFormatting.GREEN));
        } else {
            tip.add(Component.translatable("tooltip.laptopmod.laptop.no_battery").withStyle(ChatFormatting.RED));
        }
        if (kind != ComputerKind.LAPTOP) {
            int heatDemand = LaptopStorage.heat(p);
            int cooling = LaptopStorage.cooling(p);
            tip.add(Component.translatable("tooltip.laptopmod.heat", heatDemand, cooling)
                    .withStyle(cooling >= heatDemand && cooling > 0 ? ChatFormatting.AQUA : ChatFormatting.RED));
        }
        tip.add(Component.translatable(kind == ComputerKind.LAPTOP
                ? "tooltip.laptopmod.laptop.hint" : "tooltip.laptopmod.mains.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
