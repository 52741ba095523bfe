/*
 * A horizontal device block whose STATUS property records whether it touches a cable network and
 * whether that network supplies its power. On a staggered server tick the block entity walks the
 * network, draws watts() from the grid and updates STATUS. While ONLINE it keeps a capped list of
 * UUIDs of villagers in its area that pass VillagerTrading.trades, and it rebuilds that list on a
 * fixed interval. traders(level) turns the stored UUIDs back into live villagers and checks each
 * one again. The power cost is the configured server count times one reference server's grid
 * watts, computed once and then cached.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.VillagerMarketMenu;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModCreativeTabs;
import com.ralberen.laptopmod.trade.VillagerTrading;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Villager Market: a cable-networked device fed by grid power. While it is on a network
 * and powered, it scans the surrounding area for trading villagers and lists them for
 * its menu.
 */
public class VillagerMarketBlock extends DeviceBlock implements CableDevice, EntityBlock {
    public static final MapCodec<VillagerMarketBlock> CODEC =
            simpleCodec(VillagerMarketBlock::new);
    /** Ticks between villager rescans while online. */
    public static final int SCAN_TICKS = 40;

    public enum Status implements StringRepresentable {
        /**
         * Serialized in lower case, so the blockstate values are no_network, no_power and online.
         */
        NO_NETWORK, NO_POWER, ONLINE;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Status> STATUS =
            EnumProperty.create("status", Status.class);

    public VillagerMarketBlock(BlockBehaviour.Properties props) {
        super(props, 1, 0, 1, 15, 14, 15);
        // Every placed market starts as NO_NETWORK until its first network check.
        registerDefaultState(defaultBlockState().setValue(STATUS, Status.NO_NETWORK));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(STATUS);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks run on the server only and only for this block entity type; the cast to Entity
        // relies on that type check.
        return level.isClientSide || type != ModBlockEntities.VILLAGER_MARKET.get() ? null
                : (l, p, s, be) -> ((Entity) be).serverTick((ServerLevel) l, p, s);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // The position goes into the open-menu buffer so the client can build its menu for the
            // same block.
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new VillagerMarketMenu(id, inv, pos),
                    Component.translatable("container.laptopmod.villager_market")),
                    buf -> buf.writeBlockPos(pos));
        }
        // Reports success on both sides.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Watts of one reference server, computed once — the unit servers buy power in. */
    private static int referenceServer = -1;

    /**
     * Computed lazily on first call, with -1 meaning not yet computed. Math.max keeps the result
     * at least 1, so the market never costs 0 watts per server and the cached value never looks
     * unset again.
     */
    public static int serverWatts() {
        if (referenceServer < 0) {
            referenceServer = Math.max(1, LaptopStorage.gridWatts(LaptopStorage.readParts(
                    ModCreativeTabs.loadedComputer(ComputerKind.SERVER, 2))));
        }
        return referenceServer;
    }

    /** Power the market draws while online: servers × one server's watt bill. */
    public static int watts() {
        // Example: 4 configured servers at 250 W each makes 1000 W.
        return Config.VILLAGER_MARKET_SERVERS.get() * serverWatts();
    }

    /** Tracks the villagers in range that can trade; trades are read from the villagers
     *  themselves when asked for. */
    public static class Entity extends BlockEntity {
        /**
         * UUIDs rather than entity references, so villagers that unload or die are simply skipped
         * when traders(level) resolves them.
         */
        private final List<UUID> traders = new ArrayList<>();

        public Entity(BlockPos pos, BlockState state) {
            super(ModBlockEntities.VILLAGER_MARKET.get(), pos, state);
        }

        public VillagerMarketBlock.Status status() {
            return getBlockState().getValue(STATUS);
        }

        public boolean online() {
            // A removed block entity counts as offline whatever its last state says.
            return !isRemoved() && status() == Status.ONLINE;
        }

        public AABB area() {
            // The block's unit box grown by the range on every side. Example: range 8 gives a 17 ×
            // 17 × 17 box centred on the block.
            return new AABB(worldPosition).inflate(Config.VILLAGER_MARKET_RANGE.get());
        }

        void serverTick(ServerLevel level, BlockPos pos, BlockState state) {
            long now = level.getGameTime();
            int every = Config.COMPUTER_CHECK_TICKS.get();
            // floorMod keeps the phase in 0..every−1 even for negative packed positions, so
            // different markets check on different ticks. Example: every = 20 and asLong() = −3
            // give spread 17, so checks run when the game time mod 20 is 17.
            long spread = Math.floorMod(pos.asLong(), every);
            if (now % every == spread) {
                boolean[] touches = {false};
                // The per-position callback is ignored; only the second callback's flag, recording
                // whether the walk reached a network, is kept.
                DeviceNet.walk(level, pos, p -> {}, t -> touches[0] = t);
                // ONLINE only when the grid draw, requested for the full interval of `every`
                // ticks, returns 1. Otherwise the network is there but the market is unpowered.
                Status next = !touches[0] ? Status.NO_NETWORK
                        : GridPower.draw(level, pos, VillagerMarketBlock.watts(), every) == 1
                        ? Status.ONLINE : Status.NO_POWER;
                // Flag 3 notifies neighbours and sends the change to clients. Going offline drops
                // the trader list, and coming online scans right away rather than waiting for the
                // next scan tick.
                if (next != state.getValue(STATUS)) {
                    level.setBlock(pos, state.setValue(STATUS, next), 3);
                    if (next != Status.ONLINE) traders.clear();
                    else scan(level);
                }
            }
            // Periodic rescans while online are offset by the same spread, so markets also scan on
            // different ticks.
            if (online() && now % SCAN_TICKS == spread % SCAN_TICKS) {
                scan(level);
            }
        }

        private void scan(ServerLevel level) {
            traders.clear();
            // At most 100 UUIDs are kept; villagers beyond that are not tracked.
            int cap = 100; // upper bound on tracked traders
            // Only villagers that can currently trade are returned by the entity query.
            for (AbstractVillager v : level.getEntitiesOfClass(
                    AbstractVillager.class, area(), VillagerTrading::trades)) {
                traders.add(v.getUUID());
                if (traders.size() >= cap) break;
            }
        }

        /** Live check: an online market returns its known traders that are still loaded,
         *  able to trade and inside the area. If none are known yet, rescan first. */
        public List<AbstractVillager> traders(ServerLevel level) {
            List<AbstractVillager> out = new ArrayList<>();
            if (!online()) return out;
            // An empty list is rescanned on every call, so a market with no villagers nearby scans
            // each time it is asked.
            if (traders.isEmpty()) scan(level);
            AABB area = area();
            for (UUID id : traders) {
                net.minecraft.world.entity.Entity e = level.getEntity(id);
                // Each villager is checked again because it may have moved, stopped trading or
                // unloaded since the last scan.
                if (e instanceof AbstractVillager v && VillagerTrading.trades(v)
                        && area.contains(v.position())) out.add(v);
            }
            return out;
        }

        public int traderCount() {
            // The size of the stored list, which can include villagers that traders(level) would
            // now leave out.
            return traders.size();
        }
    }
}
