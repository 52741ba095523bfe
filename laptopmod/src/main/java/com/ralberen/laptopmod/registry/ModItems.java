/*
 * Registers every item of the mod on one NeoForge deferred item register, most of them block items
 * for the blocks held in ModBlocks, and records each deferred handle in public or private lookup
 * tables as it is created. The static blocks and field initialisers run in source order while the
 * class loads, so the registration order follows the text. The suppliers passed to register are
 * only called later, when the registry fills, and that is why they can call get() on ModBlocks
 * handles. The helper methods at the end turn those tables into ItemStacks by index or tier, so
 * callers must pass values inside the ranges the loops registered.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.block.CameraBlock;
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
import com.ralberen.laptopmod.item.GuideBookItem;
import com.ralberen.laptopmod.item.HintBlockItem;
import com.ralberen.laptopmod.item.InternetCardItem;
import com.ralberen.laptopmod.item.MoneyItem;
import com.ralberen.laptopmod.item.MonitorItem;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartSpec;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.item.PowerBlockItem;
import com.ralberen.laptopmod.item.PowerSaverItem;
import com.ralberen.laptopmod.item.RamItem;
import com.ralberen.laptopmod.item.ScrewdriverItem;
import com.ralberen.laptopmod.item.ServiceItem;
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
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holder of static registrations only; the private constructor at the end keeps it from being
 * instantiated.
 */
public final class ModItems {

    /**
     * Every id below is registered under the "laptopmod" namespace on this one register, so ids
     * must be unique across the whole class, because DeferredRegister rejects a name it already
     * holds.
     */
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("laptopmod");

    // ---- Infrastructure ----
    public static final DeferredItem<BlockItem> CHARGER =
        ITEMS.registerSimpleBlockItem("charger", ModBlocks.CHARGER);
    /**
     * The block handle is only read inside the supplier, so the block only has to exist when the
     * item registry is filled, not when this field initialises.
     */
    public static final DeferredItem<BlockItem> CHARGING_STAND = ITEMS.register("charging_stand",
        () -> new HintBlockItem(ModBlocks.CHARGING_STAND.get(), new Item.Properties(),
            "tooltip.laptopmod.charging_stand"));
    public static final DeferredItem<BlockItem> TERMINAL = ITEMS.register("terminal",
        () -> new HintBlockItem(ModBlocks.TERMINAL.get(), new Item.Properties(),
            "tooltip.laptopmod.terminal"));

    // ---- Networking ----
    public static final DeferredItem<BlockItem> PRIVATE_NETWORK = ITEMS.register("private_network",
        () -> new HintBlockItem(ModBlocks.PRIVATE_NETWORK.get(), new Item.Properties(),
            "tooltip.laptopmod.private_network"));
    public static final DeferredItem<BlockItem> VILLAGER_MARKET = ITEMS.register("villager_market",
        () -> new HintBlockItem(ModBlocks.VILLAGER_MARKET.get(), new Item.Properties(),
            "tooltip.laptopmod.villager_market"));
    // One countertop UPS item and one rack UPS item per look in ModBlocks.UPS_LOOKS.
    public static final List<DeferredItem<BlockItem>> UPS_VARIANT_ITEMS = new ArrayList<>();
    /**
     * Filled in step with UPS_VARIANT_ITEMS, so position i of both lists holds the items for the
     * same look.
     */
    public static final List<DeferredItem<BlockItem>> RACK_VARIANT_ITEMS = new ArrayList<>();

