/*
 * Lamp blocks built from a fixed design table, where only designs with a light level above zero
 * get a block entity and a server ticker. That entity checks about once every 20 ticks, asks
 * GridPower.drawCabled for the design's watts from power boxes reached over cables (adjacent boxes
 * are ignored) and sets LIT only when the lamp is both wanted and fed. Right-clicks and redstone
 * edges change the wanted flag through set, which runs that check at once instead of waiting for
 * the next tick cycle. Decorative designs have no entity, stay lit and accept cable on any side.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Placeable lights: each design has a hitbox, a wall/floor/ceiling mount
 * and a light level.
 *
 * Designs that give light are switchable: they draw power over cables
 * while switched on and only light up when fed. Designs without light are
 * decorative, never switch and need no power.
 */
public class LampBlock extends DeviceBlock implements EntityBlock, CableDevice {
    /**
     * Picks the mount side returned by back and whether placement faces the clicked wall or the
     * player.
     */
    public enum Mount { CEILING, WALL, FLOOR }

    /**
     * The six doubles are the hitbox corners handed to the DeviceBlock constructor; finishes lists
     * the colour names parsed from the table.
     */
    public record Design(String id, Mount mount, int light,
                         List<String> finishes,
                         double x1, double y1, double z1, double x2, double y2, double z2) {
        /**
         * A light of 0, as for lamp_post, makes a design decorative: no entity, no ticker, no
         * switching.
         */
        public boolean switchable() { return light > 0; }

        /** Grid draw in watts while lit: the light level, plus 5 at full
         *  brightness. */
        public int watts() {
            if (light <= 0) return 0;
            // For example light 15 gives 15 + 5 = 20 watts, light 12 gives 12 and light 14 gives
            // 14.
            return light + (light >= 15 ? 5 : 0);
        }
    }

    /**
     * The codec rebuilds any lamp with the first design in DESIGNS, so that entry's position in
     * the list matters.
     */
    public static final MapCodec<LampBlock> CODEC = simpleCodec(p -> new LampBlock(p, LampBlock.DESIGNS.get(0)));

    private static Design d(String id, Mount mount, int light, String finishes,
                            double x1, double y1, double z1, double x2, double y2, double z2) {
        // The finishes string is split on bare commas with no trimming, so entries must be written
        // without spaces.
        return new Design(id, mount, light, List.of(finishes.split(",")), x1, y1, z1, x2, y2, z2);
    }

    /**
     * Each lamp block is constructed with one of these designs.
     */
    public static final List<Design> DESIGNS = List.of(
            d("ceiling_panel",      Mount.CEILING, 15, "white,black,silver",        2, 14.5,  2, 14, 16, 14),
            d("ceiling_dome",       Mount.CEILING, 15, "white,black,silver,gold",   3, 12,  3, 13, 16, 13),
            d("ceiling_spot",       Mount.CEILING, 12, "white,black,silver",        5, 14.5,  5, 11, 16, 11),
            d("ceiling_spot_trio",  Mount.CEILING, 14, "white,black,silver",        1, 14.5,  6, 15, 16, 10),
            d("ceiling_ring",       Mount.CEILING, 15, "black,white,gold",          3, 13,  3, 13, 16, 13),
            d("pendant_lamp",       Mount.CEILING, 14, "black,white,copper,gold",   4,  4,  4, 12, 16, 12),
            d("chandelier",         Mount.CEILING, 15, "gold,silver,black",         1,  7,  1, 15, 16, 15),
            d("fluorescent_tube",   Mount.CEILING, 15, "white,silver",              7, 13.5, 1,  9, 16, 15),
            d("fluorescent_double", Mount.CEILING, 15, "white,silver",              3, 13.5, 1, 13, 16, 15),
            d("fluorescent_panel",  Mount.CEILING, 15, "white,silver",              1, 14.5, 1, 15, 16, 15),
            d("fluorescent_batten", Mount.CEILING, 15, "silver,white",              1,  8.5, 5, 15, 16, 11),
            d("wall_sconce",        Mount.WALL,    13, "white,black,gold,copper",   5,  4, 10, 11, 12, 16),
            d("wall_lantern",       Mount.WALL,    14, "black,copper,gold",         5,  4,  7, 11, 14, 16),
            d("wall_strip",         Mount.WALL,    13, "white,black,silver",        1,  7, 13.5, 15, 9, 16),
            d("wall_bulkhead",      Mount.WALL,    13, "black,white,silver",        4,  4, 12, 12, 12, 16),
            d("wall_spot",          Mount.WALL,    12, "black,silver,white",        6,  6, 7, 10, 10, 16),
            d("wall_updown",        Mount.WALL,    13, "black,silver,white",       5.5, 2.5, 11, 10.5, 13.5, 16),
            d("lamp_post",          Mount.FLOOR,    0, "black,silver,green",        7,  0,  7, 9, 16, 9),
            d("street_lamp",        Mount.FLOOR,   15, "black,silver,green",        6,  0,  6, 10, 14, 10),
            d("street_lamp_double", Mount.FLOOR,   15, "black,silver,green",        6,  0,  6, 10, 14, 10),
            d("globe_lamp",         Mount.FLOOR,   15, "black,green,white",         4.5, 0, 4.5, 11.5, 16, 11.5),
            d("post_lantern",       Mount.FLOOR,   15, "black,green,gold",          5,  0,  5, 11, 16, 11),
            d("bollard",            Mount.FLOOR,   11, "black,silver,white",        5,  0,  5, 11, 10, 11),
            d("garden_lamp",        Mount.FLOOR,   10, "black,copper",             5.5, 0, 5.5, 10.5, 10, 10.5),
            d("floodlight",         Mount.FLOOR,   15, "black,silver",              5,  0,  4, 11, 9, 10),
            d("ground_light",       Mount.FLOOR,   12, "silver,black",              4,  0,  4, 12, 1.5, 12),
            d("floor_lamp",         Mount.FLOOR,   14, "white,black,gold",         4, 0, 4, 12, 16, 12),
            d("table_lamp",         Mount.FLOOR,   12, "white,black,gold",         5,  0,  5, 11, 10, 11)
    );

