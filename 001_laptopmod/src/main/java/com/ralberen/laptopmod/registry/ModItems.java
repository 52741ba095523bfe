/*
 * Declares every item of the mod through one deferred item register in the "laptopmod" namespace.
 * Most entries wrap a block from ModBlocks in a block item that carries a tooltip key. Static
 * blocks, run in source order when the class loads, generate whole families: chassis, RAM, parts,
 * components, monitors, coolers, drives, cash and power savers. Each family's DeferredItem handles
 * are kept in lists, maps or arrays, and the lookup methods index those tables and call get().
 * Item construction runs inside the suppliers, so blocks are read only when the registry builds
 * each item.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.block.GeneratorBlock;
import com.ralberen.laptopmod.block.LampBlock;
import com.ralberen.laptopmod.block.PeripheralBlock;
import com.ralberen.laptopmod.item.BankCardItem;
import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.CableCoverItem;
import com.ralberen.laptopmod.item.ComponentItem;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.CoolerItem;
import com.ralberen.laptopmod.item.CoolerType;
import com.ralberen.laptopmod.item.DriveItem;
import com.ralberen.laptopmod.item.DriveType;
import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.item.HintBlockItem;
import com.ralberen.laptopmod.item.InternetCardItem;
import com.ralberen.laptopmod.item.MoneyItem;
import com.ralberen.laptopmod.item.MonitorItem;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.item.PowerBlockItem;
import com.ralberen.laptopmod.item.PowerSaverItem;
import com.ralberen.laptopmod.item.RamItem;
import com.ralberen.laptopmod.item.UsbItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

    /**
     * Every field below registers through this instance, so all ids share one namespace and must
     * be distinct across the whole class; registering a name twice fails when that line runs
     * during class loading.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("laptopmod");

    /**
     * Built from the block holder with default properties, so unlike its neighbours the charger
     * item carries no tooltip key.
     */
    public static final DeferredItem<BlockItem> CHARGER = ITEMS.registerSimpleBlockItem("charger", ModBlocks.CHARGER);
    /**
     * ModBlocks.CHARGING_STAND.get() sits inside the supplier, so the block is looked up only when
     * the registry constructs the item, not when this field is initialised.
     */
    public static final DeferredItem<BlockItem> CHARGING_STAND = ITEMS.register("charging_stand",
            () -> new HintBlockItem(ModBlocks.CHARGING_STAND.get(), new Item.Properties(), "tooltip.laptopmod.charging_stand"));
    public static final DeferredItem<BlockItem> TERMINAL = ITEMS.register("terminal",
            () -> new HintBlockItem(ModBlocks.TERMINAL.get(), new Item.Properties(), "tooltip.laptopmod.terminal"));
    public static final DeferredItem<BlockItem> PRIVATE_NETWORK = ITEMS.register("private_network",
            () -> new HintBlockItem(ModBlocks.PRIVATE_NETWORK.get(), new Item.Properties(), "tooltip.laptopmod.private_network"));
    public static final DeferredItem<BlockItem> VILLAGER_MARKET = ITEMS.register("villager_market",
            () -> new HintBlockItem(ModBlocks.VILLAGER_MARKET.get(), new Item.Properties(), "tooltip.laptopmod.villager_market"));

    // UPS and rack items, one per UPS look.
    public static final List<DeferredItem<BlockItem>> UPS_VARIANT_ITEMS = new ArrayList<>();
    public static final List<DeferredItem<BlockItem>> RACK_VARIANT_ITEMS = new ArrayList<>();

    static {
        // UPS and rack items share the index into UPS_LOOKS, so ModBlocks.UPS_VARIANTS and
        // RACK_VARIANTS must each have at least as many entries, in the same order; a look "x"
        // yields ids "ups_x" and "ups_rack_x".
        for (int i = 0; i < ModBlocks.UPS_LOOKS.size(); i++) {
            // The loop counter is copied into a final local because the lambdas capture it and run
            // later, and i itself is not effectively final.
            final int index = i;
            String look = ModBlocks.UPS_LOOKS.get(i);
            UPS_VARIANT_ITEMS.add(ITEMS.register("ups_" + look,
                    () -> new PowerBlockItem(ModBlocks.UPS_VARIANTS.get(index).get(), new Item.Properties(),
                            "tooltip.laptopmod.power.ups")));
            // Rack variants use the "rack_fixed" tooltip, while the plain UPS_RACK below uses
            // "power.rack".
            RACK_VARIANT_ITEMS.add(ITEMS.register("ups_rack_" + look,
                    () -> new PowerBlockItem(ModBlocks.RACK_VARIANTS.get(index).get(), new Item.Properties(),
                            "tooltip.laptopmod.power.rack_fixed")));
        }
    }
    public static final DeferredItem<BlockItem> CABLE = ITEMS.register("cable",
            () -> new HintBlockItem(ModBlocks.CABLE.get(), new Item.Properties(), "tooltip.laptopmod.cable"));
    public static final DeferredItem<CableCoverItem> CABLE_COVER =
            ITEMS.register("cable_cover", () -> new CableCoverItem(new Item.Properties()));
    public static final DeferredItem<BlockItem> KEYBOARD_MOUSE = ITEMS.register("keyboard_mouse",
            () -> new HintBlockItem(ModBlocks.DESK_SET.get(), new Item.Properties(),
                    "tooltip.laptopmod.peripheral.desk_set"));
    public static final DeferredItem<BlockItem> MODEM = ITEMS.register("modem",
            () -> new HintBlockItem(ModBlocks.MODEM.get(), new Item.Properties(),
                    "tooltip.laptopmod.modem"));
    public static final DeferredItem<BlockItem> KEYBOARD = ITEMS.register("keyboard",
            () -> new HintBlockItem(ModBlocks.KEYBOARD.get(), new Item.Properties(),
                    "tooltip.laptopmod.peripheral.keyboard"));
    public static final DeferredItem<BlockItem> MOUSE = ITEMS.register("mouse",
            () -> new HintBlockItem(ModBlocks.MOUSE.get(), new Item.Properties(),
                    "tooltip.laptopmod.peripheral.mouse"));
    public static final DeferredItem<BlockItem> SPEAKER = ITEMS.register("speaker",
            () -> new HintBlockItem(ModBlocks.SPEAKER.get(), new Item.Properties(),
                    "tooltip.laptopmod.peripheral.speaker"));
    public static final DeferredItem<BlockItem> PRINTER = ITEMS.register("printer",
            () -> new HintBlockItem(ModBlocks.PRINTER.get(), new Item.Properties(),
                    "tooltip.laptopmod.peripheral.printer"));
    public static final DeferredItem<BlockItem> SOLAR_PANEL = ITEMS.register("solar_panel",
            () -> new HintBlockItem(ModBlocks.SOLAR_PANEL.get(), new Item.Properties(),
                    "tooltip.laptopmod.power.solar"));
    public static final List<DeferredItem<BlockItem>> SOLAR_TIER_ITEMS = new ArrayList<>();
    static {
        for (int i = 0; i < ModBlocks.SOLAR_TIERS.size(); i++) {
            final int index = i;
            // Ids are offset by two, so the first tier entry becomes "solar_panel_t2" and the
            // second "solar_panel_t3"; the plain "solar_panel" is registered separately above.
            SOLAR_TIER_ITEMS.add(ITEMS.register("solar_panel_t" + (i + 2),
                    () -> new HintBlockItem(ModBlocks.SOLAR_TIERS.get(index).get(), new Item.Properties(),
                            "tooltip.laptopmod.power.solar_tier")));
        }
    }
    public static final Map<GeneratorBlock.Type, DeferredItem<BlockItem>> GENERATORS =
            new java.util.EnumMap<>(GeneratorBlock.Type.class);
    static {
        // Follows ModBlocks.GENERATORS entry by entry, so only generator types that have a block
        // get an item.
        for (var e : ModBlocks.GENERATORS.entrySet()) {
            // The same id serves as the registry name and as the tooltip suffix, so an id "g"
            // pairs with key "tooltip.laptopmod.g".
            String id = ModBlocks.generatorId(e.getKey());
            GENERATORS.put(e.getKey(), ITEMS.register(id, () -> new HintBlockItem(e.getValue().get(),
                    new Item.Properties(), "tooltip.laptopmod." + id)));
        }
    }
    public static final DeferredItem<BlockItem> REACTOR_CASING = ITEMS.register("reactor_casing",
            () -> new HintBlockItem(ModBlocks.REACTOR_CASING.get(), new Item.Properties(),
                    "tooltip.laptopmod.reactor_casing"));
    /**
     * A plain item, not a block item, that stacks only to 16.
     */
    public static final DeferredItem<Item> FUEL_CELL =
            ITEMS.register("fuel_cell", () -> new Item(new Item.Properties().stacksTo(16)));
    public static final DeferredItem<BlockItem> UPS = ITEMS.register("ups",
            () -> new PowerBlockItem(ModBlocks.UPS.get(), new Item.Properties(),
                    "tooltip.laptopmod.power.ups"));
    public static final DeferredItem<BlockItem> UPS_RACK = ITEMS.register("ups_rack",
            () -> new PowerBlockItem(ModBlocks.UPS_RACK.get(), new Item.Properties(),
                    "tooltip.laptopmod.power.rack"));
    public static final List<DeferredItem<BlockItem>> PERIPHERAL_VARIANT_ITEMS = new ArrayList<>();
    static {
        for (int i = 0; i < ModBlocks.PERIPHERAL_VARIANTS.size(); i++) {
            final int index = i;
            ModBlocks.PeripheralVariant v = ModBlocks.PERIPHERAL_VARIANTS.get(i);
            // Only the MOUSE kind gets mouse text; every other kind falls back to the speaker
            // tooltip.
            String hint = v.kind() == PeripheralBlock.Kind.MOUSE
                    ? "tooltip.laptopmod.peripheral.mouse"
                    : "tooltip.laptopmod.peripheral.speaker";
            // The index links PERIPHERAL_VARIANTS to PERIPHERAL_VARIANT_BLOCKS, so both lists must
            // be in the same order.
            PERIPHERAL_VARIANT_ITEMS.add(ITEMS.register(v.id(),
                    () -> new HintBlockItem(ModBlocks.PERIPHERAL_VARIANT_BLOCKS.get(index).get(),
                            new Item.Properties(), hint)));
        }
    }
    public static final List<DeferredItem<BlockItem>> LAMP_ITEMS = new ArrayList<>();
    static {
        for (DeferredBlock<LampBlock> lamp : ModBlocks.LAMPS) {
            // The item reuses the block's id path, so item and block share a name. The tooltip is
            // chosen inside the supplier from the built block's design: switchable designs get
            // "lamp", all others "lamp_post".
            LAMP_ITEMS.add(ITEMS.register(lamp.getId().getPath(),
                    () -> new HintBlockItem(lamp.get(), new Item.Properties(),
                            lamp.get().design.switchable() ? "tooltip.laptopmod.lamp"
                                    : "tooltip.laptopmod.lamp_post")));
        }
    }
    public static final DeferredItem<BlockItem> ROUTER = ITEMS.register("router",
            () -> new HintBlockItem(ModBlocks.ROUTER.get(), new Item.Properties(),
                    "tooltip.laptopmod.router"));
    public static final DeferredItem<BlockItem> CAMERA = ITEMS.register("security_camera",
            () -> new HintBlockItem(ModBlocks.CAMERA.get(), new Item.Properties(),
                    "tooltip.laptopmod.security_camera"));
    public static final DeferredItem<BlockItem> REDSTONE_CONTROLLER = ITEMS.register("redstone_controller",
            () -> new HintBlockItem(ModBlocks.REDSTONE_CONTROLLER.get(), new Item.Properties(),
                    "tooltip.laptopmod.redstone_controller"));
    public static final Map<ExpansionItem.Card, DeferredItem<ExpansionItem>> CARDS =
            new java.util.EnumMap<>(ExpansionItem.Card.class);
    static {
        // One ExpansionItem per Card constant, each named by that constant's itemId().
        for (ExpansionItem.Card c : ExpansionItem.Card.values()) {
            CARDS.put(c, ITEMS.register(c.itemId(),
                    () -> new ExpansionItem(new Item.Properties(), c)));
        }
    }
    public static final DeferredItem<InternetCardItem> INTERNET_CARD =
            ITEMS.register("internet_card", () -> new InternetCardItem(new Item.Properties()));
    public static final DeferredItem<BlockItem> ATM = ITEMS.register("atm",
            () -> new HintBlockItem(ModBlocks.ATM.get(), new Item.Properties(), "tooltip.laptopmod.atm"));
    public static final DeferredItem<BankCardItem> BANK_CARD =
            ITEMS.register("bank_card", () -> new BankCardItem(new Item.Properties()));
    // Cash items, one per denomination in cents.
    public static final Map<Integer, DeferredItem<MoneyItem>> MONEY = new java.util.LinkedHashMap<>();
    static {
        // Values are in cents and are inserted in ascending order, which the LinkedHashMap keeps
        // for iteration.
        for (int cents : new int[]{1, 10, 25, 50, 100, 500, 1000, 2500, 5000, 10000}) {
            // Values below 100 name a coin by cents and the rest name a bill by whole units, so 25
            // gives "coin_25c" and 2500 gives "bill_25".
            String id = cents < 100 ? "coin_" + cents + "c" : "bill_" + (cents / 100);
            MONEY.put(cents, ITEMS.register(id, () -> new MoneyItem(new Item.Properties(), cents)));
        }
    }

    /** The money item for a denomination, or null when that value is not minted. */
    public static Item money(int cents) {
        // The int key is boxed for the lookup, and get() resolves the registered item.
        DeferredItem<MoneyItem> m = MONEY.get(cents);
        return m == null ? null : m.get();
    }
    public static final List<DeferredItem<PowerSaverItem>> POWER_SAVERS = new ArrayList<>();
    static {
        // Tiers run from 1 to 5 inclusive, so the list holds tier t at index t - 1.
        for (int t = 1; t <= 5; t++) {
            final int tier = t;
            POWER_SAVERS.add(ITEMS.register(PowerSaverItem.itemId(t),
                    () -> new PowerSaverItem(new Item.Properties(), tier)));
        }
    }
    public static final DeferredItem<UsbItem> USB_DRIVE =
            ITEMS.register("usb_drive", () -> new UsbItem(new Item.Properties()));
    public static final DeferredItem<BlockItem> DEVICE_LAPTOP =
            ITEMS.registerSimpleBlockItem("device_laptop", ModBlocks.DEVICE_LAPTOP);

    /**
     * Filled in registration order: kind by kind, tier 1 to 5, then style.
     */
    public static final List<DeferredItem<ComputerItem>> ALL_COMPUTERS = new ArrayList<>();
    /** [kind][tier-1][style]. */
    private static final DeferredItem<ComputerItem>[][][] STYLED =
            new DeferredItem[ComputerKind.values().length][5][4];
    /** [kind][tier-1] — style 0 of each tier. */
    public static final DeferredItem<ComputerItem>[][] COMPUTERS =
            new DeferredItem[ComputerKind.values().length][5];

    public static final List<DeferredItem<PartItem>> ALL_PARTS = new ArrayList<>();
    public static final List<DeferredItem<DriveItem>> ALL_DRIVES = new ArrayList<>();
    public static final List<DeferredItem<RamItem>> ALL_RAMS = new ArrayList<>();

    /** [kind][variant]. */
    private static final DeferredItem<RamItem>[][] RAMS =
            new DeferredItem[ComputerKind.values().length][28];
    /** kind -> type -> [(tier-1)*4 + step]; only the part types the kind has its own of. */
    private static final Map<ComputerKind, Map<PartType, DeferredItem<PartItem>[]>> KIND_PARTS =
            new EnumMap<>(ComputerKind.class);

    /** Per-kind components, one item per tier. */
    public static final List<DeferredItem<ComponentItem>> TIER_COMPONENTS = new ArrayList<>();
    private static final Map<String, DeferredItem<ComponentItem>> TIER_COMPONENT_BY_ID = new HashMap<>();

    static {
        // For each kind, registration runs in this order: chassis, RAM, the kind's own parts, then
        // tier components. That order is what the ALL_ lists and TIER_COMPONENTS expose.
        for (ComputerKind kind : ComputerKind.values()) {
            for (int tier = 1; tier <= 5; tier++) {
                final int t = tier;
                // kind.styles() must not exceed 4, the width of STYLED; a larger value throws
                // ArrayIndexOutOfBoundsException during class initialisation.
                for (int style = 0; style < kind.styles(); style++) {
                    final int st = style;
                    DeferredItem<ComputerItem> chassis =
                            ITEMS.register(kind.computerId(tier, style),
                                    () -> new ComputerItem(new Item.Properties(), kind, t, st));
                    STYLED[kind.ordinal()][tier - 1][style] = chassis;
                    ALL_COMPUTERS.add(chassis);
                }
                // COMPUTERS aliases style 0, so a kind needs at least one style or its COMPUTERS
                // slot stays null.
                COMPUTERS[kind.ordinal()][tier - 1] = STYLED[kind.ordinal()][tier - 1][0];
            }
            // 28 RAM variants per kind, matching the second dimension of RAMS.
            for (int v = 0; v < 28; v++) {
                final int variant = v;
                DeferredItem<RamItem> ram = ITEMS.register(RamItem.itemId(kind, v),
                        () -> new RamItem(new Item.Properties(), kind, variant));
                RAMS[kind.ordinal()][v] = ram;
                ALL_RAMS.add(ram);
            }
            Map<PartType, DeferredItem<PartItem>[]> byType = new java.util.EnumMap<>(PartType.class);
            KIND_PARTS.put(kind, byType);
            for (PartType type : PartType.values()) {
                // A kind gets no map entry for a part type it lacks, so part() with that pair
                // finds no array and fails.
                if (!kind.hasOwnPart(type)) continue;
                DeferredItem<PartItem>[] tiers = newTierArray();
                byType.put(type, tiers);
                for (int tier = 1; tier <= 5; tier++) {
                    for (int step = 0; step < 4; step++) {
                        // The flat index lists steps within a tier: tier 3, step 2 goes to (3 - 1)
                        // * 4 + 2 = 10, and the 20 slots cover tiers 1 to 5 with steps 0 to 3.
                        tiers[(tier - 1) * 4 + step] = registerPart(kind, type, tier, step);
                    }
                }
            }
            for (String stem : kind.tierComponents()) {
                for (int tier = 1; tier <= 5; tier++) {
                    final int t = tier;
                    String id = kind.componentId(stem, tier);
                    // Every stem gets five items, one per tier. The ComponentItem receives only
                    // the kind and tier, not the stem, and the map is keyed by the same id that
                    // was registered.
                    DeferredItem<ComponentItem> c = ITEMS.register(id,
                            () -> new ComponentItem(new Item.Properties(), kind, t));
                    TIER_COMPONENTS.add(c);
                    TIER_COMPONENT_BY_ID.put(id, c);
                }
            }
        }
    }

    /** A chassis of the given tier in style 0. */
    public static ItemStack computer(ComputerKind kind, int tier) {
        return computer(kind, tier, 0);
    }

    public static ItemStack computer(ComputerKind kind, int tier, int style) {
        // tier must be 1 to 5 and style below kind.styles(). Slots past the kind's styles were
        // never filled, so get() would be called on null. Each call returns a new stack of one.
        return new ItemStack(STYLED[kind.ordinal()][tier - 1][style].get());
    }

    public static final List<DeferredItem<MonitorItem>> ALL_MONITORS = new ArrayList<>();

    public static final List<DeferredItem<CoolerItem>> ALL_COOLERS = new ArrayList<>();
    private static final DeferredItem<CoolerItem>[][] COOLERS =
            new DeferredItem[CoolerType.values().length][20];
    static {
        // ALL_MONITORS keeps the order of MonitorSpecs.ALL, which monitor() relies on when it
        // indexes by spec.index().
        for (MonitorSpecs.Monitor m : MonitorSpecs.ALL) {
            ALL_MONITORS.add(ITEMS.register(m.id(), () -> new MonitorItem(new Item.Properties(), m)));
        }
    }

    static {
        for (CoolerType type : CoolerType.values()) {
            // 20 variants per cooler type, matching the width of COOLERS.
            for (int v = 0; v < 20; v++) {
                final int variant = v;
                DeferredItem<CoolerItem> cooler = ITEMS.register(type.itemId(v),
                        () -> new CoolerItem(new Item.Properties(), type, variant));
                COOLERS[type.ordinal()][v] = cooler;
                ALL_COOLERS.add(cooler);
            }
        }
    }

    private static final DeferredItem<DriveItem>[][] DRIVES =
            new DeferredItem[DriveType.values().length][25];
    static {
        for (DriveType type : DriveType.values()) {
            // 25 variants per drive type, matching the width of DRIVES.
            for (int v = 0; v < 25; v++) {
                final int variant = v;
                DeferredItem<DriveItem> drive = ITEMS.register(type.itemId(v),
                        () -> new DriveItem(new Item.Properties(), type, variant));
                DRIVES[type.ordinal()][v] = drive;
                ALL_DRIVES.add(drive);
            }
        }
    }

    public static ItemStack drive(DriveType type, int variant) {
        // variant must be 0 to 24; each call returns a fresh one-item stack.
        return new ItemStack(DRIVES[type.ordinal()][variant].get());
    }
    public static ItemStack ram(ComputerKind kind, int variant) {
        // variant must be 0 to 27, the range registered for each kind.
        return new ItemStack(RAMS[kind.ordinal()][variant].get());
    }
    public static ItemStack cooler(CoolerType type, int variant) {
        // variant must be 0 to 19.
        return new ItemStack(COOLERS[type.ordinal()][variant].get());
    }
    /** The item for a monitor spec. */
    public static ItemStack monitor(MonitorSpecs.Monitor spec) {
        // Works only while spec.index() equals the spec's position in MonitorSpecs.ALL.
        return new ItemStack(ALL_MONITORS.get(spec.index()).get());
    }
    public static ItemStack part(ComputerKind kind, PartType type, int tier) {
        // Defaults to step 3, the last step within the tier.
        return part(kind, type, tier, 3);
    }
    public static ItemStack part(ComputerKind kind, PartType type, int tier, int step) {
        // Monitors are not kept in KIND_PARTS; the standard monitor for the tier is returned, and
        // kind and step are ignored.
        if (type == PartType.MONITOR) {
            return monitor(MonitorSpecs.standard(tier));
        }
        // For example, tier 2, step 3 reads slot (2 - 1) * 4 + 3 = 7.
        return new ItemStack(KIND_PARTS.get(kind).get(type)[(tier - 1) * 4 + step].get());
    }

    /**
     * A generic array cannot be created directly, so a raw array is built and cast unchecked.
     */
    @SuppressWarnings("unchecked")
    private static DeferredItem<PartItem>[] newTierArray() {
        // Five tiers times four steps, matching the indexing in part() and the static block.
        return new DeferredItem[5 * 4];
    }

    private static DeferredItem<PartItem> registerPart(ComputerKind kind, PartType type, int tier, int step) {
        // BATTERY parts are built as BatteryItem and every other type as a plain PartItem; the
        // lambda reads the parameters, which are effectively final.
        DeferredItem<PartItem> item = ITEMS.register(ComputerKind.partId(kind, type, tier, step),
                () -> type == PartType.BATTERY
                        ? new BatteryItem(new Item.Properties(), kind, tier, step)
                        : new PartItem(new Item.Properties(), kind, type, tier, step));
        // Added at registration time, so ALL_PARTS follows the nested kind, type, tier and step
        // loops.
        ALL_PARTS.add(item);
        return item;
    }

    // Plain crafting components shared by all kinds.
    public static final String[] COMPONENT_IDS = {
            "silicon", "silicon_wafer", "copper_wire", "capacitor", "solder", "thermal_paste",
            "heat_pipe", "fan", "transformer", "circuit_board", "processor_die",
            "performance_core", "efficiency_core", "gpu_die", "vram_chip", "memory_chip",
            "flash_chip", "display_panel", "battery_cell", "heat_sink", "platter",
            "spindle_motor", "read_head", "drive_controller", "nand_stack", "nvme_connector",
            "dram_cache", "monitor_frame", "radiator", "water_pump"
    };
    public static final List<DeferredItem<Item>> COMPONENTS = new ArrayList<>();
    static {
        // Each id becomes a plain item with default properties, and COMPONENTS keeps the array's
        // order.
        for (String id : COMPONENT_IDS) {
            COMPONENTS.add(ITEMS.registerSimpleItem(id));
        }
    }

    /**
     * Private so the class, which holds only static registrations, is never instantiated.
     */
    private ModItems() {
    }
}