    static {
        // ModBlocks.UPS_VARIANTS and ModBlocks.RACK_VARIANTS must each have at least as many
        // entries as UPS_LOOKS, in the same order, or the deferred get(index) fails when the
        // registry fills.
        for (int i = 0; i < ModBlocks.UPS_LOOKS.size(); i++) {
            // The loop counter changes, so its value is copied into an effectively final local
            // that the lambdas below can capture for their later call.
            final int index = i;
            String lk = ModBlocks.UPS_LOOKS.get(i);
            // For a look at position 2 this registers "ups_" plus the look, built from
            // UPS_VARIANTS entry 2.
            UPS_VARIANT_ITEMS.add(ITEMS.register("ups_" + lk,
                () -> new PowerBlockItem(
                    ModBlocks.UPS_VARIANTS.get(index).get(), new Item.Properties(),
                    "tooltip.laptopmod.power.ups")));
            // Same look, same index, but the block comes from RACK_VARIANTS and the tooltip key is
            // the fixed-rack one.
            RACK_VARIANT_ITEMS.add(ITEMS.register("ups_rack_" + lk,
                () -> new PowerBlockItem(
                    ModBlocks.RACK_VARIANTS.get(index).get(), new Item.Properties(),
                    "tooltip.laptopmod.power.rack_fixed")));
        }
    }

    public static final DeferredItem<BlockItem> CABLE = ITEMS.register("cable",
        () -> new HintBlockItem(ModBlocks.CABLE.get(), new Item.Properties(),
            "tooltip.laptopmod.cable"));
    /**
     * Not a block item; CableCoverItem is built only from properties.
     */
    public static final DeferredItem<CableCoverItem> CABLE_COVER =
        ITEMS.register("cable_cover", () -> new CableCoverItem(new Item.Properties()));

    // ---- Peripherals ----
    // KEYBOARD_MOUSE places the desk-set block and uses the desk-set tooltip key.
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

    // ---- Power chain ----
    public static final DeferredItem<BlockItem> SOLAR_PANEL = ITEMS.register("solar_panel",
        () -> new HintBlockItem(ModBlocks.SOLAR_PANEL.get(), new Item.Properties(),
            "tooltip.laptopmod.power.solar"));
    /**
     * Position 0 holds the item "solar_panel_t2", position 1 "solar_panel_t3", and so on, in
     * ModBlocks.SOLAR_TIERS order.
     */
    public static final List<DeferredItem<BlockItem>> SOLAR_TIER_ITEMS = new ArrayList<>();
    public static final Map<GeneratorBlock.Type, DeferredItem<BlockItem>> GENERATORS =
        new EnumMap<>(GeneratorBlock.Type.class);

    static {
        // Higher solar tiers are named from t2 upwards.
        for (int i = 0; i < ModBlocks.SOLAR_TIERS.size(); i++) {
            final int index = i;
            // The id adds 2 to the index because the plain "solar_panel" above is the first tier.
            // Every tier shares one tooltip key.
            SOLAR_TIER_ITEMS.add(ITEMS.register("solar_panel_t" + (i + 2),
                () -> new HintBlockItem(ModBlocks.SOLAR_TIERS.get(index).get(), new Item.Properties(),
                    "tooltip.laptopmod.power.solar_tier")));
        }
        // Each loop pass gets its own entry variable, so the supplier can capture e and read its
        // block only when the registry fills.
        for (Map.Entry<GeneratorBlock.Type, DeferredBlock<GeneratorBlock>> e : ModBlocks.GENERATORS.entrySet()) {
            // The same id string names the item and forms its tooltip key, "tooltip.laptopmod."
            // followed by the id.
            String id = ModBlocks.generatorId(e.getKey());
            GENERATORS.put(e.getKey(), ITEMS.register(id,
                () -> new HintBlockItem(e.getValue().get(), new Item.Properties(),
                    "tooltip.laptopmod." + id)));
        }
    }

