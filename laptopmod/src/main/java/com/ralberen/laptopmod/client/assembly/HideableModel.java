package com.ralberen.laptopmod.client.assembly;

import com.ralberen.laptopmod.block.LaptopBlockEntity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Wraps a placed computer's model so assembly mode can hide it: while the block entity reports
 * {@link LaptopBlockEntity#HIDDEN}, the block draws nothing and the assembly renderer shows the
 * opened case instead.
 */
public class HideableModel extends BakedModelWrapper<BakedModel> {
    public HideableModel(BakedModel computer) {
        super(computer);
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
                                    ModelData data, @Nullable RenderType renderType) {
        // Only the one block in assembly reports HIDDEN; items and every other block draw as usual.
        if (Boolean.TRUE.equals(data.get(LaptopBlockEntity.HIDDEN))) return List.of();
        return super.getQuads(state, side, rand, data, renderType);
    }
}
