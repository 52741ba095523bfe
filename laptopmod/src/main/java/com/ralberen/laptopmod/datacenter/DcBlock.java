/*
 * Implements the rack, cooler and controller blocks of a data centre as one horizontally facing,
 * cable-connected block class, chosen per instance by a Kind. Racks and coolers are passive: they
 * report a status message when used, and their POWERED light is set from outside. The controller's
 * block entity ticks on the server once every 20 ticks. Each time it walks the cable network,
 * counts servers, coolers and racks, draws grid power, checks for a backbone route, shares a
 * cooling pool among the servers and sums their compute. It then either pays hosting income to the
 * owner's bank account or adds hash rate to mining, depending on the mining flag.
 */
package com.ralberen.laptopmod.datacenter;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceBlock;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.GridPower;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.exchange.Mining;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.netinfra.Backbone;
import com.ralberen.laptopmod.registry.ModDatacenter;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * 数据中心三件套：
 *
 *  • server_rack        机架。在跑的服务器数超过机架数时，出租/挖矿算力按机架数折算。
 *  • precision_cooler   恒温制冷。通电时为接入线缆网络的所有服务器合并提供冷却。
 *  • datacenter_controller 运维主机。控制供电状态、统计当前在线/挖矿/出租所得。
 *
 * 注意：三件套本身不被计入服务器算力/制冷池。
 */
public class DcBlock extends DeviceBlock implements EntityBlock, CableDevice {

    /**
     * Each kind carries its id plus six box bounds that the constructor reads by index 0 to 5, so
     * every constant must supply exactly six numbers; the rack is a full cube, while the cooler
     * and controller are inset by one on X and Z.
     */
    public enum Kind {
        RACK("server_rack",             0,0,0, 16,16,16),
        COOLER("precision_cooler",      1,0,1, 15,16,15),
        CONTROLLER("datacenter_controller", 1,0,1, 15,16,15);

        public final String id; final double[] box;
        Kind(String id, double... box) { this.id = id; this.box = box; }
    }

    /**
     * Starts false for every kind and is only changed through setLit.
     */
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    /** 控制器基础功耗 W。 */
    public static final int CONTROLLER_WATTS = 30;
    /** 每台制冷机功耗 W。 */
    public static final int COOLER_WATTS = 20;
    /** 每台制冷机提供的冷却点（合并分配，按缺口优先）。 */
    public static final int COOL_WATTS = 3000;
    /** 冷热通道检查距离（格）。 */
    public static final int AISLE = 3;

    public final Kind kind;

    public DcBlock(BlockBehaviour.Properties p, Kind k) {
        super(p, k.box[0],k.box[1],k.box[2],k.box[3],k.box[4],k.box[5]);
        this.kind = k;
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }

