/*
 * Registers the mod's five block entity types in the laptopmod namespace through one
 * DeferredRegister. Each type is built inside a supplier lambda, so its ModBlocks lookups run only
 * when registration fires, not when this class loads. Several types cover more than one block:
 * chargers and charging stands, desktop and server cases, and every power block gathered by
 * powerBlocks.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.block.ChargerBlockEntity;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.ModemBlock;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.block.TowerBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "laptopmod");

    /**
     * The null passed to build attaches no data-fixer type; the same holds for each type below.
     */
    public static final Supplier<BlockEntityType<ChargerBlockEntity>> CHARGER =
            BLOCK_ENTITIES.register("charger", () -> BlockEntityType.Builder.of(
                    ChargerBlockEntity::new, ModBlocks.CHARGER.get(), ModBlocks.CHARGING_STAND.get()).build(null));

    public static final Supplier<BlockEntityType<LaptopBlockEntity>> LAPTOP =
            BLOCK_ENTITIES.register("laptop", () -> BlockEntityType.Builder.of(
                    LaptopBlockEntity::new, ModBlocks.DEVICE_LAPTOP.get()).build(null));

    public static final Supplier<BlockEntityType<TowerBlockEntity>> TOWER =
            BLOCK_ENTITIES.register("tower", () -> BlockEntityType.Builder.of(
                    TowerBlockEntity::new, ModBlocks.DESKTOP_CASE.get(), ModBlocks.SERVER_CASE.get()).build(null));

    public static final Supplier<BlockEntityType<ModemBlock.ModemBlockEntity>> MODEM =
            BLOCK_ENTITIES.register("modem", () -> BlockEntityType.Builder.of(
                    ModemBlock.ModemBlockEntity::new, ModBlocks.MODEM.get()).build(null));

    public static final Supplier<BlockEntityType<PowerBoxBlock.PowerBoxEntity>> POWER_BOX =
            BLOCK_ENTITIES.register("power_box", () -> BlockEntityType.Builder.of(
                    PowerBoxBlock.PowerBoxEntity::new, powerBlocks()).build(null));

    /**
     * Gathers the solar panel, UPS and UPS rack blocks plus every entry in the UPS and rack
     * variant lists into an array for the Builder.of varargs, so all of them share the power box
     * entity type.
     */
    private static Block[] powerBlocks() {
        List<Block> all = new ArrayList<>(List.of(
                ModBlocks.SOLAR_PANEL.get(), ModBlocks.UPS.get(), ModBlocks.UPS_RACK.get()));
        ModBlocks.UPS_VARIANTS.forEach(b -> all.add(b.get()));
        ModBlocks.RACK_VARIANTS.forEach(b -> all.add(b.get()));
        return all.toArray(Block[]::new);
    }

    /**
     * Not instantiable; only the static registrations are used.
     */
    private ModBlockEntities() {
    }
}