    public static final DeferredItem<BlockItem> REACTOR_CASING = ITEMS.register("reactor_casing",
        () -> new HintBlockItem(ModBlocks.REACTOR_CASING.get(), new Item.Properties(),
            "tooltip.laptopmod.reactor_casing"));
    public static final DeferredItem<BlockItem> REACTOR_GLASS = ITEMS.register("reactor_glass",
        () -> new HintBlockItem(ModBlocks.REACTOR_GLASS.get(), new Item.Properties(),
            "tooltip.laptopmod.reactor_glass"));
    /**
     * A plain item with no block, capped at 16 per stack.
     */
    public static final DeferredItem<Item> FUEL_CELL = ITEMS.register("fuel_cell",
        () -> new Item(new Item.Properties().stacksTo(16)));
    /**
     * The base UPS and rack sit apart from the per-look lists above. The base rack uses the
     * "power.rack" key, while the look racks use "power.rack_fixed".
     */
    public static final DeferredItem<BlockItem> UPS = ITEMS.register("ups",
        () -> new PowerBlockItem(ModBlocks.UPS.get(), new Item.Properties(),
            "tooltip.laptopmod.power.ups"));
    public static final DeferredItem<BlockItem> UPS_RACK = ITEMS.register("ups_rack",
        () -> new PowerBlockItem(ModBlocks.UPS_RACK.get(), new Item.Properties(),
            "tooltip.laptopmod.power.rack"));

    // ---- Peripheral variants and lamps ----
    public static final List<DeferredItem<BlockItem>> PERIPHERAL_VARIANT_ITEMS = new ArrayList<>();
    public static final List<DeferredItem<BlockItem>> LAMP_ITEMS = new ArrayList<>();

    static {
        // PERIPHERAL_VARIANTS and PERIPHERAL_VARIANT_BLOCKS are read by the same index, so both
        // must list the variants in the same order.
        for (int i = 0; i < ModBlocks.PERIPHERAL_VARIANTS.size(); i++) {
            final int index = i;
            // The variant's kind is read now, at class load, to choose the tooltip key; only the
            // block lookup is deferred into the supplier.
            ModBlocks.PeripheralVariant variant = ModBlocks.PERIPHERAL_VARIANTS.get(i);
            // Mouse variants share the mouse tooltip; every other variant uses the speaker one.
            String hint = variant.kind() == PeripheralBlock.Kind.MOUSE
                ? "tooltip.laptopmod.peripheral.mouse"
                : "tooltip.laptopmod.peripheral.speaker";
            // The item id is the variant's own id, so item and variant are matched by name as well
            // as by position.
            PERIPHERAL_VARIANT_ITEMS.add(ITEMS.register(variant.id(),
                () -> new HintBlockItem(ModBlocks.PERIPHERAL_VARIANT_BLOCKS.get(index).get(),
                    new Item.Properties(), hint)));
        }
        // The item takes the block's registry path as its id, so each lamp item shares its block's
        // name.
        for (DeferredBlock<LampBlock> lamp : ModBlocks.LAMPS) {
            // The tooltip choice sits inside the supplier because it reads the block's design,
            // which only exists once lamp.get() can resolve. Switchable designs get the lamp key
            // and all others the lamp-post key.
            LAMP_ITEMS.add(ITEMS.register(lamp.getId().getPath(),
                () -> new HintBlockItem(lamp.get(), new Item.Properties(),
                    lamp.get().design.switchable() ? "tooltip.laptopmod.lamp"
                        : "tooltip.laptopmod.lamp_post")));
        }
    }

    // ---- Peripheral extras (router) + world blocks (camera, controller) ----
    public static final DeferredItem<BlockItem> ROUTER = ITEMS.register("router",
        () -> new HintBlockItem(ModBlocks.ROUTER.get(), new Item.Properties(),
            "tooltip.laptopmod.router"));
    /**
     * The item id is "security_camera", not "camera", and the tooltip key follows that id.
     */
    public static final DeferredItem<BlockItem> CAMERA = ITEMS.register("security_camera",
        () -> new HintBlockItem(ModBlocks.CAMERA.get(), new Item.Properties(),
            "tooltip.laptopmod.security_camera"));
    // Upgraded cameras: one item per CameraBlock.TIER_ID entry after the base camera.
    public static final List<DeferredItem<BlockItem>> CAMERA_TIER_ITEMS = new ArrayList<>();