    /**
     * The codec captures this instance's kind, so a block rebuilt from properties keeps the same
     * rack, cooler or controller role.
     */
    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(p -> new DcBlock(p, kind));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b); b.add(POWERED);
    }

    /**
     * Rack and cooler share the plain entity; only the controller gets the ticking entity that
     * holds statistics and the owner.
     */
    @Nullable @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState s) {
        return kind == Kind.CONTROLLER ? new ControllerEntity(pos, s) : new DcEntity(pos, s);
    }

    @Nullable @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState s, BlockEntityType<T> type) {
        // A ticker is returned only on the server, for the controller, and for the controller
        // entity type, which guarantees that the cast in the lambda matches.
        if (level.isClientSide || kind != Kind.CONTROLLER || type != ModDatacenter.CONTROLLER_BE.get()) return null;
        return (l, p, st, be) -> ((ControllerEntity) be).serverTick();
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState s,
                                       @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, s, placer, stack);
        // The owner is recorded only when a player places the controller on the server; otherwise
        // owner stays null, and pay and mining contribution never run.
        if (!level.isClientSide && kind == Kind.CONTROLLER && placer instanceof Player p
            && level.getBlockEntity(pos) instanceof ControllerEntity c) c.setOwner(p.getUUID(), p.getGameProfile().getName());
    }

    @Override protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos,
                                                          Player player, BlockHitResult hit) {
        // The client just reports success; the server looks up the entity and shows its status on
        // the action bar.
        if (level.isClientSide) return InteractionResult.sidedSuccess(true);
        if (level.getBlockEntity(pos) instanceof DcEntity e) {
            player.displayClientMessage(e.status(), true);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** 机架 / 制冷机的方块实体：可改名。 */
    public static class DcEntity extends NamedDeviceEntity {
        public DcEntity(BlockPos pos, BlockState s) { this(ModDatacenter.DC_BE.get(), pos, s); }
        protected DcEntity(BlockEntityType<?> t, BlockPos pos, BlockState s) { super(t, pos, s); }
        public Kind kind() {
            // Falls back to RACK when the state's block is not a DcBlock.
            return getBlockState().getBlock() instanceof DcBlock b ? b.kind : Kind.RACK;
        }
        Component status() {
            Kind k = kind();
            if (k == Kind.COOLER) {
                boolean on = getBlockState().getValue(POWERED);
                return Component.translatable("message.laptopmod.precision_cooler." + (on ? "on" : "off"),
                    displayName(), COOL_WATTS);
            }
            return Component.translatable("message.laptopmod.server_rack.status", displayName());
        }
        /** 机架/制冷机亮灯由控制器统一驱动。 */
        public void setLit(boolean lit) {
            // Writes the state only when the value differs, so the scan that repeats every 20
            // ticks does not resend unchanged blocks to clients.
            if (level == null) return;
            BlockState s = getBlockState();
            if (s.hasProperty(POWERED) && s.getValue(POWERED) != lit)
                level.setBlock(worldPosition, s.setValue(POWERED, lit), Block.UPDATE_CLIENTS);
        }
    }

    /** 运维主机：维护网络统计 + 控制统一供电（断电即全网离线/停挖/停收租）。 */
    public static class ControllerEntity extends DcEntity {
        @Nullable private UUID owner; private String ownerName = "";
        /**
         * powered, online and the counters below are recomputed on every scan and are not saved;
         * only owner, payRemainder and mining persist.
         */
        private boolean powered, online, mining;
        private int servers, running, coolers, racks, coolPool, coolUsed, coolEff;
        private long compute;             // 算力等级（各在跑服务器 max(1, cpu/1000) 之和）
        /**
         * Holds daily income carried between cycles until it adds up to at least one whole cent.
         */
        private long payRemainder;
        /**
         * Starting at -1 makes the first tick after load run a scan at once, instead of waiting 20
         * ticks.
         */
        private int timer = -1;

        public ControllerEntity(BlockPos pos, BlockState s) { super(ModDatacenter.CONTROLLER_BE.get(), pos, s); }

        public void setOwner(UUID id, String name) { owner = id; ownerName = name; setChanged(); }

        // 只读统计。
        public boolean powered() { return powered; }
        public boolean online() { return online; }
        public int servers()  { return servers; }
        public int running()  { return running; }
        public int coolers()  { return coolers; }
        public int racks()    { return racks; }
        public long compute() { return compute; }
        public int coolPool() { return coolPool; }
        public int coolUsed() { return coolUsed; }
        public int coolEff()  { return coolEff; }
        public String ownerName() { return ownerName; }
        /**
         * Returns false for any id while no owner is set.
         */
        public boolean ownedBy(UUID id) { return owner != null && owner.equals(id); }

        /** 运维选择本网络工作模式：true=为自己挖矿，false=出租收租。 */
        public boolean mining() { return mining; }
        public void setMining(boolean on) { mining = on; setChanged(); }

        /** 当前为主人挖出的算力：在线 + 挖矿模式才产。 */
        public long hashRate() { return online && mining ? hostedCompute() * Mining.DC_HASH_PER_UNIT : 0L; }
        /** 出租模式下每天实收（分）：在线 + 非挖矿时，按机架折算的算力乘租价。 */
        public long incomePerDay() {
            return online && !mining ? hostedCompute() * Config.DC_HOSTING_RATE.get() : 0L;
        }
        /** 按机架数封顶的算力：在跑服务器多于机架时按 机架 / 在跑 比例折算。 */
        private long hostedCompute() {
            if (running <= 0 || racks <= 0) return 0L;
            // Integer division truncates, e.g. compute 12 with 6 running servers and 4 racks gives
            // 12 * 4 / 6 = 8.
            return running <= racks ? compute : compute * racks / running;
        }

        void serverTick() {
            // After a run the timer is 0, and the next 19 calls only increment it; the 20th call
            // reaches 20, resets it to 0 and runs again.
            if (timer >= 0 && ++timer < 20) return; timer = 0;
            scan();
            // scan runs first, so pay and hashRate use this cycle's online state, rack count and
            // compute.
            pay();
            // 挖矿模式：把本网络算力计入矿池。
            if (owner != null && level.getServer() != null && hashRate() > 0)
                Mining.contribute(level.getServer(), owner, ownerName, hashRate(), 20, Mining.Source.DC);
        }

        private void scan() {
            final List<LaptopBlockEntity> srv = new ArrayList<>();
            final List<DcEntity> cool = new ArrayList<>();
            final List<DcEntity> rack = new ArrayList<>();
            // Only servers and non-controller DcEntities are collected, so other controllers on
            // the same network are not counted; the second callback does nothing.
            DeviceNet.walk(level, worldPosition, p -> {
                BlockEntity be = level.getBlockEntity(p);
                if (be instanceof LaptopBlockEntity lb && lb.isServer()) srv.add(lb);
                else if (be instanceof DcEntity d && !(be instanceof ControllerEntity)) {
                    if (d.kind() == Kind.COOLER) cool.add(d);
                    else if (d.kind() == Kind.RACK) rack.add(d);
                }
            }, p -> {});
            servers = srv.size(); coolers = cool.size(); racks = rack.size();

            // 供电：控制器自身功耗 + 每台制冷机功耗通过 GridPower 校核。
            int need = CONTROLLER_WATTS + coolers * COOLER_WATTS;
            // Power is counted only when draw returns 1; for example 3 coolers need 30 + 3 * 20 =
            // 90 W.
            powered = GridPower.draw(level, worldPosition, need, 20) == 1;
            // Being online needs both power and a backbone route; without it, hashRate and
            // incomePerDay are zero.
            online = powered && Backbone.route(level, worldPosition) != null;

            coolEff = aisleEfficiency(srv);
            // Example: 2 coolers at 75% efficiency give 2 * 3000 * 75 / 100 = 4500 points; without
            // power the pool is 0.
            coolPool = (powered) ? coolers * COOL_WATTS * coolEff / 100 : 0;
            coolUsed = 0;

            running = 0; compute = 0L;
            // Every server is handed a tick 60 ahead, three scan periods, alongside its share.
            long until = level.getGameTime() + 60;
            // 按各机"缺口"从大到小分配冷却池。
            srv.sort(Comparator.<LaptopBlockEntity>comparingInt(c -> deficit(c)).reversed());
            int left = coolPool;
            for (LaptopBlockEntity c : srv) {
                // With a pool of 4500 and deficits 3000, 2000, 500, the shares are 3000, 1500 and
                // 0; each server is still called with its share, even when that share is 0.
                int d = deficit(c), give = Math.min(d, left);
                c.setDcCooling(give, until);
                left -= give; coolUsed += give;
            }
            for (LaptopBlockEntity c : srv) {
                // Only running servers add compute, each at least 1, e.g. a cpuLimit of 3500 adds
                // 3 and 800 adds 1.
                if (!c.isRunning()) continue;
                running++;
                compute += Math.max(1, LaptopStorage.cpuLimit(c.parts()) / 1000);
            }
            for (DcEntity d : cool) d.setLit(powered);
            // 机架亮灯：通电且至少一台服务器在跑。
            for (DcEntity d : rack) d.setLit(powered && running > 0);
            setLit(powered);
            setChanged();
        }

        /** 这台机还缺多少冷却才能跑满：heat − cooling。 */
        private static int deficit(LaptopBlockEntity c) {
            var p = c.parts();
            return Math.max(0, LaptopStorage.heat(p) - LaptopStorage.cooling(p));
        }

        /** 冷热通道效率 50–100：朝向前方 AISLE 格内没有其他服务器的机器算作通畅，按通畅比例计。 */
        private int aisleEfficiency(List<LaptopBlockEntity> servers) {
            // No servers counts as full efficiency.
            if (servers.isEmpty()) return 100;
            int good = 0;
            for (LaptopBlockEntity s : servers) {
                Direction f = facing(s.getBlockState());
                boolean clear = true;
                // Checks the blocks 1 to AISLE ahead along the facing and stops at the first
                // server found.
                for (int i = 1; i <= AISLE && clear; i++) {
                    BlockEntity be = level.getBlockEntity(s.getBlockPos().relative(f, i));
                    if (be instanceof LaptopBlockEntity lb && lb.isServer()) clear = false;
                }
                if (clear) good++;
            }
            // Example: 3 clear servers out of 4 give 50 + 150 / 4 = 50 + 37 = 87.
            return 50 + 50 * good / servers.size();
        }

        /**
         * Blocks without a FACING property are treated as facing north.
         */
        private static Direction facing(BlockState s) {
            return s.hasProperty(HorizontalDirectionalBlock.FACING)
                ? s.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        }

        private void pay() {
            // 仅出租模式收租。
            if (owner == null || !online || level.getServer() == null) return;
            long perDay = incomePerDay();
            if (perDay <= 0) return;
            payRemainder += perDay;
            // Each cycle moves perDay / 43200 cents and keeps the rest; e.g. perDay 100000 books 2
            // cents and leaves 13600 for later cycles.
            long cents = payRemainder / 24 / 1800;
            if (cents <= 0) return;
            payRemainder -= cents * 24 * 1800;
            // The day number starts at 1, e.g. a day time of 50000 gives 50000 / 24000 + 1 = 3.
            long day = level.getDayTime() / 24000 + 1;
            BankData.get(level.getServer()).book(owner, ownerName, cents, day, "bank.history.hosting", "");
            setChanged();
        }

        @Override Component status() {
            // Without power the message shows the controller's own wattage instead of the
            // statistics.
            if (!powered)
                return Component.translatable("message.laptopmod.datacenter_controller.no_power", displayName(), CONTROLLER_WATTS);
            return Component.translatable("message.laptopmod.datacenter_controller.status",
                displayName(), running, servers, coolUsed, coolPool, Money.format(incomePerDay()));
        }

        @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
            super.saveAdditional(tag, reg);
            // Owner and name are written only when an owner exists.
            if (owner != null) { tag.putUUID("owner", owner); tag.putString("ownerName", ownerName); }
            tag.putLong("payRemainder", payRemainder);
            tag.putBoolean("mining", mining);
        }
        @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
            super.loadAdditional(tag, reg);
            // Without a stored owner the controller loads with no owner, and ownerName takes
            // whatever getString returns for a missing key.
            owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
            ownerName = tag.getString("ownerName");
            payRemainder = tag.getLong("payRemainder");
            mining = tag.getBoolean("mining");
        }
    }

    /**
     * Derived from the enum name, e.g. COOLER gives "cooler", which is not the same as its id
     * field "precision_cooler".
     */
    public static String kindId(Kind k) { return k.name().toLowerCase(Locale.ROOT); }
}