    /**
     * LIT is what lightOf reads, so it alone decides whether a lamp gives light.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /**
     * POWERED stores the last seen redstone signal so neighborChanged acts only when that signal
     * changes.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public final Design design;

    public LampBlock(Properties props, Design design) {
        super(props, design.x1(), design.y1(), design.z1(), design.x2(), design.y2(), design.z2());
        this.design = design;
        // LIT defaults to true here, but getStateForPlacement overrides it for switchable designs.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LIT, true)
                .setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT, POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction clicked = ctx.getClickedFace();
        // Wall lamps mount flush on the clicked wall; everything else
        // faces the player.
        Direction facing = design.mount() == Mount.WALL && clicked.getAxis().isHorizontal()
                ? clicked : ctx.getHorizontalDirection().getOpposite();
        // Recording the signal present at placement keeps an already powered spot from counting as
        // a rising edge on the next neighbour update.
        boolean powered = ctx.getLevel().hasNeighborSignal(ctx.getClickedPos());
        // Switchable lamps are placed dark and light only after their first power check;
        // decorative ones are lit for good.
        return defaultBlockState().setValue(FACING, facing)
                .setValue(POWERED, powered)
                .setValue(LIT, !design.switchable());
    }

    /** The side the lamp is mounted from. */
    public Direction back(BlockState state) {
        // Ceiling lamps hang from above, floor lamps stand on the block below, and wall lamps hang
        // on the side opposite the way they face.
        return switch (design.mount()) {
            case CEILING -> Direction.UP;
            case WALL -> state.getValue(FACING).getOpposite();
            case FLOOR -> Direction.DOWN;
        };
    }

    /**
     * For example, a switchable floor lamp takes cable only on its DOWN side, and a wall lamp
     * facing north only on its south side.
     */
    @Override
    public boolean acceptsCable(BlockState state, Direction side) {
        // Switchable lamps wire in only through their mount side; decorative
        // ones accept cable from any side.
        return !design.switchable() || side == back(state);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Without an entity, set returns false for decorative lamps and no power is ever drawn.
        return design.switchable() ? new LampEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Ticking runs only on the server and only for the lamp entity type, so the cast in the
        // lambda is safe from mismatched types.
        if (level.isClientSide || !design.switchable() || type != ModBlockEntities.LAMP.get()) return null;
        return (l, p, s, be) -> LampEntity.serverTick((LampEntity) be);
    }

