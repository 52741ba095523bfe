/*
 * Holds one computer item stack in a placed block and derives the computer's running status from
 * it. The status depends on the case, the installed parts, the nearest monitor's tier, temporary
 * external cooling and, for tower blocks, grid power. Parts and status are cached: a new parts
 * component or a new monitor tier, cooling value or spec version forces a recompute. The server
 * tick runs once per check interval, staggered by position. It refreshes grid power and status,
 * runs sorting, alarm, mining, worm and part-wear hooks, and on each status change updates
 * neighbours, comparators and peripherals. The client side animates the lid from synced flags and
 * can hide the model at one position.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Apart from the computer stack, awake deadline and case flag, everything here is live state
 * rebuilt after a load, including menu counters, caches and timers.
 */
public class LaptopBlockEntity extends BlockEntity {
    /** Шаг крышки за клиентский тик. */
    private static final float LID_SPEED = 0.1F;

    /**
     * Starts empty and is filled lazily by getComputer, so once that has run the field holds
     * either the default computer or whatever setComputer stored.
     */
    private ItemStack computer = ItemStack.EMPTY;
    /**
     * Sent to clients under the "open" key and read back in loadAdditional; clientTick animates
     * the lid towards it.
     */
    private boolean open;
    /** Выдан ли компьютер предметом: повторно он не отдаётся (иначе дубль). */
    private boolean taken;

    /** Положение крышки (только клиент): плавно движется к {@link #open}. */
    private float lid;
    /**
     * The lid value from the previous client tick, so lid(partialTick) can blend between two
     * ticks.
     */
    private float lidPrev;
    /** Последний замеченный компонент деталей — сбрасывает кэш {@link #parts()}. */
    private net.minecraft.world.item.component.ItemContainerContents partsKey;