    static {
        // Starts at 1 because TIER_ID entry 0 is the base camera registered above. With three
        // TIER_ID entries this registers two items.
        for (int t = 1; t < CameraBlock.TIER_ID.length; t++) {
            String id = "security_camera_" + CameraBlock.TIER_ID[t];
            // CAMERA_TIERS has no entry for the base camera, so tier t is found at position t - 1.
            // For example, t = 1 gives id "security_camera_" plus TIER_ID[1], built from
            // CAMERA_TIERS entry 0.
            final int index = t - 1;
            CAMERA_TIER_ITEMS.add(ITEMS.register(id,
                () -> new HintBlockItem(ModBlocks.CAMERA_TIERS.get(index).get(), new Item.Properties(),
                    "tooltip.laptopmod." + id)));
        }
    }

    public static final DeferredItem<BlockItem> REDSTONE_CONTROLLER =
        ITEMS.register("redstone_controller",
            () -> new HintBlockItem(ModBlocks.REDSTONE_CONTROLLER.get(),
                new Item.Properties(), "tooltip.laptopmod.redstone_controller"));

    // ---- Computer upgrade cards ----
    // One item per card kind.
    public static final Map<ExpansionItem.Card, DeferredItem<ExpansionItem>> CARDS =
        new EnumMap<>(ExpansionItem.Card.class);

    static {
        // One item per enum constant, with each card supplying its own id, so a new Card constant
        // gains an item with no change here.
        for (ExpansionItem.Card card : ExpansionItem.Card.values()) {
            CARDS.put(card, ITEMS.register(card.itemId(),
                () -> new ExpansionItem(new Item.Properties(), card)));
        }
    }

