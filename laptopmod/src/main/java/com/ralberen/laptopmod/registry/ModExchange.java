/*
 * Registers the ASIC miner block, its block item and a block entity type bound to that block. The
 * item goes into ModDatacenter.TAB rather than a list in this class, so it appears with that
 * content. Calling init loads the class and runs these registrations in field order.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.exchange.MinerBlock;
import com.ralberen.laptopmod.item.HintBlockItem;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;

/** Exchange content: the ASIC miner block, its item and block entity. */
public final class ModExchange {

    /**
     * Light is 4 while POWERED and 0 otherwise, and the block drops only with the correct tool.
     */
    public static final DeferredBlock<MinerBlock> MINER = ModBlocks.BLOCKS.register("asic_miner",
            () -> new MinerBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(2.5f).sound(SoundType.METAL).noOcclusion().requiresCorrectToolForDrops()
                    .lightLevel(s -> s.getValue(MinerBlock.POWERED) ? 4 : 0)));
    static {
        // The item supplier reads MINER only when the item is constructed, after the block
        // registry has fired.
        ModDatacenter.TAB.add(ModItems.ITEMS.register("asic_miner", () -> new HintBlockItem(
                MINER.get(), new Item.Properties(), "tooltip.laptopmod.asic_miner")));
    }
    public static final Supplier<BlockEntityType<MinerBlock.MinerEntity>> MINER_BE = ModBlockEntities.BLOCK_ENTITIES
            .register("asic_miner", () -> BlockEntityType.Builder.of(MinerBlock.MinerEntity::new, MINER.get()).build(null));

    public static void init() {
    }

    private ModExchange() {
    }
}