    /**
     * Uses the registered laptop type; subclasses use the protected constructor with their own
     * type.
     */
    public LaptopBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.LAPTOP.get(), pos, state);
    }

    /** Для дочерних типов, которые отдают свой компьютер по умолчанию. */
    protected LaptopBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type,
                                BlockPos pos, BlockState state) {
        // The cast is unchecked, so the given type must create this class or one of its
        // subclasses.
        super((net.minecraft.world.level.block.entity.BlockEntityType<LaptopBlockEntity>) type, pos, state);
    }

    /** Компьютер, которым заполняется пустая стойка. */
    protected ItemStack defaultComputer() {
        // Subclasses override this so that an empty slot is refilled with their own kind of
        // computer.
        return ModItems.computer(ComputerKind.LAPTOP, 1);
    }

    /** Пустой компьютер заменяется компьютером по умолчанию. */
    public ItemStack getComputer() {
        // Reading has a side effect: an empty slot is replaced once with the default stack, which
        // is then kept.
        if (computer.isEmpty()) computer = defaultComputer();
        return computer;
    }

    /**
     * The argument is stored as-is, not copied.
     */
    public void setComputer(ItemStack stack) {
        computer = stack;
        // Clearing the key makes the next parts() call re-read, even if the new stack carries the
        // same component instance.
        partsKey = null;
        setChanged();
    }

    /** Кэш деталей: перечитывается только при смене компонента. */
    private List<ItemStack> partsCache = List.of();

    /** Кэш статуса: пересчитывается при смене тира монитора, охлаждения или версии характеристик. */
        private int statusTier = -1, statusCache;

        /**
         * The -1 sentinels never equal a real value, so the first baseStatus call always computes.
         */
        private int statusCool = -1, statusSpecs = -1;

    /** Внешнее охлаждение, действующее до {@link #dcCoolingUntil}. */
    private int dcCooling;
    /**
     * Game time at which dcCooling stops applying; it is not saved, so it lapses on reload.
     */
    private long dcCoolingUntil;

    /**
     * Negative watts clamp to 0; a call with -5 stores 0.
     */
    public void setDcCooling(int watts, long until) {
        dcCooling = Math.max(0, watts);
        dcCoolingUntil = until;
    }

    public int dcCooling() {
        // With until = 1000 the watts apply at game time 999 and give 0 from 1000 on; a null level
        // also gives 0.
        return level != null && level.getGameTime() < dcCoolingUntil ? dcCooling : 0;
    }

    /**
     * Returns the parts list, rebuilt only when the PARTS component changes.
     */
    public List<ItemStack> parts() {
        var now = getComputer().getOrDefault(
                com.ralberen.laptopmod.registry.ModComponents.PARTS.get(),
                net.minecraft.world.item.component.ItemContainerContents.EMPTY);
        // Compares by reference, so a new component instance re-reads the parts even if its
        // contents are equal.
        if (now != partsKey) {
            // Снимок только для чтения.
            partsKey = now;
            // The list is wrapped as unmodifiable, so callers must write changes through
            // LaptopStorage.writeParts rather than editing this list.
            partsCache = java.util.Collections.unmodifiableList(
                    com.ralberen.laptopmod.item.LaptopStorage.readParts(getComputer()));
            // baseStatus calls parts() before it compares the cache keys, so this reset forces a
            // recompute in the same call unless the monitor tier is itself -1.
            statusTier = -1; // детали сменились — статус пересчитать
        }
        return partsCache;
    }

    /** Отдать компьютер один раз; повторно — пустой стек. */
    public ItemStack takeComputer() {
        // The taken flag is not saved. The first call hands out the entity's own stack instance,
        // not a copy; later calls return an empty stack.
        if (taken) return ItemStack.EMPTY;
        taken = true;
        return getComputer();
    }

    /**
     * Marks the entity dirty and, on the server only, makes comparators re-read fillSignal.
     */
    public void markComputerChanged() {
        setChanged();
        // Компараторам надо сообщить отдельно — setChanged их не обновляет.
        if (level != null && !level.isClientSide)
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
    }

    // --- Живое состояние экрана (не сохраняется) ---

    /** Сколько меню сейчас открыто. */
    private int openMenus;

    /** Сколько открытых меню с загруженной ОС. */
    private int bootedMenus;
    /** Сервер бодрствует до этого игрового времени. */
    private long awakeUntil;

    /** Позиция, модель которой скрыта на клиенте. */
    public static volatile net.minecraft.core.BlockPos hiddenOnClient;

    /**
     * Opening a menu also extends a server's awake time through wake().
     */
    public void menuOpened() {
        openMenus++;
        wake();
    }

    public void menuClosed() {
        // Clamped at 0, so an extra close cannot drive the count negative and stop inUse from ever
        // turning true.
        openMenus = Math.max(0, openMenus - 1);
    }

    public boolean inUse() {
        return openMenus > 0;
    }

    public void bootedMenu(boolean booted) {
        // Adds 1 for a booted menu and subtracts 1 otherwise, clamped at 0 like the menu counter.
        bootedMenus = Math.max(0, bootedMenus + (booted ? 1 : -1));
    }

    /** Светится ли экран: компьютер работает и есть меню с загруженной ОС либо ОС включена и не спит. */
    public boolean screenLit() {
        // A stopped computer never lights the screen, even with a booted menu open.
        if (!isRunning()) return false;
        if (bootedMenus > 0) return true;
        // With no booted menu, the screen follows the item's OS data: it must be on and not
        // sleeping.
        var osTag = com.ralberen.laptopmod.os.OsData.get(getComputer());
        return com.ralberen.laptopmod.os.OsData.on(osTag)
                && !com.ralberen.laptopmod.os.OsData.sleeping(osTag);
    }

    /**
     * True only when the stack is a ComputerItem of kind SERVER.
     */
    public boolean isServer() {
        return getComputer().getItem() instanceof ComputerItem it
                && it.kind == com.ralberen.laptopmod.item.ComputerKind.SERVER;
    }

    /** Продлить бодрствование сервера; для остальных компьютеров ничего не делает. */
    public void wake() {
        // Runs on the server side only, and only for computers of kind SERVER.
        if (level == null || level.isClientSide() || !isServer()) return;
        // The deadline only moves forward. At game time 500 with 200 awake ticks the new deadline
        // is 700; if awakeUntil is already 800 it stays 800 and nothing is marked dirty.
        long until = level.getGameTime() + com.ralberen.laptopmod.item.ComputerStatus.awakeTicks(parts());
        if (until > awakeUntil) { awakeUntil = until; setChanged(); }
    }

    /** Сервер бодрствует до {@link #awakeUntil}; остальные — пока работают. */
    public boolean isAwake() {
        if (!isRunning()) return false;
        // Computers that are not servers are awake whenever they run; a server also needs the game
        // time to be before awakeUntil.
        return !isServer() || (level != null && level.getGameTime() < awakeUntil);
    }

    /** Запущен ли компьютер (статус 0). */
    public boolean isRunning() {
        // Works on both sides, but on the client devices() always returns the empty scan, so the
        // monitor tier used there is 0.
        return status() == ComputerStatus.OK;
    }

    /** Свойство модели: скрыть компьютер. */
    public static final net.neoforged.neoforge.client.model.data.ModelProperty<Boolean> HIDDEN =
            new net.neoforged.neoforge.client.model.data.ModelProperty<>();
    /** Общий экземпляр, чтобы не создавать данные на каждый вызов. */
    private static final net.neoforged.neoforge.client.model.data.ModelData HIDDEN_DATA =
            net.neoforged.neoforge.client.model.data.ModelData.builder().with(HIDDEN, true).build();

    /**
     * The static hiddenOnClient is shared by all instances, so at most one position at a time gets
     * the hidden model data.
     */
    @Override
    public net.neoforged.neoforge.client.model.data.ModelData getModelData() {
        return worldPosition.equals(hiddenOnClient)
                ? HIDDEN_DATA : net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
    }

    // --- Корпус ---

    /** Открыт ли корпус. */
    private boolean caseOpen;

    /**
     * Saved and loaded under "caseOpen"; while true, status() reports CASE_OPEN whatever the other
     * state is.
     */
    public boolean caseOpen() {
        return caseOpen;
    }

    /** Открыть/закрыть корпус и разослать обновление. */
    public void setCaseOpen(boolean open) {
        // Returning early on no change avoids extra dirty marks and block updates.
        if (caseOpen == open) return;
        caseOpen = open;
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Only the server sends the block update, so the client's case flag follows the
            // server.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Статус компьютера: открытый корпус проверяется первым; башне ещё нужно питание от сети. */
        public int status() {
            // The order of checks decides which status wins: an open case hides every other fault.
            if (caseOpen) return ComputerStatus.CASE_OPEN;
            int base = baseStatus();
            if (base != ComputerStatus.OK) return base;
            // grid is written only by updateGrid in the server tick, so a tower's NO_POWER
            // reflects the last check.
            if (getBlockState().getBlock() instanceof TowerBlock && grid != GRID_OK)
                return ComputerStatus.NO_POWER;
            return base;
        }

    /** Статус без учёта корпуса и сети. */
        private int baseStatus() {
        // Returns the cached status or recomputes it from the kind, parts, monitor tier and
        // cooling.
        var c = getComputer();
        // A stack that is not a ComputerItem, or an entity not yet in a level, counts as having no
        // motherboard.
        if (!(c.getItem() instanceof ComputerItem it) || level == null)
            return ComputerStatus.NO_MOTHERBOARD;
        var near = devices().monitor();
            // With no monitor in the scan the tier is 0.
            int monTier = near == null ? 0 : near.tier();
            var parts = parts();
            int cool = dcCooling();
            // The cache keys are the monitor tier, the cooling, and the global PartSpecs.version,
            // which moves when part specs change.
            if (monTier != statusTier || cool != statusCool
                    || statusSpecs != com.ralberen.laptopmod.item.PartSpecs.version) {
                statusCache = com.ralberen.laptopmod.item.ComputerStatus.status(it.kind, parts, monTier, cool);
                statusTier = monTier;
                statusCool = cool;
                statusSpecs = com.ralberen.laptopmod.item.PartSpecs.version;
            }
            return statusCache;
    }

    // --- Питание от сети ---

    /** Состояние питания от сети: нет сети, питается, не хватает энергии. */
    public static final int GRID_NONE = 0, GRID_OK = 1, GRID_STARVED = 2;
    /**
     * grid is one of the GRID_ constants; gridWatts holds the watts drawn in the last successful
     * draw.
     */
    private int grid = GRID_NONE, gridWatts;

    public int grid() { return grid; }
    /**
     * Reports 0 unless the last draw succeeded.
     */
    public int gridWatts() { return grid == GRID_OK ? gridWatts : 0; }

    /** Потребление в ваттах: детали (у спящего сервера — доля), модемы, защита и майнинг. */
    public int gridLoad() {
        // Uses level without a null check, so it must only be called once the entity is in a
        // level, as updateGrid ensures.
        int load = com.ralberen.laptopmod.item.LaptopStorage.gridWatts(parts());
        if (isServer() && level.getGameTime() >= awakeUntil)
            load = (int) (((long) load * com.ralberen.laptopmod.Config.SERVER_SLEEP_POWER.get() + 99) / 100);
        // Adds 30 W for each modem that ModemBlock.fedBy counts for this computer.
        load += 30 * ModemBlock.fedBy(level, this); // каждый модем — +30 Вт
        var gate = com.ralberen.laptopmod.security.SecurityData.peek(getComputer());
        load += com.ralberen.laptopmod.security.SecurityData.extraWatts(gate);
        load += com.ralberen.laptopmod.exchange.Mining.extraWatts(getComputer(), parts());
        return load;
    }

    /**
     * Recomputes grid and gridWatts; the server tick calls it just before status(), so a tower's
     * power check sees fresh data.
     */
    private void updateGrid() {
        // Zeroing first means every early return leaves gridWatts at 0.
        gridWatts = 0;
        // Only CableDevice blocks can draw from the grid.
        if (level == null || !(getBlockState().getBlock() instanceof CableDevice)) { grid = GRID_NONE; return; }
        var suppliers = GridPower.boxes(level, worldPosition);
        if (suppliers.isEmpty()) { grid = GRID_NONE; return; }
        // Неисправный компьютер от сети не питается.
        int fault = baseStatus();
        // A nonzero base status, meaning a fault since OK is 0, draws nothing and counts as no
        // grid.
        if (fault != 0) { grid = GRID_NONE; return; }
        int flow = gridLoad();
        // A result of 1 from draw means the suppliers covered the load for the whole check
        // interval; any other result means STARVED.
        grid = GridPower.draw(suppliers, flow,
                com.ralberen.laptopmod.Config.COMPUTER_CHECK_TICKS.get())
                == 1 ? GRID_OK : GRID_STARVED;
        if (grid == GRID_OK) gridWatts = flow;
    }

    /** Скан устройств кэшируется на 20 тиков и обновляется только на сервере. */
        private DeviceNet.Scan devices
            = DeviceNet.Scan.EMPTY;
        /**
         * Starts 100 ticks in the past, so the first server call scans at once.
         */
        private long devicesTime = -100L;

        public DeviceNet.Scan devices() {
        // The client never scans and never changes the field, so it always gets Scan.EMPTY.
        if (level == null || level.isClientSide()) return devices;
        long now = level.getGameTime();
        // Rescans after 20 ticks, or when the game time has gone backwards below the last scan
        // time.
        if (now - devicesTime >= 20 || now < devicesTime) {
            devicesTime = now;
            devices = DeviceNet.scan(
                    level, worldPosition, getBlockState().getBlock() instanceof CableDevice);
        }
        return devices;
        }

    /** Последний статус из серверного тика; -1 — ещё не считан. */
    private int lastStatus = -1;

    /** Интервал авто-сортировки без игрока. */
        private static final int SORT_TICKS = 100;
        /**
         * Game time of the last auto-sort; it is not saved, so it restarts at 0 after a load.
         */
        private long lastSort;

    /** Последняя игровая минута для будильника; -1 — ещё не считана. */
        private long alarmMinute = -1L;

    /** Интервал старения деталей. */
        public static final int AGE_TICKS = 1200;
        /**
         * Starts at 0, so the first aging pass only records the time.
         */
        private long lastAge;

    /** Работает ли компьютер — по данным синхронизации. */
        private boolean clientRunning;

    /** Проверка раз в COMPUTER_CHECK_TICKS, со сдвигом по позиции блока. */
        public static void serverTick(Level level, BlockPos pos, BlockState state, LaptopBlockEntity be) {
        // Staggers blocks across the check interval. With an interval of 20 and pos.asLong() % 20
        // = 7, this block runs when game time % 20 = 13. floorMod keeps this correct for negative
        // position longs.
        if (Math.floorMod(level.getGameTime() + pos.asLong(),
                com.ralberen.laptopmod.Config.COMPUTER_CHECK_TICKS.get()) != 0) return;
        // An open menu keeps a server awake.
        if (be.inUse()) be.wake();
        be.updateGrid();
        int status = be.status();
        // Auto-sort runs only while no menu is open. Since this code runs once per check interval,
        // the real gap is SORT_TICKS rounded up to whole intervals.
        if (status == ComputerStatus.OK && !be.inUse()
                && level.getGameTime() - be.lastSort >= SORT_TICKS) {
            be.lastSort = level.getGameTime();
            com.ralberen.laptopmod.os.ComputerOs.autoSort(level, be);
        }
        // Each check with a running computer rolls wormRoll; only a true roll calls wormTick.
        if (status == ComputerStatus.OK
                && level instanceof net.minecraft.server.level.ServerLevel sl
                && com.ralberen.laptopmod.security.SecurityOs.wormRoll(level))
            com.ralberen.laptopmod.security.SecurityOs.wormTick(sl, be);
        if (status == ComputerStatus.OK
                && level instanceof net.minecraft.server.level.ServerLevel sl) {
            // Turns day time into an absolute in-game minute count, with 1000 ticks per hour and
            // day time 0 at 6:00. Day time 0 gives 360 and 1000 gives 420. The count is not
            // wrapped per day.
            long minute = (level.getDayTime() + 6000) * 60 / 1000;
            // The first check only records the minute; later checks pass the previous and current
            // minute to alarmTick.
            if (be.alarmMinute >= 0)
                com.ralberen.laptopmod.os.ComputerOs.alarmTick(sl, be, be.alarmMinute, minute);
            be.alarmMinute = minute;
        }
        // Mining gets the check interval, since this call happens once per interval.
        if (status == ComputerStatus.OK && level instanceof net.minecraft.server.level.ServerLevel sl)
            com.ralberen.laptopmod.exchange.Mining.computerTick(sl, be, com.ralberen.laptopmod.Config.COMPUTER_CHECK_TICKS.get());
        if (status == ComputerStatus.OK
                && level instanceof net.minecraft.server.level.ServerLevel sl
                && level.getGameTime() - be.lastAge >= AGE_TICKS) {
            // Parts age at most once per AGE_TICKS, and only while the computer runs.
            if (be.lastAge > 0) be.ageParts(sl); // первый раз — только отметка времени
            be.lastAge = level.getGameTime();
        }
        // Первая проверка после загрузки: зарегистрировать компьютер владельца.
        if (be.lastStatus < 0 && level.getServer() != null) {
            // lastStatus is not saved, so the owner is registered on the first check after each
            // load or creation.
            var osTag = com.ralberen.laptopmod.os.OsData.get(be.getComputer());
            com.ralberen.laptopmod.os.OsWorldData.get(level.getServer())
                    .registerComputer(com.ralberen.laptopmod.os.OsData.owner(osTag), level, pos);
        }
        // Everything below runs only when the status has changed.
        if (status == be.lastStatus) return;
        int previous = be.lastStatus;
        be.lastStatus = status;
        // A block update is sent only when the running flag flips, because that is all
        // getUpdateTag sends in "run".
        if ((previous == ComputerStatus.OK)
                != (status == ComputerStatus.OK))
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        // Neighbours and comparators are updated on every status change, including the first one.
        level.updateNeighborsAt(pos, state.getBlock());
        level.updateNeighbourForOutputSignal(pos, state.getBlock());
        // The first check after a load sets the baseline without announcing it.
        if (previous < 0) return;                       // первая проверка: без оповещений
        if (status == ComputerStatus.OK) {
            PeripheralBlock.announce(
                    level, be.devices(), PeripheralBlock.Event.STARTED);
        } else if (previous == ComputerStatus.OK) {
            // With a menu open the OS stays on; turnOff returning true means the item changed and
            // must be saved.
            if (!be.inUse()) { // не выключать, пока меню открыто
            if (com.ralberen.laptopmod.os.OsData.turnOff(be.getComputer())) be.markComputerChanged();
            }
            // Перегрев и отсутствие кулера — тревога, остальное — обычная остановка.
            boolean alarm = status == ComputerStatus.OVERHEAT
                || status == ComputerStatus.NO_COOLER;
            PeripheralBlock.announce(level, be.devices(),
                alarm ? PeripheralBlock.Event.ALARM
                      : PeripheralBlock.Event.STOPPED);
            // Posts a stop notification only for the causes announceStop knows about.
            be.announceStop(status);
        }
    }

    /**
     * Старение деталей: износ зависит от отношения тепла к охлаждению (у ноутбука — 0).
     * Если компьютер открыт в меню, детали правятся через меню; о событиях приходят уведомления.
     */
    public void ageParts(net.minecraft.server.level.ServerLevel level) {
        // Does nothing when part wear is turned off in the config.
        if (!Config.PART_WEAR.get()) return;
        var computer = getComputer();
        if (!(computer.getItem() instanceof ComputerItem)) return;
        int need = LaptopStorage.heat(parts());
        int capacity = LaptopStorage.cooling(parts()) + dcCooling();
        // Wear input is the heat-to-cooling ratio, so 60 heat against 40 cooling gives 1.5.
        // Laptops, and computers with no cooling, use 0.
        double resource = isLaptop() || capacity <= 0 ? 0 : (double) need / capacity;
        double rate = Config.WEAR_RATE.get();
        // One random roll is shared by every part in this pass.
        double roll = level.random.nextDouble();
        java.util.List<com.ralberen.laptopmod.item.PartHealth.Event> events = new java.util.ArrayList<>();
        // The edit collects events and returns null when nothing changed, so callers can skip the
        // write.
        java.util.function.UnaryOperator<java.util.List<ItemStack>> edit = p -> {
            var aged = com.ralberen.laptopmod.item.PartHealth.age(p, resource, rate, roll);
            events.addAll(aged.events());
            return aged.changed() ? aged.parts() : null;
        };
        boolean wrote = false;
        // When a player's LaptopMenu shows this position, the edit goes through the first such
        // menu instead of writing to the item directly.
        if (inUse()) for (var sp : level.players())
            if (sp.containerMenu instanceof com.ralberen.laptopmod.menu.LaptopMenu lm
                    && lm.shows(worldPosition)) {
                lm.editParts(edit);
                wrote = true;
                break;
            }
        if (!wrote) {
            // Works on a mutable copy of the stored parts and writes them back only when
            // PartHealth reports a change.
            var edited = edit.apply(new ArrayList<>(LaptopStorage.readParts(computer)));
            if (edited != null) {
                LaptopStorage.writeParts(computer, edited);
                markComputerChanged();
            }
        }
        // Each event gets a key made from its kind and slot, so events for different slots are
        // posted separately. Broken parts are CRITICAL; other events are WARNING.
        for (var e : events) {
            boolean broken = e.what().equals("broken");
            com.ralberen.laptopmod.os.Notifications.post(this, "bios",
                    net.minecraft.network.chat.Component.translatable(
                            "os.laptopmod.notify.part_" + e.what(),
                            e.part().getHoverName(), getComputer().getHoverName()),
                    broken ? com.ralberen.laptopmod.os.Notifications.Severity.CRITICAL
                            : com.ralberen.laptopmod.os.Notifications.Severity.WARNING,
                    "part_" + e.what() + e.slot(), 1200);
        }
    }

    /** Уведомление о причине остановки. */
    private void announceStop(int status) {
        // Maps a stop status to a message suffix; null means no notification is posted.
        String what = switch (status) {
            case ComputerStatus.OVERHEAT -> "heat";
            case ComputerStatus.NO_COOLER -> "no_cooler";
            case ComputerStatus.NO_POWER -> "no_power";
            // A missing battery is only announced for laptops.
            case ComputerStatus.NO_BATTERY -> isLaptop() ? "battery" : null;
            default -> null;
        };
        if (what == null) return;
        // Overheating or a missing cooler goes to the "settings" app; other causes go to "energy".
        boolean alarm = status == ComputerStatus.OVERHEAT
                || status == ComputerStatus.NO_COOLER;
        com.ralberen.laptopmod.os.Notifications.post(this, alarm ? "settings" : "energy",
                net.minecraft.network.chat.Component.translatable(
                        "os.laptopmod.notify." + what, getComputer().getHoverName()),
                com.ralberen.laptopmod.os.Notifications.Severity.CRITICAL, "stop_" + what, 1200);
    }

    /**
     * True only when the stack is a ComputerItem of kind LAPTOP.
     */
    private boolean isLaptop() {
        return getComputer().getItem() instanceof ComputerItem it
                && it.kind == com.ralberen.laptopmod.item.ComputerKind.LAPTOP;
    }

    /** Сигнал компаратора: 0 — диск пуст, 1..15 — заполненность. */
    public int fillSignal() {
        var stack = getComputer();
        int capacity = com.ralberen.laptopmod.os.OsData.fileCapacity(stack, parts());
        int used = com.ralberen.laptopmod.item.LaptopStorage.usedItems(stack);
        // Maps a non-empty disk to 1..15: capacity 100 with 50 used gives 1 + 700/100 = 8, and 1
        // used gives 1. Use at or over capacity caps at 15, and the long product avoids overflow.
        return used <= 0 || capacity <= 0 ? 0 : 1 + (int) Math.min(14, used * 14L / capacity);
    }

    /** Работал ли компьютер при последней серверной проверке. */
    public boolean runningForRedstone() {
        // Uses the status from the last server check, not a live recompute, so redstone only
        // changes on check ticks.
        return lastStatus == ComputerStatus.OK;
    }

    public boolean clientRunning() {
        // Set from the "run" key when the update tag is loaded on the client.
        return clientRunning;
    }

    // --- Анимация крышки ---

    /** Открыта ли крышка. */
    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        // Returns early on no change; otherwise it sends a block update from either side, unlike
        // setCaseOpen, which sends only from the server.
        if (this.open == open) return;
        this.open = open;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /** Положение крышки с интерполяцией по кадру и сглаживанием. */
    public float lid(float partialTick) {
        // Blends the two tick values, then applies a smoothstep curve 3v² − 2v³: 0.5 stays 0.5 and
        // 0.25 becomes 0.15625.
        float value = lidPrev + (lid - lidPrev) * partialTick;
        return value * value * (3f - 2f * value);
    }

    /** Клиентский тик: крышка движется к цели с постоянной скоростью. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, LaptopBlockEntity be) {
        // Saving the old value first is what lets lid(partialTick) interpolate.
        be.lidPrev = be.lid;
        float target = be.open ? 1f : 0f;
        // At 0.1 per tick the lid takes 10 ticks to open fully, clamped so it never overshoots 0
        // or 1.
        be.lid = be.lid < target ? Math.min(target, be.lid + LID_SPEED) : Math.max(target, be.lid - LID_SPEED);
    }

    // --- Сохранение ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Saves the field itself, so a default computer that was never read is not written.
        if (!computer.isEmpty()) tag.put("computer", computer.save(registries));
        // awakeUntil is written only when positive; loading reads a missing key as 0.
        if (awakeUntil > 0) tag.putLong("awakeUntil", awakeUntil);
        tag.putBoolean("caseOpen", caseOpen);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing or unparsable computer leaves the slot empty, and getComputer refills it with
        // the default.
        computer = tag.contains("computer")
            ? ItemStack.parse(registries, tag.getCompound("computer")).orElse(ItemStack.EMPTY)
            : ItemStack.EMPTY;
        open = tag.getBoolean("open");
        clientRunning = tag.getBoolean("run");
        partsKey = null;                      // кэш деталей невалиден
        awakeUntil = tag.getLong("awakeUntil");
        // Keeps the current case flag when the tag has no "caseOpen" key.
        if (tag.contains("caseOpen")) caseOpen = tag.getBoolean("caseOpen");
    }

    // --- Синхронизация клиенту ---

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Adds only the lid flag and the running flag from the last server check; the client reads
        // them in loadAdditional.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putBoolean("open", open);
        tag.putBoolean("run", lastStatus == ComputerStatus.OK);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The vanilla factory builds its payload from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