    /**
     * Returns false when no lamp entity sits at pos; the click sound plays only when wanted really
     * changes.
     */
    public static boolean set(Level level, BlockPos pos, boolean on) {
        if (level.getBlockEntity(pos) instanceof LampEntity lamp) {
            if (lamp.wanted != on) {
                lamp.wanted = on;
                lamp.setChanged();
                level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON,
                        SoundSource.BLOCKS, 0.3F, on ? 0.9F : 0.7F);
            }
            lamp.check();   // re-check power right away
            return true;
        }
        return false;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!design.switchable()) return InteractionResult.PASS;  // decorative lamps don't switch
        // Works on the server only; the client just reports success so the hand swing shows.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof LampEntity lamp) {
            set(level, pos, !lamp.wanted);
            // Because set has just run check, fed already reflects this attempt, so the warning
            // appears only when switching on found no power.
            if (lamp.wanted && !lamp.fed) {
                player.displayClientMessage(Component.translatable("message.laptopmod.lamp_no_power"), true);
            }
        }
        // sidedSuccess(level.isClientSide) yields SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Redstone switches a switchable lamp: the rising edge turns it on,
     *  the falling edge turns it off. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   Block block, BlockPos from, boolean moving) {
        super.neighborChanged(state, level, pos, block, from, moving);
        if (level.isClientSide) return;
        boolean powered = level.hasNeighborSignal(pos);
        if (powered == state.getValue(POWERED)) return;
        // Flag 2 sends the new state to clients without notifying neighbours; decorative lamps
        // still track POWERED but never switch.
        level.setBlock(pos, state.setValue(POWERED, powered), 2);
        if (design.switchable()) set(level, pos, powered);
    }

    /**
     * The light a lamp in the given state gives: the design's light level
     * while lit, otherwise nothing.
     */
    public static int lightOf(Design design, BlockState state) {
        // Callers pass the lamp's own design, since the state carries only LIT and not the light
        // level.
        return state.getValue(LIT) ? design.light() : 0;
    }

    /**
     * Holds the switch state and last power result; only wanted survives a save, fed is
     * recomputed.
     */
    public static class LampEntity extends NamedDeviceEntity {
        boolean wanted = true;   // switched on unless switched off
        boolean fed;             // whether the last check got power
        /**
         * Starts at -1 so the first server tick after placing or loading runs a check at once.
         */
        private int timer = -1;

        public LampEntity(BlockPos pos, BlockState state) {
            super(ModBlockEntities.LAMP.get(), pos, state);
        }

        public boolean wanted() { return wanted; }
        public boolean fed() { return fed; }

        public Design design() { return ((LampBlock) getBlockState().getBlock()).design; }

        void check() {
            // The client has no power to draw, and level is null before the entity joins a world.
            if (level == null || level.isClientSide) return;
            // Resetting to 0 restarts the 20-tick count, so a check triggered by set also delays
            // the next timed one.
            timer = 0;
            // drawCabled needs watts * 20 / 20, i.e. one second's energy per check: a light-15
            // lamp drains 20 each time; a switched-off lamp skips the draw entirely thanks to the
            // short-circuit.
            fed = wanted && GridPower.drawCabled(level, worldPosition, design().watts(), 20)
                    == GridPower.OK;
            BlockState st = getBlockState();
            boolean lit = wanted && fed;
            // Flag 3 updates neighbours and clients; the state is written only when LIT actually
            // changes, avoiding redundant block updates every second.
            if (st.getValue(LIT) != lit) level.setBlock(worldPosition, st.setValue(LIT, lit), 3);
        }

        static void serverTick(LampEntity l) {
            // Pre-increment means checks fall on ticks 20, 40 and so on after the last one.
            if (l.timer < 0 || ++l.timer >= 20) l.check();
        }

        /**
         * A blank or whitespace-only name clears the custom name instead of storing an empty one.
         */
        public void rename(String s) { setCustomName(s.isBlank() ? null : Component.literal(s)); }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider r) {
            super.saveAdditional(tag, r);
            // fed is not saved because the first tick after loading recomputes it.
            tag.putBoolean("wanted", wanted);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider r) {
            super.loadAdditional(tag, r);
            // A missing key reads as true, matching the field's default for lamps saved before the
            // flag existed or never switched.
            wanted = !tag.contains("wanted") || tag.getBoolean("wanted");
        }
    }
}
