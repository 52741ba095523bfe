/*
 * A modem block that gets power either from a running desktop tower in the 3x3x3 cube around it
 * or, when no tower feeds it, from the cable grid. The grid check runs on the server every 20
 * ticks and is cached in the block entity. link() combines power with a transmitter check (an
 * active router in the same chunk, or an installed internet card whose server is running) and
 * gates right-clicks. Plain clicks cycle a stored index through computers within RANGE, nearest
 * first. Sneak-clicks open LaptopMenu for the selected one. The card lives in the block entity, is
 * swapped by using a card item on the block, and drops when the block is replaced by another
 * block.
 */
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

public class ModemBlock extends DeviceBlock implements EntityBlock, CableDevice, FiberPort {
    public static final MapCodec<ModemBlock> CODEC = simpleCodec(p -> new ModemBlock(p, 2, 0, 3, 14, 6.9, 12));

    /** Range in blocks. */
    public static final int RANGE = 16;
    /** Power drawn from the cable grid when no desktop feeds the modem. */
    public static final int WATTS = 30;

    public ModemBlock(BlockBehaviour.Properties properties, double x1, double y1, double z1, double x2, double y2, double z2) {
        super(properties, x1, y1, z1, x2, y2, z2);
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
        // Clients get no ticker, so gridFed is only computed on the server. The cast in the lambda
        // holds because a ticker is only returned when the type is the modem entity type.
        return level.isClientSide || type != ModBlockEntities.MODEM.get() ? null
                : (l, p, s, be) -> ModemBlockEntity.serverTick((ModemBlockEntity) be);
    }

