/*
 * Block entity for towers that builds its default computer item from the tower's kind and its TIER
 * and STYLE states, falling back to LaptopBlockEntity's default when the block is not a
 * TowerBlock.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TowerBlockEntity extends LaptopBlockEntity {
    public TowerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TOWER.get(), pos, state);
    }

    @Override
    protected net.minecraft.world.item.ItemStack defaultComputer() {
        // build the default computer from the tower's kind, tier and style
        return getBlockState().getBlock() instanceof TowerBlock tb
                ? com.ralberen.laptopmod.registry.ModItems.computer(tb.kind,
                        getBlockState().getValue(TowerBlock.TIER), getBlockState().getValue(TowerBlock.STYLE))
                : super.defaultComputer();
    }
}
