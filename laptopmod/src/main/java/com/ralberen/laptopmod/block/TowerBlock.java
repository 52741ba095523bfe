/*
 * Defines a computer case block in desktop and server kinds, each carrying a facing plus TIER (1
 * to 5) and STYLE (0 to 3) in its state. The kind picks the six size numbers passed to
 * LaptopBlock, and TowerBlockEntity reads kind, tier and style to build the default computer.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.ComputerKind;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tower: a desktop or server case whose tier and style live in its block state.
 */
public class TowerBlock extends LaptopBlock implements CableDevice {
    /**
     * Decoding yields a desktop tower built from the properties alone.
     */
    public static final MapCodec<TowerBlock> CODEC = simpleCodec(p -> new TowerBlock(p, ComputerKind.DESKTOP));
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty TIER =
            net.minecraft.world.level.block.state.properties.IntegerProperty.create("tier", 1, 5);
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty STYLE =
            net.minecraft.world.level.block.state.properties.IntegerProperty.create("style", 0, 3);

    public final ComputerKind kind;

    /**
     * Each argument takes the server value before the colon and the desktop value after it.
     */
    public TowerBlock(Properties p, ComputerKind kind) {
        // servers fill nearly the whole block; desktops are a smaller case
        super(p, kind == ComputerKind.SERVER ? 1 : 3, 0,
                kind == ComputerKind.SERVER ? 1 : 2,
                kind == ComputerKind.SERVER ? 15 : 13, kind == ComputerKind.SERVER ? 16 : 15,
                kind == ComputerKind.SERVER ? 15 : 14);
        this.kind = kind;
        // Defaults are tier 1 and style 0.
        this.registerDefaultState(this.defaultBlockState()
                .setValue(TIER, 1).setValue(STYLE, 0));
    }

    @Override
    protected MapCodec<? extends net.minecraft.world.level.block.HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // super is called first so the properties it declares stay alongside TIER and STYLE.
        builder.add(TIER, STYLE);
    }

    @Override
    public net.minecraft.world.level.block.state.BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        // Faces the placer and starts from the default state, so a placed tower is tier 1, style
        // 0.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TowerBlockEntity(pos, state);
    }
}
