/*
 * Registers the microcontroller block, the EEPROM item, the robot and drone blocks, their block
 * entity types, the robot menu type and the programming creative tab. Each item is added to TAB as
 * it is registered, in source order: microcontroller, EEPROM, robot, drone. The tab shows them in
 * that order. The robot and the drone share RobotBlock and one entity type, and the entity factory
 * picks the entity class from the block's kind. Static fields initialize top to bottom on first
 * use of the class, which init() triggers.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.item.HintBlockItem;
import com.ralberen.laptopmod.mcu.EepromItem;
import com.ralberen.laptopmod.mcu.McuBlock;
import com.ralberen.laptopmod.mcu.RobotBlock;
import com.ralberen.laptopmod.mcu.RobotMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Programming: the microcontroller block, the EEPROM that holds a program,
 * the robot and drone blocks and the programming tab.
 */
public final class ModProgramming {
    private ModProgramming() {}

    /**
     * Items for the programming tab, filled during static initialization and read each time the
     * tab is displayed.
     */
    public static final List<DeferredItem<? extends Item>> TAB = new ArrayList<>();

    public static final DeferredBlock<McuBlock> MCU = ModBlocks.BLOCKS.register("microcontroller", () ->
            new McuBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN)
                    .strength(0.5f)
                    .sound(SoundType.STONE)
                    .noOcclusion()
                    .forceSolidOn()
                    .pushReaction(PushReaction.DESTROY)
                    .lightLevel(s -> s.getValue(McuBlock.RUNNING) ? 2 : 0)));
    static {
        TAB.add(ModItems.ITEMS.register("microcontroller",
                () -> new HintBlockItem(MCU.get(), new Item.Properties(), "tooltip.laptopmod.microcontroller")));
    }
    /**
     * reg() only appends to TAB and returns its argument unchanged.
     */
    public static final DeferredItem<EepromItem> EEPROM =
            reg(ModItems.ITEMS.register("eeprom", () -> new EepromItem(new Item.Properties())));

    public static final Supplier<BlockEntityType<McuBlock.McuEntity>> MCU_BE =
            ModBlockEntities.BLOCK_ENTITIES.register("microcontroller", () ->
                    BlockEntityType.Builder.of(McuBlock.McuEntity::new, MCU.get()).build(null));

    // Robots and drones share one block class, told apart by their kind.
    public static final DeferredBlock<RobotBlock> ROBOT = robot(RobotBlock.Kind.ROBOT);
    public static final DeferredBlock<RobotBlock> DRONE = robot(RobotBlock.Kind.DRONE);

    /**
     * Registers a block and a block item with the same id for the given kind and appends the item
     * to TAB; the tooltip key is tooltip.laptopmod. followed by the kind's id.
     */
    private static DeferredBlock<RobotBlock> robot(RobotBlock.Kind kind) {
        var b = ModBlocks.BLOCKS.register(kind.id, () ->
                new RobotBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL)
                        .strength(2.0f)
                        .sound(SoundType.METAL)
                        .noOcclusion()
                        .forceSolidOn()
                        .lightLevel(s -> s.getValue(McuBlock.RUNNING) ? 4 : 0), kind));
        TAB.add(ModItems.ITEMS.register(kind.id,
                () -> new HintBlockItem(b.get(), new Item.Properties(), "tooltip.laptopmod." + kind.id)));
        return b;
    }

    public static final Supplier<BlockEntityType<RobotBlock.RobotEntity>> ROBOT_BE =
            ModBlockEntities.BLOCK_ENTITIES.register("robot", () ->
                    BlockEntityType.Builder.of((pos, st) ->
                            ((RobotBlock) st.getBlock()).kind == RobotBlock.Kind.DRONE
                                    ? new RobotBlock.DroneEntity(pos, st)
                                    : new RobotBlock.RobotEntity(pos, st),
                            ROBOT.get(), DRONE.get()).build(null));
    public static final Supplier<MenuType<RobotMenu>> ROBOT_MENU =
            ModMenus.MENUS.register("robot", () -> IMenuTypeExtension.create(RobotMenu::new));

    private static <I extends net.minecraft.world.item.Item> DeferredItem<I> reg(DeferredItem<I> i) {
        TAB.add(i);
        return i;
    }

    public static final Supplier<CreativeModeTab> TAB_PROGRAMMING = ModCreativeTabs.TABS.register("programming", () ->
            CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.laptopmod.programming"))
                    .icon(() -> new ItemStack(MCU.get()))
                    .withTabsBefore(ResourceLocation.fromNamespaceAndPath("laptopmod", "smart_home"))
                    .displayItems((parameters, output) -> TAB.forEach(i -> output.accept(i.get())))
                    .build());

    public static void init() {
    }
}
