/*
 * Registers the mod's blocks in one deferred block register under the namespace laptopmod and
 * exposes the handles as static fields, lists and a map. Static field initializers and static
 * blocks run in source order, so BLOCKS is created first and each later register call adds an
 * entry to it. The suppliers that build the blocks are stored and called later by the register,
 * not during class loading. Block families are generated in loops from look lists, tier ranges,
 * enum values, monitor specs and lamp designs, and each result list keeps its source's order so
 * that callers can look blocks up by index. Helpers share two property presets and map mouse
 * looks, monitor specs and computer kinds back to blocks or items.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.block.AtmBlock;
import com.ralberen.laptopmod.block.CableBlock;
import com.ralberen.laptopmod.block.CameraBlock;
import com.ralberen.laptopmod.block.ChargerBlock;
import com.ralberen.laptopmod.block.ColoredUpsBlock;
import com.ralberen.laptopmod.block.DeskSetBlock;
import com.ralberen.laptopmod.block.GeneratorBlock;
import com.ralberen.laptopmod.block.LampBlock;
import com.ralberen.laptopmod.block.LaptopBlock;
import com.ralberen.laptopmod.block.ModemBlock;
import com.ralberen.laptopmod.block.MonitorBlock;
import com.ralberen.laptopmod.block.MonitorWingBlock;
import com.ralberen.laptopmod.block.PeripheralBlock;
import com.ralberen.laptopmod.block.PlacedPartBlock;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.block.PrivateNetworkBlock;
import com.ralberen.laptopmod.block.ReactorCasingBlock;
import com.ralberen.laptopmod.block.RedstoneControllerBlock;
import com.ralberen.laptopmod.block.RouterBlock;
import com.ralberen.laptopmod.block.TerminalBlock;
import com.ralberen.laptopmod.block.TowerBlock;
import com.ralberen.laptopmod.block.UpsRackBlock;
import com.ralberen.laptopmod.block.VillagerMarketBlock;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.MonitorSpecs;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All blocks of the mod.
 *
 * <ul>
 *   <li>{@link #CHARGER} — plain charger.</li>
 *   <li>{@link #CHARGING_STAND} — charging stand, glows while charging.</li>
 * </ul>
 */
public final class ModBlocks {

    /**
     * Private, so the class only holds static handles and helpers and is never instantiated.
     */
    private ModBlocks() {}

