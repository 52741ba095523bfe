/*
 * Represents a computer item with a fixed kind, tier and style. Using it in the air on the server
 * either tops up its charge, when crouching with redstone in the other hand, or opens LaptopMenu.
 * Using it on a block without crouching builds the block that ModBlocks.placedBlock(kind) returns,
 * writes the tier and style into that block's state, and hands a one-count copy of the stack to
 * the block entity. The tooltip reads the parts list through LaptopStorage and shows capacity,
 * battery charge or PSU load, heat, and a usage hint.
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
 * A computer item of one kind (laptop/desktop/server), tier and style.
 * All computers can be placed as a block. Using the item opens its console;
 * shift + use with redstone in the other hand charges it.
 */
public class ComputerItem extends Item {
    /** Charge added per redstone dust. */
    public static final int REDSTONE_CHARGE = 1200;

    /**
     * kind picks the placed block, whether the heat line appears and which hint is shown; tier and
     * style become the TowerBlock TIER and STYLE state values on placement.
     */
    public final ComputerKind kind;
    public final int tier;
    public final int style;

    public ComputerItem(Properties properties, ComputerKind kind, int tier, int style) {
        // Forcing a stack size of one makes each stack a single machine, whose parts and charge
        // LaptopStorage and OsData read from the stack itself.
        super(properties.stacksTo(1));
        this.kind = kind;
        this.tier = tier;
        this.style = style;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success so the hand animates; charging and opening the menu
        // happen on the server.
        if (level.isClientSide) return InteractionResultHolder.success(stack);

        ItemStack other = player.getItemInHand(hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        // Redstone is consumed only when addCharge returns a positive amount; otherwise the
        // no-battery-or-full message is shown. Success is returned in both cases, so a charging
        // attempt never also opens the menu.
        if (player.isShiftKeyDown() && other.is(Items.REDSTONE)) {
            // Top up the machine's charge with redstone.
            if (LaptopStorage.addCharge(stack, REDSTONE_CHARGE) > 0) {
                if (!player.getAbilities().instabuild) other.shrink(1);
            } else {
                player.displayClientMessage(Component.translatable("message.laptopmod.no_battery_or_full"), true);
            }
            return InteractionResultHolder.success(stack);
        }
        // The pattern check supplies the ServerPlayer that LaptopMenu.open takes.
        if (player instanceof ServerPlayer serverPlayer) {
            LaptopMenu.open(serverPlayer, hand, this);
        }
        return InteractionResultHolder.success(stack);
    }

    /** Places the computer as its block, keeping the item in the block entity. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Crouching leaves the click to use().
        if (player != null && player.isShiftKeyDown()) return InteractionResult.PASS;

        Level level = context.getLevel();
        // BlockPlaceContext picks the target position the vanilla way: the clicked block itself if
        // it can be replaced, otherwise the neighbour on the clicked face.
        BlockPlaceContext place = new BlockPlaceContext(context);
        if (!place.canPlace()) return InteractionResult.FAIL;

        BlockPos pos = place.getClickedPos();
        var block = ModBlocks.placedBlock(kind);
        BlockState state = block.getStateForPlacement(place);
        // Only a state that has the TIER property gets tier and style; when such a state is
        // present, STYLE is set along with TIER.
        if (state != null && state.hasProperty(TowerBlock.TIER)) {
            state = state.setValue(TowerBlock.TIER, tier).setValue(TowerBlock.STYLE, style);
        }
        // These checks run on both sides, so client and server agree on FAIL before anything is
        // placed.
        if (state == null || !state.canSurvive(level, pos)
                || !level.isUnobstructed(state, pos, CollisionContext.empty())) {
            return InteractionResult.FAIL;
        }

        if (!level.isClientSide) {
            level.setBlock(pos, state, Block.UPDATE_ALL);
            // The copy is taken before the hand stack shrinks, so the block entity keeps the
            // machine's data even when the shrink empties the hand.
            if (level.getBlockEntity(pos) instanceof LaptopBlockEntity be) {
                be.setComputer(context.getItemInHand().copyWithCount(1));
            }
            level.playSound(null, pos, SoundEvents.METAL_PLACE, SoundSource.BLOCKS, 1.0f, 1.0f);
            level.gameEvent(GameEvent.BLOCK_PLACE, pos, GameEvent.Context.of(player, state));
            // Players in creative mode keep the item after placing.
            if (player == null || !player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Re-equip animation only when the slot changes, not on stack data updates. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Returning only slotChanged means updates to the held stack's data, such as charge
        // changes, do not replay the raise-hand animation.
        return slotChanged;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.tier", tier).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.laptopmod.chassis", tier).withStyle(ChatFormatting.DARK_AQUA));
        var parts = LaptopStorage.readParts(stack);
        int cap = OsData.fileCapacity(stack, parts);
        tooltip.add(Component.translatable("tooltip.laptopmod.laptop.capacity", LaptopStorage.fillPercent(LaptopStorage.usedItems(stack), cap))
                .withStyle(ChatFormatting.GRAY));
        // The code treats entry 4 of the parts list as the battery slot; a mains machine falls
        // through to the PSU branch, and one with neither shows the red no-battery line.
        ItemStack battery = parts.get(4);
        if (battery.getItem() instanceof BatteryItem bat) {
            tooltip.add(Component.translatable("tooltip.laptopmod.battery.charge",
                            BatteryItem.wh(BatteryItem.getCharge(battery)), BatteryItem.wh(bat.maxCharge()))
                    .withStyle(ChatFormatting.GREEN));
        } else if (ComputerStatus.psuRating(parts) > 0) {
            // Mains supply: show the load against the PSU rating.
            tooltip.add(Component.translatable("tooltip.laptopmod.load",
                            LaptopStorage.watts(parts), ComputerStatus.psuRating(parts))
                    .withStyle(ChatFormatting.GREEN));
        } else {
            tooltip.add(Component.translatable("tooltip.laptopmod.laptop.no_battery").withStyle(ChatFormatting.RED));
        }
        // The heat line is aqua only when cooling is positive and at least the heat, for example
        // heat 30 with cooling 40; heat 0 with cooling 0 is red.
        if (kind != ComputerKind.LAPTOP) {
            // Heat is only shown for non-laptop machines.
            tooltip.add(Component.translatable("tooltip.laptopmod.heat",
                            LaptopStorage.heat(parts), LaptopStorage.cooling(parts))
                    .withStyle(LaptopStorage.cooling(parts) >= LaptopStorage.heat(parts) && LaptopStorage.cooling(parts) > 0
                            ? ChatFormatting.AQUA : ChatFormatting.RED));
        }
        tooltip.add(Component.translatable(kind == ComputerKind.LAPTOP
                ? "tooltip.laptopmod.laptop.hint" : "tooltip.laptopmod.mains.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
