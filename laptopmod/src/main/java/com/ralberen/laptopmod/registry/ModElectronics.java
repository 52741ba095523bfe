/*
 * Registers the electronics content (component items, gate and other chips, a custom IC, power
 * devices, instruments, fabrication items and processing machines) along with their block entity
 * types, menu types and one creative tab. The helpers item, block and reg each register an entry
 * and append its holder to TAB, so the tab lists entries in the order the static fields and static
 * blocks run. Every supplier given to a registry runs later, when that registry fires, so lookups
 * such as b.get() or MACHINES.values() inside them see fully initialized fields. Calling init
 * forces the class to load, which runs all of these registrations.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.block.CableBlock;
import com.ralberen.laptopmod.electronics.BreakerBlock;
import com.ralberen.laptopmod.electronics.ClockBlock;
import com.ralberen.laptopmod.electronics.CounterBlock;
import com.ralberen.laptopmod.electronics.CustomIcBlock;
import com.ralberen.laptopmod.electronics.GateBlock;
import com.ralberen.laptopmod.electronics.MachineBlock;
import com.ralberen.laptopmod.electronics.MachineMenu;
import com.ralberen.laptopmod.electronics.MultimeterItem;
import com.ralberen.laptopmod.electronics.OscilloscopeBlock;
import com.ralberen.laptopmod.electronics.OscilloscopeMenu;
import com.ralberen.laptopmod.electronics.SevenSegmentBlock;
import com.ralberen.laptopmod.electronics.SignalSourceBlock;
import com.ralberen.laptopmod.electronics.SignalSourceMenu;
import com.ralberen.laptopmod.electronics.TransformerBlock;
import com.ralberen.laptopmod.electronics.WorkbenchBlock;
import com.ralberen.laptopmod.electronics.WorkbenchMenu;
import com.ralberen.laptopmod.item.HintBlockItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Holds only static registrations that initialize top to bottom, so TAB has to be created before
 * the first helper call adds to it.
 */
public final class ModElectronics {

    /** Plain item whose tooltip comes from "tooltip.laptopmod.&lt;item id&gt;". */
    public static class HintItem extends Item {
        public HintItem(Item.Properties properties) {
            super(properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                TooltipFlag flag) {
            // The tooltip key comes from the registry path at display time, so an item registered
            // as "diode" shows the translation of "tooltip.laptopmod.diode". The line is appended
            // in gray after any lines already in the list.
            String id = BuiltInRegistries.ITEM.getKey(this).getPath();
            tooltip.add(Component.translatable("tooltip.laptopmod." + id).withStyle(ChatFormatting.GRAY));
        }
    }

    // everything listed here is shown in the electronics creative tab
    public static final List<DeferredItem<? extends Item>> TAB = new ArrayList<>();

    /**
     * Registers a plain HintItem under the given id and queues it for the tab. The photomasks use
     * reg instead because they need a durability.
     */
    private static DeferredItem<Item> item(String id) {
        DeferredItem<Item> i = ModItems.ITEMS.register(id, () -> new HintItem(new Item.Properties()));
        TAB.add(i);
        return i;
    }

    /**
     * Registers the block and a HintBlockItem with the same id and tooltip key, but only the item
     * holder goes into TAB. The item supplier calls b.get() only when the item is constructed,
     * after the block has been registered.
     */
    private static <B extends Block> DeferredBlock<B> block(String id, Supplier<B> block) {
        DeferredBlock<B> b = ModBlocks.BLOCKS.register(id, block);
        TAB.add(ModItems.ITEMS.register(id,
                () -> new HintBlockItem(b.get(), new Item.Properties(), "tooltip.laptopmod." + id)));
        return b;
    }

