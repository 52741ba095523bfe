// Stand-in for Minecraft's Blocks (net.minecraft.world.level.block): the vanilla blocks the mod and the item
// stand-ins name, registered into BuiltInRegistries.BLOCK under their vanilla ids when the class loads.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(Properties.of().air().replaceable().noCollission().noLootTable()));
    public static final Block STONE = register("stone", new Block(stone(MapColor.STONE, 1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(stone(MapColor.STONE, 2.0F, 6.0F)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(stone(MapColor.STONE, 2.0F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD)));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER)
            .replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE)
            .replaceable().noCollission().strength(100.0F).lightLevel(s -> 15).pushReaction(PushReaction.DESTROY).noLootTable()));
    /**
     * A plain Block, so fire here never spreads, burns out or hurts entities as Minecraft's
     * FireBlock does.
     */
    public static final Block FIRE = register("fire", new Block(Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().instabreak().lightLevel(s -> 15).noLootTable()));
    public static final Block FARMLAND = register("farmland", new FarmBlock(Properties.of().mapColor(MapColor.DIRT).randomTicks().strength(0.6F).sound(SoundType.GRAVEL)));
    /**
     * A plain Block: unlike Minecraft's magma block, it does not hurt entities standing on it.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(stone(MapColor.NETHER, 0.5F, 0.5F).lightLevel(s -> 3)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().mapColor(MapColor.SNOW).requiresCorrectToolForDrops().strength(0.2F).sound(SoundType.SNOW)));
    /**
     * A plain Block without collision: entities pass straight through instead of sinking and
     * freezing as in Minecraft.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().mapColor(MapColor.SNOW).strength(0.25F).sound(SoundType.POWDER_SNOW).noCollission()));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of().mapColor(MapColor.FIRE)
            .requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL).isRedstoneConductor((s, l, p) -> false)));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", new RedstoneLampBlock(Properties.of()
            .lightLevel(s -> s.getValue(RedstoneLampBlock.LIT) ? 15 : 0).strength(0.3F).sound(SoundType.GLASS)));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new RedStoneWireBlock(Properties.of().noCollission().instabreak()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Properties.of().mapColor(MapColor.WOOD).strength(3.0F)
            .noOcclusion().pushReaction(PushReaction.DESTROY).sound(SoundType.WOOD)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(stone(MapColor.METAL, 5.0F, 6.0F).sound(SoundType.METAL)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(stone(MapColor.DIAMOND, 5.0F, 6.0F).sound(SoundType.METAL)));
    /**
     * Plain Blocks: unlike Minecraft's ores, none of these drops experience when mined.
     */
    public static final Block COAL_ORE = register("coal_ore", ore(3.0F));
    public static final Block IRON_ORE = register("iron_ore", ore(3.0F));
    public static final Block COPPER_ORE = register("copper_ore", ore(3.0F));
    public static final Block GOLD_ORE = register("gold_ore", ore(3.0F));
    public static final Block REDSTONE_ORE = register("redstone_ore", ore(3.0F));
    public static final Block EMERALD_ORE = register("emerald_ore", ore(3.0F));
    public static final Block LAPIS_ORE = register("lapis_ore", ore(3.0F));
    public static final Block DIAMOND_ORE = register("diamond_ore", ore(3.0F));
    /**
     * Keeps the stone map colour and default sound, where Minecraft gives deepslate ores the
     * deepslate ones.
     */
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", ore(4.5F));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", ore(4.5F));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", ore(4.5F));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", ore(4.5F));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", ore(4.5F));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", ore(4.5F));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", ore(4.5F));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", ore(4.5F));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", ore(3.0F));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", ore(3.0F));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(stone(MapColor.COLOR_GRAY, 30.0F, 1200.0F).sound(SoundType.NETHERITE_BLOCK)));
    /**
     * A plain Block that cannot be pressed or give a redstone signal, unlike Minecraft's button.
     */
    public static final Block STONE_BUTTON = register("stone_button", new Block(Properties.of().noCollission().strength(0.5F).pushReaction(PushReaction.DESTROY)));
    public static final Block PUMPKIN = register("pumpkin", new Block(Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(1.0F).sound(SoundType.WOOD)));
    /**
     * This block and the sugar cane, berry bush and cocoa below are plain Blocks, without
     * Minecraft's slicing, growing or harvesting behaviour.
     */
    public static final Block CAKE = register("cake", new Block(Properties.of().strength(0.5F).sound(SoundType.WOOL)));
    public static final Block SUGAR_CANE = register("sugar_cane", new Block(Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS)));
    public static final Block CARROTS = register("carrots", new CropBlock(Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS)));
    public static final Block POTATOES = register("potatoes", new CropBlock(Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(Properties.of().mapColor(MapColor.PLANT).randomTicks().noCollission().sound(SoundType.GRASS)));
    public static final Block COCOA = register("cocoa", new Block(Properties.of().mapColor(MapColor.PLANT).randomTicks().strength(0.2F, 3.0F).sound(SoundType.WOOD).noOcclusion()));

    private static Properties stone(MapColor color, float time, float resistance) {
        return Properties.of().mapColor(color).requiresCorrectToolForDrops().strength(time, resistance);
    }

    private static Block ore(float time) { return new Block(stone(MapColor.STONE, time, 3.0F)); }

    private static Block register(String id, Block block) { return Registry.register(BuiltInRegistries.BLOCK, id, block); }

    private Blocks() {}
}
