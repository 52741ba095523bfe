/*
 * Registers the sensor module item, the hub, one sensor block per SensorBlock.Kind, one device
 * block per ActuatorBlock.Kind, the motor blinds, three block entity types and the smart home tab.
 * Blocks go through block(), which also registers an item with the same id and appends it to TAB.
 * The tab shows TAB in that order, starting with the sensor module. Actuators and blinds are both
 * valid blocks of one device entity type. Everything is registered as suppliers while the class
 * initializes, which init() triggers.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.item.HintBlockItem;
import com.ralberen.laptopmod.smarthome.ActuatorBlock;
import com.ralberen.laptopmod.smarthome.BlindsBlock;
import com.ralberen.laptopmod.smarthome.HubBlock;
import com.ralberen.laptopmod.smarthome.SensorBlock;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Smart home: the sensor module, the hub, one sensor block per
 * {@link SensorBlock.Kind}, one device per {@link ActuatorBlock.Kind}, the
 * motor blinds, their block entities and the smart home tab.
 */
public final class ModSmartHome {
    private ModSmartHome() {}

    public static final List<DeferredItem<? extends Item>> TAB = new ArrayList<>();

    private static <B extends Block> DeferredBlock<B> block(String id, Supplier<B> block) {
        var b = ModBlocks.BLOCKS.register(id, block);
        TAB.add(ModItems.ITEMS.register(id,
                () -> new HintBlockItem(b.get(), new Item.Properties(), "tooltip.laptopmod." + id)));
        return b;
    }

    /**
     * Builds a new Properties on each call, so adding a light level for the hub or the siren does
     * not change any other device's properties.
     */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties device() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(1.5f)
                .sound(SoundType.METAL)
                .noOcclusion()
                .forceSolidOn()
                .requiresCorrectToolForDrops();
    }

    public static final DeferredItem<Item> SENSOR_MODULE =
            reg(ModItems.ITEMS.register("sensor_module", () ->
                    new ModElectronics.HintItem(new Item.Properties())));

    public static final DeferredBlock<HubBlock> HUB = block("smart_hub", () ->
            new HubBlock(device().lightLevel(s -> s.getValue(HubBlock.POWERED) ? 4 : 0)));

    public static final Map<SensorBlock.Kind, DeferredBlock<SensorBlock>> SENSORS = new EnumMap<>(SensorBlock.Kind.class);
    public static final Map<ActuatorBlock.Kind, DeferredBlock<ActuatorBlock>> ACTUATORS = new EnumMap<>(ActuatorBlock.Kind.class);
    static {
        // Enum order sets the order of the map's values, the tab entries and each entity type's
        // block list; each iteration's supplier captures its own k, so it builds that kind.
        for (SensorBlock.Kind k : SensorBlock.Kind.values()) {
            SENSORS.put(k, block(k.id, () -> new SensorBlock(device(), k)));
        }
        for (ActuatorBlock.Kind k : ActuatorBlock.Kind.values()) {
            ACTUATORS.put(k, block(k.id, () -> new ActuatorBlock(
                    k == ActuatorBlock.Kind.SIREN ? device().lightLevel(s -> s.getValue(ActuatorBlock.ON) ? 9 : 0) : device(), k)));
        }
    }
    /**
     * The blinds take their own wool properties, not device(), so they have no correct-tool
     * requirement for drops.
     */
    public static final DeferredBlock<BlindsBlock> BLINDS = block("motor_blinds", () ->
            new BlindsBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOL).strength(0.8f).sound(SoundType.WOOL).noOcclusion().forceSolidOn()));

    public static final Supplier<BlockEntityType<HubBlock.HubEntity>> HUB_BE =
            ModBlockEntities.BLOCK_ENTITIES.register("smart_hub", () ->
                    BlockEntityType.Builder.of(HubBlock.HubEntity::new, HUB.get()).build(null));
    public static final Supplier<BlockEntityType<SensorBlock.SensorEntity>> SENSOR_BE =
            ModBlockEntities.BLOCK_ENTITIES.register("smart_sensor", () ->
                    BlockEntityType.Builder.of(SensorBlock.SensorEntity::new,
                            SENSORS.values().stream().map(DeferredHolder::get).toArray(Block[]::new)).build(null));
    // Actuators and blinds share one block entity type.
    public static final Supplier<BlockEntityType<ActuatorBlock.ActuatorEntity>> DEVICE_BE =
            ModBlockEntities.BLOCK_ENTITIES.register("smart_device", () -> {
                // Built when the supplier runs: all actuators in enum order, then the blinds, each
                // one a valid block for ActuatorEntity.
                java.util.List<Block> blocks = new java.util.ArrayList<>();
                ACTUATORS.values().forEach(b -> blocks.add(b.get()));
                blocks.add(BLINDS.get());
                return BlockEntityType.Builder.of(ActuatorBlock.ActuatorEntity::new, blocks.toArray(new Block[0])).build(null);
            });

    public static final Supplier<CreativeModeTab> TAB_SMART_HOME = ModCreativeTabs.TABS.register("smart_home", () ->
            CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.laptopmod.smart_home"))
                    .icon(() -> new ItemStack(HUB.get()))
                    .withTabsBefore(ResourceLocation.fromNamespaceAndPath("laptopmod", "electronics"))
                    .displayItems((parameters, output) -> TAB.forEach(i -> output.accept(i.get())))
                    .build());

    /**
     * Appends an item that is already registered to TAB and returns it unchanged, for items that
     * are not block items.
     */
    private static <I extends Item> DeferredItem<I> reg(DeferredItem<I> i) {
        TAB.add(i);
        return i;
    }

    public static void init() {
    }
}