    /**
     * Properties for small logic chips: they break instantly, make stone sounds, do not occlude
     * neighbours, and are destroyed rather than moved by pistons. Each call builds fresh
     * Properties, so a caller can add settings without affecting other blocks.
     */
    private static BlockBehaviour.Properties chip() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.STONE).instabreak().sound(SoundType.STONE).noOcclusion()
                .pushReaction(PushReaction.DESTROY);
    }

    /**
     * Properties for devices and instruments: hardness 2, metal sound, and a drop only when mined
     * with the correct tool.
     */
    private static BlockBehaviour.Properties device() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2.0f).sound(SoundType.METAL)
                .noOcclusion().requiresCorrectToolForDrops();
    }

    /**
     * Machines are full occluding blocks with light 6 while LIT is true and 0 otherwise. The
     * hasProperty check keeps a state without LIT from failing in getValue.
     */
    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.5f).sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .lightLevel(s -> s.hasProperty(MachineBlock.LIT) && s.getValue(MachineBlock.LIT) ? 6 : 0);
    }

    // ---- items ----
    public static final DeferredItem<Item> RESISTOR = item("resistor");
    public static final DeferredItem<Item> TRANSISTOR = item("transistor");
    public static final DeferredItem<Item> DIODE = item("diode");
    public static final DeferredItem<Item> LED = item("led");
    public static final DeferredItem<Item> BLANK_PCB = item("blank_pcb");

    /**
     * One chip block per GateBlock.Kind, and the EnumMap iterates in enum order.
     */
    public static final Map<GateBlock.Kind, DeferredBlock<GateBlock>> GATES = new EnumMap<>(GateBlock.Kind.class);
    static {
        for (GateBlock.Kind k : GateBlock.Kind.values()) {
            // Each gate takes its id from blockId() and gets its own chip() properties, and it
            // joins TAB in enum order after the basic components.
            GATES.put(k, block(k.blockId(), () -> new GateBlock(chip(), k)));
        }
    }

    public static final DeferredBlock<ClockBlock> CLOCK = block("clock_chip", () -> new ClockBlock(chip()));
    public static final DeferredBlock<CounterBlock> COUNTER = block("counter_chip", () -> new CounterBlock(chip()));
    /**
     * This lightLevel applies only to the seven-segment block, since chip() returns a new
     * Properties on each call: light is 4 while POWERED and 0 otherwise.
     */
    public static final DeferredBlock<SevenSegmentBlock> SEVEN_SEGMENT = block(
            "seven_segment",
            () -> new SevenSegmentBlock(chip().lightLevel(s -> s.getValue(SevenSegmentBlock.POWERED) ? 4 : 0)));
    /**
     * The block is registered directly, not through block(), so no generic block item is made and
     * nothing is added to TAB for it.
     */
    public static final DeferredBlock<CustomIcBlock> CUSTOM_IC_BLOCK = ModBlocks.BLOCKS.register("custom_ic", () -> new CustomIcBlock(chip()));
    /**
     * The item shares the id "custom_ic" with the block, which works because blocks and items are
     * separate registries. Because it is not in TAB, the tab shows only the preset stacks built
     * below.
     */
    public static final DeferredItem<CustomIcBlock.IcItem> CUSTOM_IC = ModItems.ITEMS.register(
            "custom_ic", () -> new CustomIcBlock.IcItem(CUSTOM_IC_BLOCK.get(), new Item.Properties()));

    public static final DeferredBlock<WorkbenchBlock> WORKBENCH = block(
            "circuit_workbench",
            () -> new WorkbenchBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(2.5f).sound(SoundType.WOOD).noOcclusion()));
    /**
     * The final argument, 63, matches the number in the largest breaker's id.
     */
    public static final DeferredBlock<CableBlock> HEAVY_CABLE = block(
            "heavy_cable",
            () -> new CableBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(0.5f).sound(SoundType.WOOL).noOcclusion(), 63));
    /**
     * The three breakers differ only in this integer, which equals the number in each id.
     */
    public static final DeferredBlock<BreakerBlock> BREAKER_16 = block("breaker_16a", () -> new BreakerBlock(device(), 16));
    public static final DeferredBlock<BreakerBlock> BREAKER_32 = block("breaker_32a", () -> new BreakerBlock(device(), 32));
    public static final DeferredBlock<BreakerBlock> BREAKER_63 = block("breaker_63a", () -> new BreakerBlock(device(), 63));
    public static final DeferredBlock<TransformerBlock> TRANSFORMER = block("step_up_transformer", () -> new TransformerBlock(device()));

    /**
     * Wrapped in reg so this custom item class still lands in TAB.
     */
    public static final DeferredItem<MultimeterItem> MULTIMETER = reg(ModItems.ITEMS.register("multimeter",
            () -> new MultimeterItem(new Item.Properties())));
    public static final DeferredBlock<OscilloscopeBlock> OSCILLOSCOPE = block("oscilloscope", () -> new OscilloscopeBlock(device()));
    /**
     * The generator and the supply are the same block class told apart by Kind, and they share one
     * block entity type below.
     */
    public static final DeferredBlock<SignalSourceBlock> SIGNAL_GENERATOR = block("signal_generator", () -> new SignalSourceBlock(device(), SignalSourceBlock.Kind.GENERATOR));
    public static final DeferredBlock<SignalSourceBlock> BENCH_SUPPLY = block("bench_supply", () -> new SignalSourceBlock(device(), SignalSourceBlock.Kind.SUPPLY));
    public static final DeferredItem<Item> SILICON_BOULE = item("silicon_boule");
    // masks wear out: 64 uses each
    public static final DeferredItem<Item> PHOTOMASK_CPU = reg(ModItems.ITEMS.register("photomask_cpu", () -> new HintItem(new Item.Properties().durability(64))));
    public static final DeferredItem<Item> PHOTOMASK_MEMORY = reg(ModItems.ITEMS.register("photomask_memory", () -> new HintItem(new Item.Properties().durability(64))));
    public static final DeferredItem<Item> PHOTOMASK_LOGIC = reg(ModItems.ITEMS.register("photomask_logic", () -> new HintItem(new Item.Properties().durability(64))));
    public static final DeferredItem<Item> PATTERNED_WAFER_CPU = item("patterned_wafer_cpu");
    public static final DeferredItem<Item> PATTERNED_WAFER_MEMORY = item("patterned_wafer_memory");
    public static final DeferredItem<Item> PATTERNED_WAFER_LOGIC = item("patterned_wafer_logic");
    public static final DeferredItem<Item> SCRAP_WAFER = item("scrap_wafer");

    public static final Map<MachineBlock.Type, DeferredBlock<MachineBlock>> MACHINES = new EnumMap<>(MachineBlock.Type.class);
    static {
        for (MachineBlock.Type t : MachineBlock.Type.values()) {
            // Each MachineBlock.Type gives one block named by its id field, built with machine()
            // properties and added to TAB after the wafer items.
            MACHINES.put(t, block(t.id, () -> new MachineBlock(machine(), t)));
        }
    }

    /**
     * One block entity type serves both signal source blocks; build(null) passes no data-fixer
     * type.
     */
    public static final Supplier<BlockEntityType<SignalSourceBlock.Entity>> SIGNAL_SOURCE_BE = ModBlockEntities.BLOCK_ENTITIES.register(
            "signal_source", () -> BlockEntityType.Builder.of(SignalSourceBlock.Entity::new, SIGNAL_GENERATOR.get(), BENCH_SUPPLY.get()).build(null));
    public static final Supplier<BlockEntityType<OscilloscopeBlock.Entity>> OSCILLOSCOPE_BE = ModBlockEntities.BLOCK_ENTITIES.register(
            "oscilloscope", () -> BlockEntityType.Builder.of(OscilloscopeBlock.Entity::new, OSCILLOSCOPE.get()).build(null));
    /**
     * The valid blocks are gathered from MACHINES when this supplier runs, after the static block
     * above has filled the map. A new MachineBlock.Type is therefore picked up without changing
     * this line.
     */
    public static final Supplier<BlockEntityType<MachineBlock.Entity>> MACHINE_BE = ModBlockEntities.BLOCK_ENTITIES.register(
            "machine", () -> BlockEntityType.Builder.of(MachineBlock.Entity::new,
                    MACHINES.values().stream().map(DeferredHolder::get).toArray(Block[]::new)).build(null));

    /**
     * IMenuTypeExtension.create makes a menu type whose client-side constructor also receives a
     * buffer of extra data that the server sends when the menu opens.
     */
    public static final Supplier<MenuType<WorkbenchMenu>> WORKBENCH_MENU = ModMenus.MENUS.register("circuit_workbench",
            () -> IMenuTypeExtension.create(WorkbenchMenu::new));
    public static final Supplier<MenuType<SignalSourceMenu>> SIGNAL_SOURCE_MENU = ModMenus.MENUS.register("signal_source",
            () -> IMenuTypeExtension.create(SignalSourceMenu::new));
    public static final Supplier<MenuType<OscilloscopeMenu>> OSCILLOSCOPE_MENU = ModMenus.MENUS.register("oscilloscope",
            () -> IMenuTypeExtension.create(OscilloscopeMenu::new));
    public static final Supplier<MenuType<MachineMenu>> MACHINE_MENU = ModMenus.MENUS.register("machine",
            () -> IMenuTypeExtension.create(MachineMenu::new));

    /**
     * The tab is placed after the "laptopmod:bank" tab and uses the AND gate as its icon.
     */
    public static final Supplier<CreativeModeTab> TAB_ELECTRONICS = ModCreativeTabs.TABS.register("electronics",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.laptopmod.electronics"))
                    .icon(() -> new ItemStack(GATES.get(GateBlock.Kind.AND).get()))
                    .withTabsBefore(ResourceLocation.fromNamespaceAndPath("laptopmod", "bank"))
                    .displayItems((params, output) -> {
                        // TAB is read when the tab's contents are built, not when this supplier is
                        // registered, so it holds every holder the static initializers added, in
                        // their order.
                        TAB.forEach(i -> output.accept(i.get()));
                        // one custom IC per preset truth table
                        for (String name : CustomIcBlock.Presets.NAMES) {
                            // Each preset gets its own stack carrying its truth table in the
                            // IC_TABLE component, so the presets show as separate entries.
                            ItemStack ic = new ItemStack(CUSTOM_IC.get());
                            ic.set(com.ralberen.laptopmod.registry.ModComponents.IC_TABLE.get(),
                                    CustomIcBlock.Presets.table(name));
                            output.accept(ic);
                        }
                    })
                    .build());

    /**
     * Adds an item that is already registered to TAB and returns the same holder, so it can wrap a
     * register call inside a field initializer.
     */
    private static <I extends Item> DeferredItem<I> reg(DeferredItem<I> i) {
        TAB.add(i);
        return i;
    }

    /**
     * The body is empty on purpose: invoking any static method triggers class initialization,
     * which runs every registration above.
     */
    public static void init() {
    }

    private ModElectronics() {
    }
}
