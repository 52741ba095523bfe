package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.InternetCardItem;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.netinfra.FiberPort;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The modem: a powered radio unit that lets a player reach the computers
 * within {@link #RANGE} blocks. It is powered either by an adjacent running
 * desktop tower or by drawing from the cable grid, and it can hold an internet
 * card. Using the block cycles through the reachable computers and reports
 * each one's name, location and running state; sneak-using opens the selected
 * computer's GUI.
 */
public class ModemBlock extends DeviceBlock implements EntityBlock, CableDevice, FiberPort {
    /**
     * The codec always rebuilds the modem with these six fixed bounds, so a codec-decoded modem
     * gets this box whatever bounds the constructor was given elsewhere.
     */
    public static final MapCodec<ModemBlock> CODEC = simpleCodec(p -> new ModemBlock(p, 2.0, 0.0, 3.0, 14.0, 6.9, 12.0));
    /** Radius in blocks within which the modem finds computers. */
    public static final int RANGE = 16;
    /** Power drawn from the cable grid when no desktop feeds the modem. */
    public static final int WATTS = 30;

    public ModemBlock(BlockBehaviour.Properties p, double x1, double y1, double z1, double x2, double y2, double z2) {
        super(p, x1, y1, z1, x2, y2, z2);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ModemBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only run on the server. The type check makes the cast to ModemBlockEntity in the
        // lambda hold.
        if (!level.isClientSide && type == ModBlockEntities.MODEM.get()) {
            return (l, p, s, be) -> ModemBlockEntity.serverTick((ModemBlockEntity) be);
        }
        return null;
    }

    /**
     * The desktop tower feeding the modem: the nearest desktop within the
     * surrounding 3x3x3 cube, ties broken by block position so the choice is
     * stable between equidistant neighbours.
     */
    @Nullable
    public static LaptopBlockEntity feeder(Level level, BlockPos pos) {
        LaptopBlockEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // betweenClosed may hand out one reused mutable position, so only the block entity is
        // kept, never p. The modem's own position is in the cube but can never be a
        // LaptopBlockEntity.
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-1,-1,-1), pos.offset(1,1,1)))
            if (level.getBlockEntity(p) instanceof LaptopBlockEntity c && isDesktop(c)) {
                double d = p.distSqr(pos);
                // Without the asLong tie-break, two desktops at equal distance would be picked by
                // iteration order, and fedBy could count a modem for both.
                if (best == null || d < bestDist || (d == bestDist && p.asLong() < best.getBlockPos().asLong())) {
                    best = c;
                    bestDist = d;
                }
            }
        return best;
    }

    /** Only a *desktop* tower can feed a modem. */
    private static boolean isDesktop(LaptopBlockEntity c) {
        return c.getBlockState().getBlock() instanceof TowerBlock
                && c.getComputer().getItem() instanceof ComputerItem ci
                && ci.kind == ComputerKind.DESKTOP;
    }

    /** Number of adjacent modems for which {@code desktop} is the feeder. */
    public static int fedBy(Level level, LaptopBlockEntity desktop) {
        if (!isDesktop(desktop)) return 0;
        BlockPos pos = desktop.getBlockPos();
        int n = 0;
        // A modem's feeder lies within one block on every axis, so scanning the desktop's own cube
        // finds every modem that could have chosen it.
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-1,-1,-1), pos.offset(1,1,1)))
            if (level.getBlockState(p).getBlock() instanceof ModemBlock)
                if (feeder(level, p) == desktop) n++;
        return n;
    }

    /** Is any active router in the modem's own chunk transmitting? */
    public static boolean hasTransmitter(Level level, BlockPos pos) {
        // Only the modem's own chunk is searched. A router one block away across a chunk border
        // does not count.
        for (BlockEntity be : level.getChunkAt(pos).getBlockEntities().values())
            if (be instanceof RouterBlock.RouterEntity r && r.active()) return true;
        return false;
    }

    /** Fed by a running adjacent desktop tower. */
    public static boolean desktopFed(Level level, BlockPos pos) {
        LaptopBlockEntity f = feeder(level, pos);
        return f != null && f.isRunning();
    }

    /** Why a modem is online or not. */
    public enum Link { ONLINE, NO_POWER, NO_TRANSMITTER }

    /**
     * The status of a modem: it needs power, and then either an active router
     * in its chunk or a seated card whose server is running.
     */
    public static Link link(Level level, BlockPos pos) {
        // Power is checked first, so an unpowered modem reports NO_POWER even when a transmitter
        // or online card exists.
        if (!powered(level, pos)) return Link.NO_POWER;
        return (hasTransmitter(level, pos) || cardOnline(level, pos)) ? Link.ONLINE : Link.NO_TRANSMITTER;
    }

    /**
     * Is this modem receiving power at {@code pos}? Either a desktop feed or the
     * grid draw its block entity made on its last slow tick. Does not draw power
     * itself.
     */
    public static boolean powered(Level level, BlockPos pos) {
        if (desktopFed(level, pos)) return true;
        // gridFed is refreshed only every 20 ticks, so this can lag the grid by up to a second.
        return level.getBlockEntity(pos) instanceof ModemBlockEntity me && me.gridFed;
    }

    /** Is the internet card seated in the modem linked to a <b>running</b> server? */
    private static boolean cardOnline(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof ModemBlockEntity me
                && !me.card.isEmpty()
                && InternetCardItem.runningServer(level.getServer(), me.card) != null;
    }

    /**
     * Whether the modem shares internet: it must be <b>powered</b> (see
     * {@link #powered}) and carry a card whose server is <b>online</b>. No
     * transmitter is required. Always false on the client.
     */
    public static boolean sharesInternet(Level level, BlockPos pos) {
        return !level.isClientSide && powered(level, pos) && cardOnline(level, pos);
    }

    /** Seat or swap the internet card in the modem. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.getItem() instanceof InternetCardItem && level.getBlockEntity(pos) instanceof ModemBlockEntity me) {
            if (level.isClientSide) return ItemInteractionResult.SUCCESS;
            ItemStack old = me.card;
            // Take the one-card copy before shrinking. Shrinking first could leave an empty stack
            // to copy. Creative players keep their held card.
            me.card = stack.copyWithCount(1);
            if (!player.getAbilities().instabuild) stack.shrink(1);
            // The replaced card goes to the inventory, or is dropped at the player when the
            // inventory is full, so it is never lost.
            if (!old.isEmpty() && !player.getInventory().add(old)) player.drop(old, false);
            me.setChanged();
            level.playSound(null, pos, net.minecraft.sounds.SoundEvents.ITEM_FRAME_ADD_ITEM,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 1.3F);
            boolean running = InternetCardItem.runningServer(level.getServer(), me.card) != null;
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    InternetCardItem.server(me.card) == null ? "message.laptopmod.modem_card_unlinked"
                    : running ? "message.laptopmod.modem_card_in" : "message.laptopmod.modem_card_server_off"), true);
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a change to a different block ejects the card. Same-block state changes, such as
        // facing, keep it. Clearing afterwards stops a second drop.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ModemBlockEntity me && !me.card.isEmpty()) {
            Block.popResource(level, pos, me.card);
            me.card = ItemStack.EMPTY;
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    /**
     * All placed laptops within {@code RANGE} blocks (Euclidean) of the modem,
     * sorted nearest-first. Only loaded chunks overlapping the range are scanned.
     */
    public static List<LaptopBlockEntity> computersInRange(Level level, BlockPos pos) {
        List<LaptopBlockEntity> out = new ArrayList<>();
        int r = RANGE;
        // An arithmetic shift floors negative coordinates to the right chunk. For x = -5: (-21)>>4
        // = -2 and 11>>4 = 0, so chunks -2..0 are scanned.
        int cx0 = (pos.getX() - r) >> 4, cx1 = (pos.getX() + r) >> 4;
        int cz0 = (pos.getZ() - r) >> 4, cz1 = (pos.getZ() + r) >> 4;
        for (int cx = cx0; cx <= cx1; cx++)
            for (int cz = cz0; cz <= cz1; cz++) {
                // Unloaded chunks are skipped rather than loaded, so computers in them are not
                // listed.
                if (!level.hasChunk(cx, cz)) continue;
                for (BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values())
                    if (be instanceof LaptopBlockEntity c && c.getBlockPos().distSqr(pos) <= r * r)
                        out.add(c);
            }
        // The list is rebuilt on every use. A stored index can point at a different computer once
        // laptops are added, removed or moved.
        out.sort(Comparator.comparingDouble(c -> c.getBlockPos().distSqr(pos)));
        return out;
    }

    /**
     * Using the block cycles to the next reachable computer and reports its
     * name, location and running state. Sneak-using opens the selected
     * computer's GUI instead. Handled server-side only.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof ModemBlockEntity me))
            return InteractionResult.PASS;
        Link link = link(level, pos);
        if (link == Link.NO_POWER) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.laptopmod.modem_no_power"), true);
            return InteractionResult.CONSUME;
        }
        if (link == Link.NO_TRANSMITTER) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.laptopmod.modem_no_transmitter"), true);
            return InteractionResult.CONSUME;
        }
        List<LaptopBlockEntity> computers = computersInRange(level, pos);
        if (computers.isEmpty()) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.laptopmod.modem_none", RANGE), true);
            return InteractionResult.CONSUME;
        }
        // floorMod keeps a stale or negative saved index inside the current list. For example,
        // selected 7 with 3 computers gives 1.
        int index = Math.floorMod(me.selected, computers.size());
        // Sneaking opens the current selection without advancing it.
        if (player.isShiftKeyDown()) {
            LaptopBlockEntity target = computers.get(index);
            if (player instanceof net.minecraft.server.level.ServerPlayer sp
                    && target.getComputer().getItem() instanceof ComputerItem ci)
                LaptopMenu.open(sp, target.getBlockPos(), ci, true);
            return InteractionResult.CONSUME;
        }
        // normal click: cycle to the next name and remember it; the index wraps
        // back to 0 after the last so the same rotation can be walked again
        index = (index + 1) % computers.size();
        // setChanged makes the new selection part of the next save.
        me.selected = index; me.setChanged();
        LaptopBlockEntity c = computers.get(index);
        BlockPos p = c.getBlockPos();
        player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "message.laptopmod.modem_selected", index + 1, computers.size(),
                c.getComputer().getHoverName(), p.getX(), p.getY(), p.getZ(),
                net.minecraft.network.chat.Component.translatable(
                        c.isRunning() ? "message.laptopmod.on" : "message.laptopmod.off")), true);
        return InteractionResult.CONSUME;
    }

    public static class ModemBlockEntity extends BlockEntity {
        /** Index of the selected computer in the range list. */
        int selected;
        /** The seated internet card. */
        ItemStack card = ItemStack.EMPTY;
        /** Whether the last slow tick powered the modem from the cable grid. */
        boolean gridFed;
        /**
         * Starting at -1 makes the first tick run at once. After that, one run in every 20 ticks:
         * ticks 0, 20, 40…
         */
        private int timer = -1;
        public ModemBlockEntity(BlockPos pos, BlockState state) {
            super(ModBlockEntities.MODEM.get(), pos, state);
        }
        /**
         * Every 20 ticks, draws power from the cable grid unless a running
         * desktop already feeds the modem.
         */
        static void serverTick(ModemBlockEntity me) {
            if (me.timer >= 0 && ++me.timer < 20) return;
            me.timer = 0;
            Level lvl = me.level; BlockPos bp = me.worldPosition;
            // A desktop-fed modem never draws from the grid. gridFed is true only when drawCabled
            // returns 1.
            me.gridFed = !ModemBlock.desktopFed(lvl, bp)
                    && GridPower.drawCabled(lvl, bp, ModemBlock.WATTS, 20) == 1;
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            // gridFed and timer are not saved. After loading, gridFed is false until the first
            // tick, which runs immediately because timer restarts at -1.
            tag.putInt("selected", selected);
            if (!card.isEmpty()) tag.put("card", card.save(registries));
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            selected = tag.getInt("selected");
            // A missing or unparsable card loads as an empty slot.
            card = tag.contains("card")
                    ? ItemStack.parse(registries, tag.getCompound("card")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
        }
    }
}