    /** The tower feeding this modem's block, if any: nearest desktop in the 3x3x3 around it. */
    @Nullable
    public static LaptopBlockEntity feeder(Level level, BlockPos pos) {
        // Scans all 27 positions, the modem's own included, but only towers holding a desktop
        // computer qualify. A face neighbour has distSqr 1, an edge neighbour 2 and a corner 3, so
        // face-adjacent towers win.
        LaptopBlockEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
            if (!(level.getBlockEntity(p) instanceof LaptopBlockEntity c) || !isDesktop(c)) continue;
            double d = p.distSqr(pos);
            // Equal distances are settled by the smaller packed position. For towers at +1 and -1
            // on x, both at distSqr 1, the result does not depend on iteration order. fedBy relies
            // on that to compare results by identity.
            if (best == null || d < bestDist || (d == bestDist && p.asLong() < best.getBlockPos().asLong())) {
                best = c;
                bestDist = d;
            }
        }
        return best;
    }

    private static boolean isDesktop(LaptopBlockEntity c) {
        return c.getBlockState().getBlock() instanceof TowerBlock
                && c.getComputer().getItem() instanceof ComputerItem item
                && item.kind == ComputerKind.DESKTOP;
    }

    /** How many modems a given desktop tower is currently feeding. */
    public static int fedBy(Level level, LaptopBlockEntity desktop) {
        // The 3x3x3 relation is symmetric: a modem lies in the desktop's cube exactly when the
        // desktop lies in the modem's cube. Scanning around the desktop therefore finds every
        // candidate modem, and feeder() decides which desktop each one actually draws from.
        if (!isDesktop(desktop)) return 0;
        BlockPos pos = desktop.getBlockPos();
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1)))
            if (level.getBlockState(p).getBlock() instanceof ModemBlock && feeder(level, p) == desktop)
                n++;
        return n;
    }

    /** Whether an active router exists in this chunk (radio reach). */
    public static boolean hasTransmitter(Level level, BlockPos pos) {
        // Only the chunk containing pos is scanned, so an active router one block away across a
        // chunk border does not count.
        for (BlockEntity be : level.getChunkAt(pos).getBlockEntities().values())
            if (be instanceof RouterBlock.RouterEntity r && r.active()) return true;
        return false;
    }

    /** True when the modem's feeding tower is running. */
    public static boolean desktopFed(Level level, BlockPos pos) {
        LaptopBlockEntity desktop = feeder(level, pos);
        return desktop != null && desktop.isRunning();
    }

    public enum Link { ONLINE, NO_POWER, NO_TRANSMITTER }

    /** Precedence: no power (running desktop or cable grid) first, then no transmitter
     * (router in this chunk or an installed card whose server is running). */
    public static Link link(Level level, BlockPos pos) {
        // Power is checked first, so an unpowered modem reports NO_POWER even when a transmitter
        // is present.
        if (!powered(level, pos)) return Link.NO_POWER;
        if (!hasTransmitter(level, pos) && !cardOnline(level, pos)) return Link.NO_TRANSMITTER;
        return Link.ONLINE;
    }

    /** Running desktop feeding it, or the cable grid. */
    public static boolean powered(Level level, BlockPos pos) {
        // gridFed is written only by the server ticker and is not saved. After a load it reads
        // false until the first tick, which runs at once because timer starts at -1.
        return desktopFed(level, pos)
                || level.getBlockEntity(pos) instanceof ModemBlockEntity m && m.gridFed;
    }

    private static boolean cardOnline(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof ModemBlockEntity m
                && !m.card.isEmpty()
                && InternetCardItem.runningServer(level.getServer(), m.card) != null;
    }

    /** Whether a connected, powered modem may share the installed card's Internet with nearby laptops. */
    public static boolean sharesInternet(Level level, BlockPos pos) {
        // Unlike link(), this needs the card path specifically; a router in the chunk alone does
        // not let the modem share Internet.
        return !level.isClientSide && powered(level, pos) && cardOnline(level, pos);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Any internet card swaps with the installed one. Only a single copy goes in, the held
        // stack shrinks unless the player is in creative, and the previous card goes to the
        // inventory or is dropped if the inventory is full.
        if (stack.getItem() instanceof InternetCardItem && level.getBlockEntity(pos) instanceof ModemBlockEntity modem) {
            if (!level.isClientSide) {
                ItemStack old = modem.card;
                modem.card = stack.copyWithCount(1);
                if (!player.getAbilities().instabuild) stack.shrink(1);
                if (!old.isEmpty() && !player.getInventory().add(old)) player.drop(old, false);
                // setChanged marks the new card for saving, since saveAdditional writes it.
                modem.setChanged();
                level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM,
                        SoundSource.BLOCKS, 0.8F, 1.3F);
                // The message checks the card in order: no linked server gives unlinked, then a
                // running server gives card in, otherwise server off.
                boolean running = InternetCardItem.runningServer(level.getServer(), modem.card) != null;
                player.displayClientMessage(Component.translatable(
                        InternetCardItem.server(modem.card) == null ? "message.laptopmod.modem_card_unlinked"
                        : running ? "message.laptopmod.modem_card_in"
                        : "message.laptopmod.modem_card_server_off"), true);
            }
            // Success is reported on both sides, while the swap itself happens only on the server.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Comparing blocks rather than states means changes that keep the same block do not eject
        // the card. Emptying the field afterwards leaves the entity without the dropped stack.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ModemBlockEntity modem
                && !modem.card.isEmpty()) {
            Block.popResource(level, pos, modem.card);
            modem.card = ItemStack.EMPTY;
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    /** Computers within modem range, nearest first, for cycling. */
    public static List<LaptopBlockEntity> computersInRange(Level level, BlockPos pos) {
        List<LaptopBlockEntity> out = new ArrayList<>();
        int r = RANGE;
        // Shift binds looser than + and -, so this is (x - r) >> 4. The arithmetic shift floors
        // negatives: x = -5 gives -21 >> 4 = -2 and 11 >> 4 = 0, so chunks -2 through 0.
        int cx0 = pos.getX() - r >> 4, cx1 = pos.getX() + r >> 4;
        int cz0 = pos.getZ() - r >> 4, cz1 = pos.getZ() + r >> 4;
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
            // Unloaded chunks are skipped, so computers in them never appear in the list.
            if (!level.hasChunk(cx, cz)) continue;
            for (BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values())
                if (be instanceof LaptopBlockEntity c && c.getBlockPos().distSqr(pos) <= r * r) out.add(c);
        }
        // List.sort is stable, so computers at equal distance keep the order in which the chunk
        // scan found them.
        out.sort(Comparator.comparingDouble(c -> c.getBlockPos().distSqr(pos)));
        return out;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // All checks and messages happen on the server; the client only reports success.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof ModemBlockEntity modem)) return InteractionResult.PASS;
        switch (link(level, pos)) {
            case NO_POWER -> {
                player.displayClientMessage(Component.translatable("message.laptopmod.modem_no_power"), true);
                return InteractionResult.CONSUME;
            }
            case NO_TRANSMITTER -> {
                player.displayClientMessage(Component.translatable("message.laptopmod.modem_no_transmitter"), true);
                return InteractionResult.CONSUME;
            }
            default -> {}
        }
        List<LaptopBlockEntity> computers = computersInRange(level, pos);
        if (computers.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.laptopmod.modem_none", RANGE), true);
            return InteractionResult.CONSUME;
        }
        // The list can shrink or grow between clicks, so the stored index is wrapped. For example,
        // selected 5 with 3 computers gives index 2. A sneak-click opens that computer without
        // advancing.
        int index = Math.floorMod(modem.selected, computers.size());
        if (player.isShiftKeyDown()) {
            LaptopBlockEntity target = computers.get(index);
            if (player instanceof ServerPlayer sp
                    && target.getComputer().getItem() instanceof ComputerItem item)
                LaptopMenu.open(sp, target.getBlockPos(), item, true);
            return InteractionResult.CONSUME;
        }
        // A plain click advances before reporting. With 3 computers and selected 0 the message
        // shows 2/3, and with one computer it always stays at 1/1.
        index = (index + 1) % computers.size();
        modem.selected = index;
        modem.setChanged();
        LaptopBlockEntity c = computers.get(index);
        BlockPos p = c.getBlockPos();
        player.displayClientMessage(Component.translatable("message.laptopmod.modem_selected",
                index + 1, computers.size(), c.getComputer().getHoverName(),
                p.getX(), p.getY(), p.getZ(),
                Component.translatable(c.isRunning() ? "message.laptopmod.on" : "message.laptopmod.off")), true);
        return InteractionResult.CONSUME;
    }

    public static class ModemBlockEntity extends BlockEntity {
        /**
         * Raw selection index; it may exceed the current list size and is wrapped with floorMod on
         * use.
         */
        int selected;
        ItemStack card = ItemStack.EMPTY;
        /**
         * True only when the last grid draw returned exactly 1.
         */
        boolean gridFed;
        /**
         * Starts at -1 so the first server tick runs the grid check immediately instead of waiting
         * 20 ticks.
         */
        private int timer = -1;

        public ModemBlockEntity(BlockPos pos, BlockState state) {
            super(ModBlockEntities.MODEM.get(), pos, state);
        }

        public ItemStack card() {
            return card;
        }

        public boolean gridFed() {
            return gridFed;
        }

        static void serverTick(ModemBlockEntity modem) {
            // Trace: -1 skips the early return and runs; then ++ gives 1 to 19 and returns; at 20
            // the check fails, timer resets to 0 and the body runs, so it repeats every 20 ticks.
            if (modem.timer >= 0 && ++modem.timer < 20) return;
            modem.timer = 0;
            Level level = modem.level;
            BlockPos pos = modem.worldPosition;
            // While a running desktop feeds the modem, the grid is not drawn and gridFed becomes
            // false. powered() still holds through desktopFed.
            int grid = ModemBlock.desktopFed(level, pos) ? 0
                    : GridPower.drawCabled(level, pos, WATTS, 20);
            modem.gridFed = grid == 1;
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putInt("selected", selected);
            // gridFed and timer are not saved. The card key is written only when a card is
            // present, which is why loading checks for it.
            if (!card.isEmpty()) tag.put("card", card.save(registries));
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            selected = tag.getInt("selected");
            // A missing key or a stack that fails to parse both leave the modem without a card.
            card = tag.contains("card")
                    ? ItemStack.parse(registries, tag.getCompound("card")).orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
        }
    }
}
