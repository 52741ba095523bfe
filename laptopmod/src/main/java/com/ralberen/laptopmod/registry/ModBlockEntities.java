/*
 * Registers the mod's block entity types on one deferred register under the "laptopmod" namespace.
 * Each entry binds an entity constructor to the block or blocks that may host it. Every type is
 * built inside a supplier, so the blocks from ModBlocks and ModElectronics are looked up only when
 * the register fires, after the blocks exist. Calling get() on any of these fields before then
 * fails. Blocks that share an entity class, such as tiers or variants, are gathered into one type
 * by a helper method or a stream. No entry is created unless BLOCK_ENTITIES is attached to the mod
 * event bus.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.block.AtmBlock;
import com.ralberen.laptopmod.block.CableBlockEntity;
import com.ralberen.laptopmod.block.CameraBlock;
import com.ralberen.laptopmod.block.ChargerBlockEntity;
import com.ralberen.laptopmod.block.GeneratorBlock;
import com.ralberen.laptopmod.block.LampBlock;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.ModemBlock;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.block.PlacedPartBlock;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.block.RouterBlock;
import com.ralberen.laptopmod.block.TerminalBlock;
import com.ralberen.laptopmod.block.TowerBlockEntity;
import com.ralberen.laptopmod.block.VillagerMarketBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    /**
     * Each type's registry id is the string passed to its register call, and that id is saved with
     * the block entity. Renaming one makes existing worlds lose that entity's data.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "laptopmod");

    /**
     * One type serves both the charger and the charging stand, so both blocks create a
     * ChargerBlockEntity. build(null) passes no data-fixer type, as every entry here does.
     */
    public static final Supplier<BlockEntityType<ChargerBlockEntity>> CHARGER = BLOCK_ENTITIES.register(
            "charger",
            () -> BlockEntityType.Builder.of(
                            ChargerBlockEntity::new,
                            ModBlocks.CHARGER.get(),
                            ModBlocks.CHARGING_STAND.get())
                    .build(null));
    public static final Supplier<BlockEntityType<LaptopBlockEntity>> LAPTOP = BLOCK_ENTITIES.register(
            "laptop",
            () -> BlockEntityType.Builder.of(LaptopBlockEntity::new, ModBlocks.DEVICE_LAPTOP.get())
                    .build(null));
    /**
     * Desktop and server cases both map to TowerBlockEntity through this single type.
     */
    public static final Supplier<BlockEntityType<TowerBlockEntity>> TOWER = BLOCK_ENTITIES.register(
            "tower",
            () -> BlockEntityType.Builder.of(
                            TowerBlockEntity::new, ModBlocks.DESKTOP_CASE.get(), ModBlocks.SERVER_CASE.get())
                    .build(null));
    /**
     * The heavy cable comes from ModElectronics rather than ModBlocks, yet it shares the cable
     * entity with the ordinary cable.
     */
    public static final Supplier<BlockEntityType<CableBlockEntity>> CABLE = BLOCK_ENTITIES.register(
            "cable",
            () -> BlockEntityType.Builder.of(
                            CableBlockEntity::new, ModBlocks.CABLE.get(), ModElectronics.HEAVY_CABLE.get())
                    .build(null));
    public static final Supplier<BlockEntityType<AtmBlock.AtmEntity>> ATM = BLOCK_ENTITIES.register(
            "atm",
            () -> BlockEntityType.Builder.of(AtmBlock.AtmEntity::new, ModBlocks.ATM.get())
                    .build(null));
    public static final Supplier<BlockEntityType<ModemBlock.ModemBlockEntity>> MODEM =
            BLOCK_ENTITIES.register(
                    "modem",
                    () -> BlockEntityType.Builder.of(
                                    ModemBlock.ModemBlockEntity::new, ModBlocks.MODEM.get())
                            .build(null));
    /**
     * The host list comes from powerBlocks(). That method runs only inside this supplier, so it
     * sees every tier and variant once they are registered.
     */
    public static final Supplier<BlockEntityType<PowerBoxBlock.PowerBoxEntity>> POWER_BOX =
            BLOCK_ENTITIES.register(
                    "power_box",
                    () -> BlockEntityType.Builder.of(
                                    PowerBoxBlock.PowerBoxEntity::new, powerBlocks())
                            .build(null));
    /**
     * Every value in the GENERATORS map is a valid host, so a generator added to that map is
     * covered without changing this entry.
     */
    public static final Supplier<BlockEntityType<GeneratorBlock.GeneratorEntity>> GENERATOR =
            BLOCK_ENTITIES.register(
                    "generator",
                    () -> BlockEntityType.Builder.of(
                                    GeneratorBlock.GeneratorEntity::new,
                                    ModBlocks.GENERATORS.values().stream()
                                            .map(b -> b.get())
                                            .toArray(Block[]::new))
                            .build(null));

    /**
     * Builds the power-box host list: the base solar panel, UPS and UPS rack first, then each
     * solar tier, UPS variant and rack variant. A power block outside these collections gets no
     * PowerBoxEntity type.
     */
    private static Block[] powerBlocks() {
        List<Block> all = new ArrayList<>(List.of(
                ModBlocks.SOLAR_PANEL.get(), ModBlocks.UPS.get(), ModBlocks.UPS_RACK.get()));
        // Each collection element is a supplier and is resolved here with get(), which only works
        // because this runs inside the registration supplier.
        ModBlocks.SOLAR_TIERS.forEach(b -> all.add(b.get()));
        ModBlocks.UPS_VARIANTS.forEach(b -> all.add(b.get()));
        ModBlocks.RACK_VARIANTS.forEach(b -> all.add(b.get()));
        return all.toArray(Block[]::new);
    }
    public static final Supplier<BlockEntityType<TerminalBlock.TerminalEntity>> TERMINAL =
            BLOCK_ENTITIES.register(
                    "terminal",
                    () -> BlockEntityType.Builder.of(
                                    TerminalBlock.TerminalEntity::new, ModBlocks.TERMINAL.get())
                            .build(null));
    public static final Supplier<BlockEntityType<VillagerMarketBlock.Entity>> VILLAGER_MARKET =
            BLOCK_ENTITIES.register(
                    "villager_market",
                    () -> BlockEntityType.Builder.of(
                                    VillagerMarketBlock.Entity::new, ModBlocks.VILLAGER_MARKET.get())
                            .build(null));
    public static final Supplier<BlockEntityType<RouterBlock.RouterEntity>> ROUTER =
            BLOCK_ENTITIES.register(
                    "router",
                    () -> BlockEntityType.Builder.of(
                                    RouterBlock.RouterEntity::new, ModBlocks.ROUTER.get())
                            .build(null));
    /**
     * The redstone controller is the only block bound to NamedDeviceEntity.
     */
    public static final Supplier<BlockEntityType<NamedDeviceEntity>> NAMED_DEVICE =
            BLOCK_ENTITIES.register(
                    "named_device",
                    () -> BlockEntityType.Builder.of(
                                    NamedDeviceEntity::new, ModBlocks.REDSTONE_CONTROLLER.get())
                            .build(null));
    /**
     * Only lamp designs whose switchable() returns true become hosts. A lamp whose design is not
     * switchable has no LampEntity type bound to it.
     */
    public static final Supplier<BlockEntityType<LampBlock.LampEntity>> LAMP =
            BLOCK_ENTITIES.register(
                    "lamp",
                    () -> BlockEntityType.Builder.of(
                                    LampBlock.LampEntity::new,
                                    ModBlocks.LAMPS.stream()
                                            .map(b -> b.get())
                                            .filter(b -> b.design.switchable())
                                            .toArray(Block[]::new))
                            .build(null));
    /**
     * cameraBlocks() combines the base camera with every camera tier, so each of them shares this
     * one type.
     */
    public static final Supplier<BlockEntityType<CameraBlock.CameraEntity>> CAMERA =
            BLOCK_ENTITIES.register(
                    "camera",
                    () -> BlockEntityType.Builder.of(
                                    CameraBlock.CameraEntity::new, cameraBlocks())
                            .build(null));
    public static final Supplier<BlockEntityType<PlacedPartBlock.Entity>> PLACED_PART =
            BLOCK_ENTITIES.register(
                    "placed_part",
                    () -> BlockEntityType.Builder.of(
                                    PlacedPartBlock.Entity::new, ModBlocks.PLACED_PART.get())
                            .build(null));

    /** The base camera and every upgraded tier share the camera type. */
    private static Block[] cameraBlocks() {
        // The base camera goes first and each tier is appended after it. List order has no effect
        // on which blocks are valid hosts.
        List<Block> all = new ArrayList<>(List.of(ModBlocks.CAMERA.get()));
        ModBlocks.CAMERA_TIERS.forEach(b -> all.add(b.get()));
        return all.toArray(Block[]::new);
    }
    /**
     * Never instantiated; the class only holds static registrations.
     */
    private ModBlockEntities() {}
}
