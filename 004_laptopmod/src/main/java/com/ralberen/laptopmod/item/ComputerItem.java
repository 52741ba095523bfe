/*
 * Item form of a laptop, desktop or server shell, limited to one per stack. On the server,
 * right-clicking opens the computer menu for the holding hand. Sneaking with redstone in the other
 * hand instead tops up the battery kept in the stack's parts through LaptopStorage. Clicking a
 * block places the kind's block, stamps tier and style onto blocks with those properties, and
 * stores a one-item copy of the stack in the block entity. The tooltip reads the same part list to
 * show fill, power and, for desktops and servers, heat against cooling.
 */
package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.TowerBlock;
import com.ralberen.laptopmod.menu.LaptopMenu;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Shell item — laptop / desktop / server. Holds its parts in the item stack. */
public class ComputerItem extends Item {
    /** Charge granted by shift+right-clicking with redstone in the other hand: 12 Wh. */
    public static final int REDSTONE_CHARGE = 1200;

    /**
     * Chooses the block ModBlocks.placedBlock returns, whether the tooltip shows heat, and which
     * hint line it ends with.
     */
    public final ComputerKind kind;
    /**
     * Written into the TIER block property on placement and shown in the tooltip.
     */
    public final int tier;
    /**
     * Shell-body variant, written into the STYLE block property together with the tier.
     */
    public final int style;

    public ComputerItem(Properties properties, ComputerKind kind, int tier, int style) {
        // A shell carries its parts in its own stack data, so stacks are capped at one.
        super(properties.stacksTo(1));
        this.kind = kind;
        this.tier = tier;
        this.style = style;
    }

    // --- opening the GUI ---

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success, and charging and the menu happen on the server, so the
        // two sides never both act.
        if (level.isClientSide) {
            return InteractionResultHolder.success(stack);
        }
        ItemStack other = player.getItemInHand(hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (player.isShiftKeyDown() && other.is(Items.REDSTONE)) {
            // Only a positive amount spends redstone; a zero result means there is no battery or
            // it is already full.
            if (LaptopStorage.addCharge(stack, REDSTONE_CHARGE) > 0) {
                // Creative players keep their redstone.
                if (!player.getAbilities().instabuild) {
                    other.shrink(1);
                }
            } else {
                // no battery, or it is already full — keep the redstone
                player.displayClientMessage(Component.translatable("message.laptopmod.no_battery_or_full"), true);
            }
            // Charging ends the click here, so the menu does not also open.
            return InteractionResultHolder.success(stack);
        }
        if (player instanceof ServerPlayer sp) {
            // The hand is passed along so the menu works on the stack in that hand.
            LaptopMenu.open(sp, hand, this);
        }
        return InteractionResultHolder.success(stack);
    }

    // --- placing computers in the world ---

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Sneaking skips placement and returns PASS, leaving the click to use() for charging or
        // the menu.
        if (player != null && player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        Level level = context.getLevel();
        BlockPlaceContext place = new BlockPlaceContext(context);
        // canPlace only checks that the target position is replaceable; survival and entity
        // collisions are checked below.
        if (!place.canPlace()) {
            return InteractionResult.FAIL;
        }
        BlockPos pos = place.getClickedPos();
        // getStateForPlacement may return null, which fails the placement below.
        BlockState state = ModBlocks.placedBlock(kind).getStateForPlacement(place);
        // Only blocks carrying the TIER property take tier and style, and both values are set
        // together.
        if (state != null && state.hasProperty(TowerBlock.TIER)) {
            state = state.setValue(TowerBlock.TIER, tier).setValue(TowerBlock.STYLE, style);
        }
        // isUnobstructed with an empty collision context fails when an entity stands inside the
        // new block's shape.
        if (state == null || !state.canSurvive(level, pos)
                || !level.isUnobstructed(state, pos, CollisionContext.empty())) {
            return InteractionResult.FAIL;
        }
        if (!level.isClientSide) {
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(pos, state, 3);
            if (level.getBlockEntity(pos) instanceof LaptopBlockEntity be) {
                // The one-item copy is taken before the shrink below, so the block entity keeps
                // its own stack with all parts.
                be.setComputer(context.getItemInHand().copyWithCount(1));
            }
            level.playSound(null, pos, SoundEvents.METAL_PLACE, SoundSource.BLOCKS, 1.0F, 1.0F);
            level.gameEvent(GameEvent.BLOCK_PLACE, pos, GameEvent.Context.of(player, state));
            // With no player the item is always consumed; only creative players keep it.
            if (player == null || !player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        // SUCCESS on the client, which swings the arm, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    // --- visuals & tooltip ---

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Charging and part edits rewrite the stack's data in place, so returning only slotChanged
        // stops the held item re-equipping on each of those updates.
        return slotChanged;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.tier", tier).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.laptopmod.chassis", tier).withStyle(ChatFormatting.DARK_AQUA));
        // The part list is read once and reused for capacity, power and heat.
        List<ItemStack> parts = LaptopStorage.readParts(stack);
        int capacity = LaptopStorage.capacity(parts);
        tooltip.add(Component.translatable("tooltip.laptopmod.laptop.capacity",
                        LaptopStorage.fillPercent(LaptopStorage.usedItems(stack), capacity))
                .withStyle(ChatFormatting.GRAY));
        // slot 4 holds the power part (battery or PSU)
        ItemStack power = parts.get(4);
        // A battery shows stored against maximum watt-hours, a PSU shows the parts' total draw
        // against its rating, and any other item or an empty slot gives the red no-battery line.
        if (power.getItem() instanceof BatteryItem b) {
            tooltip.add(Component.translatable("tooltip.laptopmod.battery.charge",
                            BatteryItem.wh(BatteryItem.getCharge(power)), BatteryItem.wh(b.maxCharge()))
                    .withStyle(ChatFormatting.GREEN));
        } else if (power.getItem() instanceof PartItem psu && psu.type == PartType.PSU) {
            tooltip.add(Component.translatable("tooltip.laptopmod.load",
                            LaptopStorage.watts(parts), PartSpecs.psuWatts(psu.kind, psu.tier, psu.step))
                    .withStyle(ChatFormatting.GREEN));
        } else {
            tooltip.add(Component.translatable("tooltip.laptopmod.laptop.no_battery").withStyle(ChatFormatting.RED));
        }
        if (kind != ComputerKind.LAPTOP) {
            // Aqua only when cooling is positive and at least the heat, as in the NO_COOLER and
            // OVERHEAT checks: heat 120 with cooling 150 is aqua, while heat 0 with cooling 0 is
            // red.
            tooltip.add(Component.translatable("tooltip.laptopmod.heat",
                            LaptopStorage.heat(parts), LaptopStorage.cooling(parts))
                    .withStyle(LaptopStorage.cooling(parts) >= LaptopStorage.heat(parts)
                            && LaptopStorage.cooling(parts) > 0 ? ChatFormatting.AQUA : ChatFormatting.RED));
        }
        tooltip.add(Component.translatable(kind == ComputerKind.LAPTOP
                ? "tooltip.laptopmod.laptop.hint" : "tooltip.laptopmod.mains.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
