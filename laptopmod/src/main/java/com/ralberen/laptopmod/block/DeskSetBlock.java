package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModItems;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;

/**
 * A keyboard and a mouse on one block: a {@link PeripheralBlock.Kind#DESK} peripheral that gives
 * both inputs. {@link #LOOK} keeps which mouse it was made with, so breaking it hands back the
 * keyboard and that same mouse.
 */
public class DeskSetBlock extends PeripheralBlock {
    public static final MapCodec<DeskSetBlock> CODEC = simpleCodec(DeskSetBlock::new);
    /** Index into {@link ModBlocks#MOUSE_LOOKS}; the last look is the glowing RGB mouse. */
    public static final IntegerProperty LOOK = IntegerProperty.create("look", 0, ModBlocks.MOUSE_LOOKS.size() - 1);

    public DeskSetBlock(Properties properties) {
        // The keyboard's box, widened toward the front for the mouse beside it.
        super(properties, Kind.DESK, 1, 0, 4, 15, 2, 12);
        registerDefaultState(defaultBlockState().setValue(LOOK, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LOOK);
    }

    /** The keyboard and the mouse of this set's look. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        return List.of(new ItemStack(ModItems.KEYBOARD.get()),
                new ItemStack(ModBlocks.mouseItem(state.getValue(LOOK))));
    }
}
