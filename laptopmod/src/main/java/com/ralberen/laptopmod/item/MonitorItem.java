/*
 * Places a monitor block from its item and lists its panel specs in the tooltip. useOn builds a
 * placement context, gets the state from the block matching this spec, and checks survival and
 * obstruction; if the block overhangs, it also checks the two side positions. Only when every
 * check passes does the server set the monitor and wing blocks, play a sound, emit a placement
 * event and consume one item. The client changes nothing in the world and just reports the sided
 * result.
 */
package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.block.MonitorBlock;
import com.ralberen.laptopmod.block.MonitorWingBlock;
import com.ralberen.laptopmod.registry.ModBlocks;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * A monitor as an item. The tier sets size, resolution and refresh; the category sets the designs.
 * Placing a monitor whose block overhangs also places a wing block on each side.
 */
public class MonitorItem extends PartItem {

    public final MonitorSpecs.Monitor spec;

    public MonitorItem(Item.Properties properties, MonitorSpecs.Monitor spec) {
        // The spec supplies the part tier; null is passed as the kind, and the spec is kept for
        // placement and tooltip use.
        super(properties, null, PartType.MONITOR, spec.tier());
        this.spec = spec;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Sneaking returns PASS, so this item does not place anything and other interactions can
        // proceed.
        if (player != null && player.isShiftKeyDown()) return InteractionResult.PASS;

        Level level = context.getLevel();
        BlockPlaceContext place = new BlockPlaceContext(context);
        if (!place.canPlace()) return InteractionResult.FAIL;

        BlockPos pos = place.getClickedPos();
        MonitorBlock block = ModBlocks.monitor(spec);
        BlockState state = block.getStateForPlacement(place);
        // The state can be null when the block refuses placement; any failed check returns FAIL
        // before the world is touched.
        if (state == null || !state.canSurvive(level, pos) || !level.isUnobstructed(state, pos, CollisionContext.empty())) {
            return InteractionResult.FAIL;
        }

        Direction facing = state.getValue(MonitorBlock.FACING);
        // Wings are one block to each side, left (-1) first and right (+1) second; the loop below
        // relies on this order when it sets RIGHT from i == 1.
        BlockPos[] wings = block.overhang() > 0
                ? new BlockPos[] {MonitorBlock.side(pos, facing, -1), MonitorBlock.side(pos, facing, 1)}
                : new BlockPos[0];
        // All wing positions are checked before any block is set, so a blocked side never leaves a
        // monitor without its wings. A replaceable spot holding water passes, while one holding
        // lava fails.
        for (BlockPos w : wings) {
            // Wings need replaceable space; water is allowed, other fluids are not.
            if (!level.getBlockState(w).canBeReplaced() || !level.getFluidState(w).isEmpty()
                    && !level.getFluidState(w).is(FluidTags.WATER)) {
                if (player != null) {
                    player.displayClientMessage(Component.translatable("message.laptopmod.monitor_no_room"), true);
                }
                return InteractionResult.FAIL;
            }
        }

        // sidedSuccess reports success on both sides, but only the server writes blocks and
        // consumes the item.
        if (!level.isClientSide) {
            level.setBlock(pos, state, Block.UPDATE_ALL);
            for (int i = 0; i < wings.length; i++) {
                BlockState wing = ModBlocks.MONITOR_WING.get().defaultBlockState()
                        .setValue(MonitorWingBlock.FACING, facing)
                        .setValue(MonitorWingBlock.RIGHT, i == 1);
                level.setBlock(wings[i], wing, Block.UPDATE_ALL);
            }
            level.playSound(null, pos, SoundEvents.METAL_PLACE, SoundSource.BLOCKS, 1.0F, 1.2F);
            level.gameEvent(GameEvent.BLOCK_PLACE, pos, GameEvent.Context.of(player, state));
            // With no player the item is always consumed; in instant-build mode it is kept.
            if (player == null || !player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void appendPartLines(List<Component> tooltip) {
        // The category id picks the translation key, e.g. gaming gives
        // tooltip.laptopmod.monitor.category.gaming.
        tooltip.add(Component.translatable("tooltip.laptopmod.monitor.category." + spec.category().id)
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.laptopmod.monitor.size",
                        trim(spec.inches()), spec.resolution(), spec.refreshHz())
                .withStyle(ChatFormatting.BLUE));
        double speed = ComputerStatus.screenSpeed(spec.refreshHz());
        // Locale.ROOT keeps the decimal point the same on every system locale.
        tooltip.add(Component.translatable("tooltip.laptopmod.screen.speed",
                String.format(Locale.ROOT, "%.2f", speed)).withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("tooltip.laptopmod.monitor.perk." + spec.category().id)
                .withStyle(ChatFormatting.GREEN));
        tooltip.add(Component.translatable("tooltip.laptopmod.monitor.place").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Whole sizes print without a fraction: 27.0 gives "27", while 15.6 stays "15.6".
     */
    private static String trim(double v) {
        return v == Math.rint(v) ? String.valueOf((int) v) : String.valueOf(v);
    }
}