    public static final DeferredItem<InternetCardItem> INTERNET_CARD = ITEMS.register("internet_card",
        () -> new InternetCardItem(new Item.Properties()));
    public static final DeferredItem<ScrewdriverItem> SCREWDRIVER = ITEMS.register("screwdriver",
        () -> new ScrewdriverItem(new Item.Properties()));
    public static final DeferredItem<GuideBookItem> GUIDE_BOOK = ITEMS.register("guide_book",
        () -> new GuideBookItem(new Item.Properties()));
    public static final DeferredItem<BlockItem> ATM = ITEMS.register("atm",
        () -> new HintBlockItem(ModBlocks.ATM.get(), new Item.Properties(),
            "tooltip.laptopmod.atm"));
    public static final DeferredItem<BankCardItem> BANK_CARD = ITEMS.register("bank_card",
        () -> new BankCardItem(new Item.Properties()));
    // Coins and bills, keyed by value in cents.
    public static final Map<Integer, DeferredItem<MoneyItem>> MONEY = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps the denominations in this ascending order for anyone iterating
        // MONEY.
        for (int cents : new int[]{1, 10, 25, 50, 100, 500, 1000, 2500, 5000, 10000}) {
            // Below one unit: coin_<n>c; otherwise bill_<units>.
            String id = cents < 100 ? "coin_" + cents + "c" : "bill_" + cents / 100;
            // Ids are built by integer division. For example, 25 gives "coin_25c", 100 gives
            // "bill_1" and 2500 gives "bill_25". The lambda captures cents, which is a fresh
            // variable on each pass.
            MONEY.put(cents, ITEMS.register(id, () -> new MoneyItem(new Item.Properties(), cents)));
        }
    }

    // Power savers, tiers 1-5.
    public static final List<DeferredItem<PowerSaverItem>> POWER_SAVERS = new ArrayList<>();

    static {
        // Tier t lands at position t - 1 of POWER_SAVERS, and its id comes from
        // PowerSaverItem.itemId.
        for (int t = 1; t <= 5; t++) {
            final int tier = t;
            POWER_SAVERS.add(ITEMS.register(PowerSaverItem.itemId(t),
                () -> new PowerSaverItem(new Item.Properties(), tier)));
        }
    }

    public static final DeferredItem<UsbItem> USB_DRIVE = ITEMS.register("usb_drive",
        () -> new UsbItem(new Item.Properties()));
    // ---- Portable device ----
    public static final DeferredItem<BlockItem> DEVICE_LAPTOP =
        ITEMS.registerSimpleBlockItem("device_laptop", ModBlocks.DEVICE_LAPTOP);

    // ---- Whole computers ----
    public static final List<DeferredItem<ComputerItem>> ALL_COMPUTERS = new ArrayList<>();
    /**
     * The last dimension allows four styles. A kind whose styles() is above 4 would throw an index
     * error while the class loads, and a kind with fewer styles leaves the extra slots null.
     */
    private static final DeferredItem<ComputerItem>[][][] STYLED =
        new DeferredItem[ComputerKind.values().length][5][4];   // [kind][tier-1][style]
    /**
     * Holds, for each kind and tier, the same handle as style 0 in STYLED.
     */
    public static final DeferredItem<ComputerItem>[][] COMPUTERS =
        new DeferredItem[ComputerKind.values().length][5];      // style-0 alias

    // ---- Parts ----
    public static final List<DeferredItem<PartItem>> ALL_PARTS = new ArrayList<>();
    public static final List<DeferredItem<DriveItem>> ALL_DRIVES = new ArrayList<>();
    public static final List<DeferredItem<RamItem>> ALL_RAMS = new ArrayList<>();
    /**
     * Each list follows PartSpec.line(kind, RAM) order, which is what lets bestRam turn a spec
     * position into a RAM item.
     */
    private static final Map<ComputerKind, List<DeferredItem<RamItem>>> RAMS =
        new EnumMap<>(ComputerKind.class); // accessed via ram(kind, index)
    // Per-kind part lines, by part type.
    private static final Map<ComputerKind, Map<PartType, List<DeferredItem<PartItem>>>> KIND_PARTS =
        new EnumMap<>(ComputerKind.class);
    /** Tier components, registered per kind from {@link ComputerKind#tierComponents()}. */
    public static final List<DeferredItem<ComponentItem>> TIER_COMPONENTS = new ArrayList<>();
    /**
     * Keyed by the full component id from kind.componentId and filled together with
     * TIER_COMPONENTS.
     */
    private static final Map<String, DeferredItem<ComponentItem>> TIER_COMPONENT_BY_ID = new HashMap<>();
    public static final List<DeferredItem<MonitorItem>> ALL_MONITORS = new ArrayList<>();
    // Coolers: 20 variants per type, flat in ALL_COOLERS. COOLERS is indexed
    // [type][variant] for cooler(type, variant).
    public static final List<DeferredItem<CoolerItem>> ALL_COOLERS = new ArrayList<>();
    /**
     * Each row holds one cooler type's 20 variants in variant order. DRIVES works the same way
     * with 25 variants per type.
     */
    private static final DeferredItem<CoolerItem>[][] COOLERS =
        new DeferredItem[CoolerType.values().length][20];
    // Drives: [type][variant] 0..24.
    private static final DeferredItem<DriveItem>[][] DRIVES =
        new DeferredItem[DriveType.values().length][25];

    static {
        // Per kind, registration runs in this order: computers by tier and style, then RAM, then
        // the other part lines, then tier components. Monitors, coolers and drives follow after
        // every kind is done.
        for (ComputerKind kind : ComputerKind.values()) {
            for (int tier = 1; tier <= 5; tier++) {
                // The tier and style counters are copied into final locals so the ComputerItem
                // supplier captures the values of this pass.
                final int t = tier;
                for (int style = 0; style < kind.styles(); style++) {
                    final int st = style;
                    DeferredItem<ComputerItem> chassis = ITEMS.register(
                        kind.computerId(tier, style),
                        () -> new ComputerItem(new Item.Properties(), kind, t, st));
                    // The index is tier - 1, so tier 1 sits in slot 0 and tier 5 in slot 4.
                    STYLED[kind.ordinal()][tier - 1][style] = chassis;
                    ALL_COMPUTERS.add(chassis);
                }
                // Set after the style loop, so a kind with zero styles would leave a null alias.
                COMPUTERS[kind.ordinal()][tier - 1] = STYLED[kind.ordinal()][tier - 1][0];
            }
            // RAM: the kind's RAM spec line.
            List<DeferredItem<RamItem>> rams = new ArrayList<>();
            // The list goes into RAMS before it is filled, so RAMS and ALL_RAMS end up holding the
            // same handles in the same order.
            RAMS.put(kind, rams);
            // RAM items are made directly from their specs as RamItem, not through registerPart.
            for (PartSpec spec : PartSpec.line(kind, PartType.RAM)) {
                DeferredItem<RamItem> ram = ITEMS.register(spec.id,
                    () -> new RamItem(new Item.Properties(), spec));
                rams.add(ram);
                ALL_RAMS.add(ram);
            }
            // Each part type the kind has: its spec catalog if there is one,
            // otherwise a synthetic line of 5 tiers x 4 steps.
            {
                Map<PartType, List<DeferredItem<PartItem>>> byType = new EnumMap<>(PartType.class);
                KIND_PARTS.put(kind, byType);
                for (PartType type : PartType.values()) {
                    // Part types the kind lacks get no entry in byType, so part() cannot be asked
                    // for them, except MONITOR, which it handles first.
                    if (!kind.hasOwnPart(type)) continue;
                    List<DeferredItem<PartItem>> line = new ArrayList<>();
                    byType.put(type, line);
                    List<PartSpec> catalog = PartSpec.line(kind, type);
                    // A non-empty catalog defines the line, and each spec is registered by its own
                    // id in catalog order, so position i of line matches spec i.
                    if (!catalog.isEmpty()) {
                        for (PartSpec spec : catalog) line.add(registerPart(spec));
                        continue;
                    }
                    // A synthetic line always has 20 entries, tier-major. Tier 3, step 2 sits at
                    // (3 - 1) * 4 + 2 = 10.
                    for (int tier = 1; tier <= 5; tier++)
                        for (int step = 0; step < 4; step++)
                            line.add(registerPart(kind, type, tier, step));
                }
            }
            // Tier components: one item per (stem, tier).
            for (String stem : kind.tierComponents()) {
                // Every stem from kind.tierComponents() gets five items, one for each tier from 1
                // to 5.
                for (int tier = 1; tier <= 5; tier++) {
                    final int t = tier;
                    // The id depends on both the stem and the tier, so each (stem, tier) pair
                    // needs its own id.
                    String id = kind.componentId(stem, tier);
                    DeferredItem<ComponentItem> c = ITEMS.register(id,
                        () -> new ComponentItem(new Item.Properties(), kind, t));
                    TIER_COMPONENTS.add(c);
                    TIER_COMPONENT_BY_ID.put(id, c);
                }
            }
        }

        // Monitor panels.
        for (MonitorSpecs.Monitor m : MonitorSpecs.ALL) {
            // monitor() indexes this list by spec.index(), so each monitor's index must equal its
            // position in MonitorSpecs.ALL.
            ALL_MONITORS.add(ITEMS.register(m.id(),
                () -> new MonitorItem(new Item.Properties(), m)));
        }

        // Coolers: 20 per type, in CoolerType.itemId order.
        for (CoolerType type : CoolerType.values()) {
            // Each type's 20 variants are added to ALL_COOLERS as one consecutive run, in variant
            // order.
            for (int v = 0; v < 20; v++) {
                final int variant = v;
                DeferredItem<CoolerItem> cooler = ITEMS.register(
                    type.itemId(variant),
                    () -> new CoolerItem(new Item.Properties(), type, variant));
                COOLERS[type.ordinal()][v] = cooler;
                ALL_COOLERS.add(cooler);
            }
        }

        // Drives: 25 variants per type.
        for (DriveType type : DriveType.values()) {
            // Same layout as the coolers, but with 25 variants per type, which must fit the DRIVES
            // row width.
            for (int v = 0; v < 25; v++) {
                final int variant = v;
                DeferredItem<DriveItem> drive = ITEMS.register(
                    type.itemId(variant),
                    () -> new DriveItem(new Item.Properties(), type, variant));
                DRIVES[type.ordinal()][v] = drive;
                ALL_DRIVES.add(drive);
            }
        }
    }

    // Crafting component ids, in registration order.
    public static final String[] COMPONENT_IDS = {
        "silicon", "silicon_wafer", "copper_wire", "capacitor", "solder",
        "thermal_paste", "heat_pipe",
        "fan", "transformer", "circuit_board", "processor_die", "performance_core",
        "efficiency_core", "gpu_die", "vram_chip", "memory_chip", "flash_chip",
        "display_panel", "battery_cell",
        "heat_sink", "platter", "spindle_motor", "read_head", "drive_controller",
        "nand_stack", "nvme_connector", "dram_cache",
        "monitor_frame", "radiator", "water_pump",
    };
    /**
     * Filled in COMPONENT_IDS order, so position i of COMPONENTS is the item named by
     * COMPONENT_IDS[i].
     */
    public static final List<DeferredItem<Item>> COMPONENTS = new ArrayList<>();

    static {
        for (String id : COMPONENT_IDS) {
            // Every id registers a plain Item except "thermal_paste", which gets a ServiceItem of
            // kind PASTE. It still takes its usual place in the list.
            COMPONENTS.add(id.equals("thermal_paste")
                // Thermal paste is a service item; every other component is a plain item.
                ? ITEMS.register(id,
                    () -> new ServiceItem(new Item.Properties(), ServiceItem.Kind.PASTE))
                : ITEMS.registerSimpleItem(id));
        }
    }

    /** Currency item for a cent value, or null if not a coin/bill. */
    public static net.minecraft.world.item.Item money(int cents) {
        // Only the ten denominations registered above are keys. Any other value, such as 200,
        // finds no entry and returns null instead of throwing.
        DeferredItem<MoneyItem> m = MONEY.get(cents);
        return m == null ? null : m.get();
    }

    /** Registers a part from its spec. */
    private static DeferredItem<PartItem> registerPart(PartSpec spec) {
        // Registered under the spec's own id, and appended to ALL_PARTS so that list covers
        // catalog parts as well as synthetic ones.
        DeferredItem<PartItem> item = ITEMS.register(spec.id,
            () -> new PartItem(new Item.Properties(), spec));
        ALL_PARTS.add(item);
        return item;
    }

    /** Registers a synthetic part by kind, type, tier and step; batteries become BatteryItems. */
    private static DeferredItem<PartItem> registerPart(
            ComputerKind kind, PartType type, int tier, int step) {
        // The battery check runs inside the supplier, so BATTERY lines get BatteryItem and all
        // other types get a plain PartItem under the same id scheme.
        DeferredItem<PartItem> item = ITEMS.register(ComputerKind.partId(kind, type, tier, step),
            () -> type == PartType.BATTERY
                ? new BatteryItem(new Item.Properties(), kind, tier, step)
                : new PartItem(new Item.Properties(), kind, type, tier, step));
        ALL_PARTS.add(item);
        return item;
    }

    /**
     * Style 0, so it returns the same item COMPUTERS holds for that kind and tier.
     */
    public static ItemStack computer(ComputerKind kind, int tier) {
        return computer(kind, tier, 0);
    }

    public static ItemStack computer(ComputerKind kind, int tier, int style) {
        // tier must be 1 to 5 and style below kind.styles(). A style slot that was never
        // registered is null and fails on get().
        return new ItemStack(STYLED[kind.ordinal()][tier - 1][style].get());
    }

    public static ItemStack drive(DriveType type, int variant) {
        // variant must be 0 to 24, the range the drive loop registered.
        return new ItemStack(DRIVES[type.ordinal()][variant].get());
    }

    public static ItemStack ram(ComputerKind kind, int index) {
        // index is a position in the kind's RAM spec line, and an out-of-range index throws.
        return new ItemStack(RAMS.get(kind).get(index).get());
    }

    /** The kind's last RAM spec at or below {@code maxTier}, or its first one if none is. */
    public static ItemStack bestRam(ComputerKind kind, int maxTier) {
        // The same spec line that built RAMS is scanned, so a spec position is also the position
        // in RAMS.
        List<PartSpec> line = PartSpec.line(kind, PartType.RAM);
        int best = 0;
        // This keeps the last match, not the highest tier. For tiers [1, 1, 2, 3] and maxTier 2
        // the result is position 2; for maxTier 0 nothing matches and best stays 0.
        for (int i = 0; i < line.size(); i++)
            if (line.get(i).tier <= maxTier) best = i;
        return ram(kind, best);
    }

    public static ItemStack cooler(CoolerType type, int variant) {
        // variant must be 0 to 19, the range the cooler loop registered.
        return new ItemStack(COOLERS[type.ordinal()][variant].get());
    }

    public static ItemStack monitor(MonitorSpecs.Monitor spec) {
        return new ItemStack(ALL_MONITORS.get(spec.index()).get());
    }

    /**
     * Resolve a part ItemStack by kind, type and tier, taking the highest
     * step available at that tier.
     */
    public static ItemStack part(ComputerKind kind, PartType type, int tier) {
        // Integer.MAX_VALUE caps to step 3 on a synthetic line, and on a catalog line it lets
        // every spec at that tier qualify, so the last one is returned.
        return part(kind, type, tier, Integer.MAX_VALUE);
    }

    public static ItemStack part(ComputerKind kind, PartType type, int tier, int step) {
        // Monitors are their own items (tiers = standard panel specs).
        if (type == PartType.MONITOR) {
            // Monitors never enter KIND_PARTS, so this branch has to run before the lookup below.
            // The tier chooses a standard panel spec instead.
            return monitor(MonitorSpecs.standard(tier));
        }
        // Null when the kind has no own part of this type; the callers below then fail on it.
        List<DeferredItem<PartItem>> line = KIND_PARTS.get(kind).get(type);
        // Synthetic line: 4 steps per tier.
        if (PartSpec.line(kind, type).isEmpty()) {
            // Steps above 3 are clamped to 3. For tier 2 and step 7 this gives index 4 + 3 = 7.
            // tier must be 1 to 5.
            return new ItemStack(line.get((tier - 1) * 4 + Math.min(step, 3)).get());
        }
        // Spec catalog: the last spec at the requested tier whose step does not
        // exceed the request, else the first spec at that tier.
        List<PartSpec> specs = PartSpec.line(kind, type);
        int found = -1;
        // The first spec at the tier is always taken, and a later one replaces it only if its step
        // is within the request. For example, steps 0, 1, 3 at the tier with a request of 2 give
        // the step-1 spec.
        for (int i = 0; i < specs.size(); i++)
            if (specs.get(i).tier == tier && (found < 0 || specs.get(i).step <= step))
                found = i;
        // Only reached when the catalog has no spec at that tier at all.
        if (found < 0)
            throw new IllegalArgumentException(
                "no " + kind.id + " " + type.id + " of tier " + tier);
        // found is a catalog position, and line was filled in catalog order, so it points to that
        // spec's item.
        return new ItemStack(line.get(found).get());
    }
    /**
     * Private, so only the static members are used.
     */
    private ModItems() {}
}