    /**
     * Must precede every register call: static initializers run in textual order, so a register
     * call placed above this field would find BLOCKS still null and fail during class
     * initialization. Each register call stores a supplier under a path in the laptopmod namespace
     * and returns a handle whose get() works only after the register has built the block.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("laptopmod");

    /**
     * Same properties as CHARGING_STAND except that no light level is set, so it stays dark in
     * every state, and the final constructor flag is false instead of true.
     */
    public static final DeferredBlock<ChargerBlock> CHARGER = BLOCKS.register("charger",
            () -> new ChargerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.5F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops(), false));

    /**
     * The light function runs per block state: a state with CHARGING true gives level 5, and any
     * other state gives 0. With requiresCorrectToolForDrops the block drops only when broken with
     * a suitable tool.
     */
    public static final DeferredBlock<ChargerBlock> CHARGING_STAND = BLOCKS.register(
            "charging_stand",
            () -> new ChargerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.5F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    // Glows while charging.
                    .lightLevel(state -> state.getValue(ChargerBlock.CHARGING) ? 5 : 0)
                    .requiresCorrectToolForDrops(), true));

    // ── Small devices ──────────────
    // The numbers are the shape box in pixels (min x, y, z, max x, y, z).
    public static final DeferredBlock<ModemBlock> MODEM = BLOCKS.register("modem",
            () -> new ModemBlock(deviceProperties(),
                    2, 0, 3, 14, 6.9, 12));

    /**
     * Box units are pixels of a 16-pixel block: the keyboard spans x 1 to 15 and z 5 to 11 and is
     * 2 pixels tall, so it covers 14 by 6 pixels of floor.
     */
    public static final DeferredBlock<PeripheralBlock> KEYBOARD = BLOCKS.register("keyboard",
            () -> new PeripheralBlock(deviceProperties(), PeripheralBlock.Kind.KEYBOARD,
                    1, 0, 5, 15, 2, 11));

    /**
     * The base mouse is index 0 of MOUSE_LOOKS under the path mouse; mouse_white in
     * PERIPHERAL_VARIANTS reuses exactly this box.
     */
    public static final DeferredBlock<PeripheralBlock> MOUSE = BLOCKS.register("mouse",
            () -> new PeripheralBlock(deviceProperties(), PeripheralBlock.Kind.MOUSE,
                    6, 0, 5, 10, 1.6, 10));

    /**
     * Eight pixels square and ten tall; the coloured speaker variants reuse this box, while the
     * speaker bars are wide and only 3 pixels tall.
     */
    public static final DeferredBlock<PeripheralBlock> SPEAKER = BLOCKS.register("speaker",
            () -> new PeripheralBlock(deviceProperties(), PeripheralBlock.Kind.SPEAKER,
                    4, 0, 4, 12, 10, 12));

    /**
     * Printer box: 12 by 10 pixels of floor and 6 pixels tall.
     */
    public static final DeferredBlock<PeripheralBlock> PRINTER = BLOCKS.register("printer",
            () -> new PeripheralBlock(deviceProperties(), PeripheralBlock.Kind.PRINTER,
                    2, 0, 3, 14, 6, 13));

    // ── Peripheral variants ──────────────────
    // Look variants of the mouse and speaker, each registered as its own block.
    public record PeripheralVariant(String id, PeripheralBlock.Kind kind,
                                    double x1, double y1, double z1,
                                    double x2, double y2, double z2) {
        /** True for the RGB variants, which glow. */
        public boolean rgb() { return id.contains("rgb"); }
    }

    /**
     * The order of this list sets the registration order and the index order of
     * PERIPHERAL_VARIANT_BLOCKS, because the static block below walks it. It is declared above
     * that block, so it is already initialized when the block runs. Three ids contain rgb
     * (mouse_rgb, speaker_rgb, speaker_bar_rgb), so exactly those three glow.
     */
    public static final List<PeripheralVariant> PERIPHERAL_VARIANTS = List.of(
            new PeripheralVariant("mouse_white",        PeripheralBlock.Kind.MOUSE, 6, 0, 5, 10, 1.6, 10),
            new PeripheralVariant("mouse_gaming_red",   PeripheralBlock.Kind.MOUSE, 5.5, 0, 4.5, 10.5, 2.2, 10.5),
            new PeripheralVariant("mouse_gaming_blue",  PeripheralBlock.Kind.MOUSE, 5.5, 0, 4.5, 10.5, 2.2, 10.5),
            new PeripheralVariant("mouse_ergonomic",    PeripheralBlock.Kind.MOUSE, 5.5, 0, 4, 10.5, 3.5, 10.5),
            new PeripheralVariant("mouse_rgb",          PeripheralBlock.Kind.MOUSE, 5.5, 0, 4.5, 10.5, 2.2, 10.5),
            new PeripheralVariant("speaker_white",      PeripheralBlock.Kind.SPEAKER, 4, 0, 4, 12, 10, 12),
            new PeripheralVariant("speaker_red",        PeripheralBlock.Kind.SPEAKER, 4, 0, 4, 12, 10, 12),
            new PeripheralVariant("speaker_green",      PeripheralBlock.Kind.SPEAKER, 4, 0, 4, 12, 10, 12),
            new PeripheralVariant("speaker_blue",       PeripheralBlock.Kind.SPEAKER, 4, 0, 4, 12, 10, 12),
            new PeripheralVariant("speaker_purple",     PeripheralBlock.Kind.SPEAKER, 4, 0, 4, 12, 10, 12),
            new PeripheralVariant("speaker_rgb",        PeripheralBlock.Kind.SPEAKER, 4, 0, 4, 12, 10, 12),
            new PeripheralVariant("speaker_bar",        PeripheralBlock.Kind.SPEAKER, 1, 0, 5, 15, 3, 11),
            new PeripheralVariant("speaker_bar_rgb",    PeripheralBlock.Kind.SPEAKER, 1, 0, 5, 15, 3, 11)
    );

    /**
     * Filled by the static block below with one handle per PERIPHERAL_VARIANTS entry at the same
     * index; the list is mutable and stays empty until that block has run.
     */
    public static final List<DeferredBlock<PeripheralBlock>> PERIPHERAL_VARIANT_BLOCKS =
            new ArrayList<>();

    /**
     * Mouse looks of the desk set, by index; the last one is the RGB mouse.
     */
    public static final List<String> MOUSE_LOOKS = List.of(
            "mouse",
            "mouse_white",
            "mouse_gaming_red",
            "mouse_gaming_blue",
            "mouse_ergonomic",
            "mouse_rgb"
    );

    /**
     * Returns the position of the block's registry path in MOUSE_LOOKS, comparing the path only
     * and ignoring the namespace. For example, mouse_gaming_red gives 2, and a block whose path is
     * not listed gives -1.
     */
    public static int mouseLook(Block block) {
        return MOUSE_LOOKS.indexOf(BuiltInRegistries.BLOCK.getKey(block).getPath());
    }

    /**
     * Inverse of mouseLook: builds laptopmod plus the look's path and fetches the item registered
     * under that id. look must lie in 0 to 5; -1 or a larger value makes MOUSE_LOOKS.get throw
     * IndexOutOfBoundsException, so a mouseLook result needs checking before it is passed here.
     */
    public static Item mouseItem(int look) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath(
                        "laptopmod", MOUSE_LOOKS.get(look)));
    }

    /**
     * Registered under the id keyboard_mouse. The light test compares LOOK with MOUSE_LOOKS.size()
     * - 1, which is 5 with six looks, so only the mouse_rgb look gives level 6; appending a look
     * to MOUSE_LOOKS changes which LOOK value glows.
     */
    public static final DeferredBlock<DeskSetBlock> DESK_SET = BLOCKS.register("keyboard_mouse",
            // The RGB mouse look lights the whole block.
            () -> new DeskSetBlock(deviceProperties()
                    .lightLevel(state -> state.getValue(DeskSetBlock.LOOK) == MOUSE_LOOKS.size() - 1
                            ? 6 : 0)));

    static {
        // v is a new effectively final variable in each iteration, so each supplier captures its
        // own variant. The supplier runs later, when the register builds the block, and reads the
        // kind and box from that captured record.
        for (PeripheralVariant v : PERIPHERAL_VARIANTS) {
            // RGB variants glow at light level 6.
            PERIPHERAL_VARIANT_BLOCKS.add(BLOCKS.register(v.id(),
                    () -> new PeripheralBlock(v.rgb() ? deviceProperties().lightLevel(s -> 6)
                            : deviceProperties(),
                            v.kind(), v.x1(), v.y1(), v.z1(), v.x2(), v.y2(), v.z2())));
        }
    }

    /**
     * Solar panels: the base panel plus tiers 2 to 5.
     */
    public static final DeferredBlock<PowerBoxBlock> SOLAR_PANEL = BLOCKS.register("solar_panel",
            () -> new PowerBoxBlock(
                    deviceProperties().requiresCorrectToolForDrops(), PowerBoxBlock.Kind.SOLAR));
    /**
     * Holds four handles, solar_panel_t2 to solar_panel_t5, so index i is tier i + 2; the base
     * SOLAR_PANEL uses the constructor without a tier and is not in this list.
     */
    public static final List<DeferredBlock<PowerBoxBlock>> SOLAR_TIERS = new ArrayList<>();
    static {
        for (int t = 2; t <= 5; t++) {
            // Copies the counter into a per-iteration variable because a lambda may only capture
            // effectively final locals, and t keeps changing after the supplier is stored.
            int tier = t;
            SOLAR_TIERS.add(BLOCKS.register("solar_panel_t" + t,
                    () -> new PowerBoxBlock(
                            deviceProperties().requiresCorrectToolForDrops(),
                            PowerBoxBlock.Kind.SOLAR, tier)));
        }
    }

    /**
     * Generators: one block per generator type. The reactor is harder and
     * glows brighter while lit.
     */
    public static final Map<GeneratorBlock.Type, DeferredBlock<GeneratorBlock>> GENERATORS =
            new EnumMap<>(GeneratorBlock.Type.class);
    static {
        // Registers one generator per enum constant, in declaration order, under the id from
        // generatorId. The EnumMap keeps its keys in that same order.
        for (GeneratorBlock.Type type : GeneratorBlock.Type.values()) {
            boolean reactor = type == GeneratorBlock.Type.REACTOR;
            // The strength call replaces the 1.0 from deviceProperties with 5.0 for the reactor
            // and 2.0 for every other type. While LIT is true the reactor gives light 12 and the
            // others give 7; unlit, every type gives 0.
            GENERATORS.put(type, BLOCKS.register(generatorId(type),
                    () -> new GeneratorBlock(
                            deviceProperties().requiresCorrectToolForDrops()
                                    .strength(reactor ? 5.0F : 2.0F)
                                    .lightLevel(s -> s.getValue(GeneratorBlock.LIT)
                                            ? (reactor ? 12 : 7) : 0),
                            type)));
        }
    }

    /**
     * strength(5.0F, 12.0F) sets a destroy time of 5 and an explosion resistance of 12. Unlike
     * REACTOR_GLASS, it does not call noOcclusion.
     */
    public static final DeferredBlock<ReactorCasingBlock> REACTOR_CASING =
            BLOCKS.register("reactor_casing",
                    () -> new ReactorCasingBlock(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(5.0F, 12.0F)
                            .sound(SoundType.NETHERITE_BLOCK)
                            .requiresCorrectToolForDrops()));

    /** Casing that lets light through; counts as casing in the reactor shell. */
    public static final DeferredBlock<ReactorCasingBlock> REACTOR_GLASS =
            BLOCKS.register("reactor_glass",
                    () -> new ReactorCasingBlock(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(5.0F, 12.0F)
                            .sound(SoundType.GLASS)
                            .noOcclusion()
                            .requiresCorrectToolForDrops()));

    /**
     * Plain UPS; the coloured looks are separate ColoredUpsBlock registrations in UPS_VARIANTS.
     */
    public static final DeferredBlock<PowerBoxBlock> UPS = BLOCKS.register("ups",
            () -> new PowerBoxBlock(
                    deviceProperties().requiresCorrectToolForDrops(), PowerBoxBlock.Kind.UPS));

    /**
     * Strength 0.5 makes the cable break quickly, and without requiresCorrectToolForDrops it drops
     * with any tool. dynamicShape has the game ask the block for its shape when needed instead of
     * using a cached per-state value.
     */
    public static final DeferredBlock<CableBlock> CABLE = BLOCKS.register("cable",
            () -> new CableBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(0.5F)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .dynamicShape()));

    public static final DeferredBlock<TerminalBlock> TERMINAL = BLOCKS.register("terminal",
            () -> new TerminalBlock(deviceProperties().requiresCorrectToolForDrops()));

    /**
     * Private network; glows brighter when it has internet.
     */
    public static final DeferredBlock<PrivateNetworkBlock> PRIVATE_NETWORK =
            BLOCKS.register("private_network",
                    () -> new PrivateNetworkBlock(deviceProperties()
                            .requiresCorrectToolForDrops()
                            .lightLevel(state -> state.getValue(PrivateNetworkBlock.INTERNET) ? 3 : 1)));

    /**
     * strength(2.0F) overrides the 1.0 preset. The light test checks only for ONLINE, so any other
     * STATUS value leaves the block dark.
     */
    public static final DeferredBlock<VillagerMarketBlock> VILLAGER_MARKET =
            BLOCKS.register("villager_market",
            () -> new VillagerMarketBlock(deviceProperties()
                    .strength(2.0F)
                    .requiresCorrectToolForDrops()
                    // Lit while online.
                    .lightLevel(state -> state.getValue(VillagerMarketBlock.STATUS)
                            == VillagerMarketBlock.Status.ONLINE ? 7 : 0)));

    /**
     * Colour looks of the UPS and UPS rack variants.
     */
    public static final List<String> UPS_LOOKS = List.of(
            "black_red", "black_green", "black_blue", "black_rgb",
            "white_red", "white_blue", "white_rgb",
            "gray_green", "gray_blue", "gray_rgb");
    /**
     * Filled together with RACK_VARIANTS by the loop below, so index i of both lists belongs to
     * UPS_LOOKS entry i. The list type requires ColoredUpsBlock to be a PowerBoxBlock.
     */
    public static final List<DeferredBlock<PowerBoxBlock>> UPS_VARIANTS = new ArrayList<>();
    public static final List<DeferredBlock<UpsRackBlock>> RACK_VARIANTS = new ArrayList<>();
    static {
        // Each of the ten looks registers two blocks, ups_<look> and ups_rack_<look>, twenty in
        // all. The light functions ignore the state and test the captured look: black_rgb,
        // white_rgb and gray_rgb give 4 for the UPS and 5 for the rack, and the other seven looks
        // give 0.
        for (String look : UPS_LOOKS) {
            // RGB looks glow.
            UPS_VARIANTS.add(BLOCKS.register("ups_" + look,
                    () -> new ColoredUpsBlock(deviceProperties()
                            .requiresCorrectToolForDrops()
                            .lightLevel(s -> look.endsWith("rgb") ? 4 : 0))));
            // Rack variants pass true as the final constructor flag, while the plain UPS_RACK
            // below passes false.
            RACK_VARIANTS.add(BLOCKS.register("ups_rack_" + look,
                    () -> new UpsRackBlock(deviceProperties()
                            .requiresCorrectToolForDrops()
                            .lightLevel(s -> look.endsWith("rgb") ? 5 : 0), true)));
        }
    }

    public static final DeferredBlock<UpsRackBlock> UPS_RACK = BLOCKS.register("ups_rack",
            () -> new UpsRackBlock(deviceProperties().requiresCorrectToolForDrops(), false));

    /**
     * Constant light level 3 in every state.
     */
    public static final DeferredBlock<RouterBlock> ROUTER = BLOCKS.register("router",
            () -> new RouterBlock(deviceProperties()
                    .requiresCorrectToolForDrops()
                    .lightLevel(s -> 3)));

    public static final DeferredBlock<CameraBlock> CAMERA = BLOCKS.register("security_camera",
            () -> new CameraBlock(deviceProperties()
                    .requiresCorrectToolForDrops()));

    /** Upgraded cameras: index i is tier i + 1, named after CameraBlock.TIER_ID[i + 1]. */
    public static final List<DeferredBlock<CameraBlock>> CAMERA_TIERS = new ArrayList<>();
    static {
        // Starts at 1, so TIER_ID[0] gets no block from this loop. A TIER_ID of length 1 leaves
        // CAMERA_TIERS empty.
        for (int t = 1; t < CameraBlock.TIER_ID.length; t++) {
            // Per-iteration copy of t, so the stored supplier captures an effectively final tier.
            int tier = t;
            CAMERA_TIERS.add(BLOCKS.register("security_camera_" + CameraBlock.TIER_ID[t],
                    () -> new CameraBlock(deviceProperties().requiresCorrectToolForDrops(), tier)));
        }
    }

    /**
     * Light is 7 while POWERED is true and 0 otherwise.
     */
    public static final DeferredBlock<RedstoneControllerBlock> REDSTONE_CONTROLLER =
            BLOCKS.register("redstone_controller",
                    () -> new RedstoneControllerBlock(deviceProperties()
                            .requiresCorrectToolForDrops()
                            // Lit while powered.
                            .lightLevel(s -> s.getValue(
                                    RedstoneControllerBlock.POWERED) ? 7 : 0)));

    /**
     * strength(5.0F, 1200.0F) gives a destroy time of 5 and an explosion resistance of 1200, far
     * above the reactor casing's 12. The light is 6 while POWERED.
     */
    public static final DeferredBlock<AtmBlock> ATM = BLOCKS.register("atm",
            () -> new AtmBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(5.0F, 1200.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()
                    // Lit while powered.
                    .lightLevel(s -> s.getValue(AtmBlock.POWERED) ? 6 : 0)));

    /**
     * Laptop box: 14 by 12 pixels of floor and 12 pixels tall.
     */
    public static final DeferredBlock<LaptopBlock> DEVICE_LAPTOP = BLOCKS.register("device_laptop",
            () -> new LaptopBlock(deviceProperties(),
                    1, 0, 3, 15, 12, 15));

    /**
     * Both cases use caseProperties, so unlike most devices they drop without the correct tool.
     * placedBlock returns them as LaptopBlock, which requires TowerBlock to extend it.
     */
    public static final DeferredBlock<TowerBlock> DESKTOP_CASE =
            BLOCKS.register("desktop_case", () -> new TowerBlock(caseProperties(), ComputerKind.DESKTOP));
    public static final DeferredBlock<TowerBlock> SERVER_CASE =
            BLOCKS.register("server_case", () -> new TowerBlock(caseProperties(), ComputerKind.SERVER));

    /** A part item lying in the world; its entity holds the stack and drops it when broken. */
    public static final DeferredBlock<PlacedPartBlock> PLACED_PART = BLOCKS.register("placed_part",
            () -> new PlacedPartBlock(deviceProperties().strength(0.5F).noLootTable()));

    /** Monitor variant blocks by index in MonitorSpecs.ALL. */
    public static final List<DeferredBlock<MonitorBlock>> MONITORS = new ArrayList<>();

    /** Monitor helper block; drops nothing and gives no light. */
    public static final DeferredBlock<MonitorWingBlock> MONITOR_WING =
            BLOCKS.register("monitor_wing",
                    () -> new MonitorWingBlock(deviceProperties().noLootTable().lightLevel(s -> 0)));

    static {
        // Registers one monitor per MonitorSpecs.ALL entry in list order, under the spec's own id.
        // The supplier captures m and gives m.light() while POWERED and 0 otherwise, so each model
        // can glow at its own level.
        for (MonitorSpecs.Monitor m : MonitorSpecs.ALL) {
            MONITORS.add(BLOCKS.register(m.id(),
                    // Lit at the model's light level while powered.
                    () -> new MonitorBlock(deviceProperties().lightLevel(
                            s -> s.getValue(MonitorBlock.POWERED) ? m.light() : 0), m)));
        }
    }

    /**
     * Looks the block up by spec.index(), so that value must equal the spec's position in
     * MonitorSpecs.ALL. An index outside the list throws IndexOutOfBoundsException, and get()
     * needs the block to be registered already.
     */
    public static MonitorBlock monitor(MonitorSpecs.Monitor spec) {
        return MONITORS.get(spec.index()).get();
    }

    /** One lamp block per design and finish. */
    public static final List<DeferredBlock<LampBlock>> LAMPS = new ArrayList<>();

    static {
        // Nested loops register one block per design and finish pair, named as the design id, an
        // underscore and the finish. The generated names must differ from each other and from
        // every other name in BLOCKS. Light comes from LampBlock.lightOf with the captured design
        // and the current state.
        for (LampBlock.Design design : LampBlock.DESIGNS) {
            for (String finish : design.finishes()) {
                LAMPS.add(BLOCKS.register(design.id() + "_" + finish,
                        () -> new LampBlock(BlockBehaviour.Properties.of()
                                .mapColor(MapColor.METAL)
                                .strength(0.8F)
                                .sound(SoundType.LANTERN)
                                .noOcclusion()
                                .lightLevel(s -> LampBlock.lightOf(design, s)), design)));
            }
        }
    }

    /**
     * Appends _generator to the type's id field; the result is the registry name used for
     * GENERATORS.
     */
    public static String generatorId(GeneratorBlock.Type type) {
        return type.id + "_generator";
    }

    /**
     * Preset for computer cases: like deviceProperties but with strength 2.0, and it also omits
     * requiresCorrectToolForDrops.
     */
    private static BlockBehaviour.Properties caseProperties() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(2.0F)
                .sound(SoundType.METAL)
                .noOcclusion();
    }

    /**
     * Maps a computer kind to the block placed for it. The switch expression has no default, so
     * its three cases must cover every ComputerKind constant; adding a constant stops this from
     * compiling until a case is added. Each get() requires that registration has completed.
     */
    public static LaptopBlock placedBlock(ComputerKind kind) {
        return switch (kind) {
            case LAPTOP -> DEVICE_LAPTOP.get();
            case DESKTOP -> DESKTOP_CASE.get();
            case SERVER -> SERVER_CASE.get();
        };
    }

    /**
     * Returns a new Properties object on each call, so callers that chain strength, lightLevel or
     * noLootTable onto it change only their own block. Blocks built from it drop without the
     * correct tool unless the caller adds requiresCorrectToolForDrops.
     */
    private static BlockBehaviour.Properties deviceProperties() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(1.0F)
                .sound(SoundType.METAL)
                .noOcclusion();
    }
}
