/*
 * Wraps the baked cable model so that, when the model data carries cable covers, each covered side
 * gets quads copied from the cover block's own model and rebaked onto the box pieces that
 * CableCovers.pieces returns for that side. getRenderTypes unions the cable's layers with every
 * cover's layers so the renderer asks for each of them. getQuads then adds cable quads only in the
 * cable's layers and cover quads only in that cover's layers, always into the unculled list.
 * Tinted cover quads get tint index TINT_BASE + side × 100 + source index, which color decodes
 * back into the side and the cover's own index. A fixed seed keeps each cover's model variant the
 * same on every call.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.block.CableBlock;
import com.ralberen.laptopmod.block.CableBlockEntity;
import com.ralberen.laptopmod.block.CableCovers;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockFaceUV;
import net.minecraft.client.renderer.block.model.FaceBakery;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

/**
 * Wraps the baked cable model and, per render layer, appends quads taken from the block
 * model of each side's cover, re-baked onto the cover pieces of that side. Tinted cover
 * quads get tint indices that {@link #color} resolves to the cover block's own colour.
 */
public class CableCoverModel extends BakedModelWrapper<BakedModel> {
    /** Cover colours ride in the high tint indices; lower indices stay white. */
    private static final int TINT_BASE = 1000;
    /**
     * Fixed seed so a cover model with random variants resolves to the same variant in
     * getRenderTypes, in the layer check and in every getQuads call.
     */
    private static final long SEED = 42L;

    public CableCoverModel(BakedModel cable) {
        super(cable);
    }

    /**
     * Looks the model up from the block renderer on each call rather than caching it, so a model
     * reload is picked up.
     */
    private static BakedModel modelOf(BlockState state) {
        return Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        ChunkRenderTypeSet own = super.getRenderTypes(state, rand, data);
        // Without cover data this is the cable's own layer set unchanged.
        CableCovers covers = data.get(CableBlockEntity.COVERS);
        if (covers == null) return own;
        List<ChunkRenderTypeSet> all = new ArrayList<>(7);
        all.add(own);
        for (BlockState look : covers.looks()) {
            if (look == null) continue;
            // Each present cover adds its model's layers, queried with a fresh generator on SEED
            // so the variant matches the one getQuads uses.
            all.add(modelOf(look).getRenderTypes(look, RandomSource.create(SEED), ModelData.EMPTY));
        }
        return ChunkRenderTypeSet.union(all);
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
                                    RandomSource rand, ModelData data, @Nullable RenderType renderType) {
        CableCovers covers = data.get(CableBlockEntity.COVERS);
        // No covers, or no state (such as item rendering), means the plain cable.
        if (covers == null || state == null) {
            return super.getQuads(state, side, rand, data, renderType);
        }
        List<BakedQuad> out = new ArrayList<>();
        // Because getRenderTypes also reports the covers' layers, this method is called for layers
        // the cable never uses. Its quads are added only in its own layers, or in every layer when
        // renderType is null, so they are not drawn twice.
        if (renderType == null || super.getRenderTypes(state, rand, data).contains(renderType)) {
            out.addAll(super.getQuads(state, side, rand, data, renderType));
        }
        // Cover quads bypass face culling entirely, so a neighbouring block never hides them,
        // while cable quads keep their culled lists.
        if (side != null) return out; // cover quads only go into the unculled list

        int mask = covers.mask();
        // One generator is shared by the layer check and sourceQuads, and each reseeds it to SEED
        // before use.
        RandomSource r = RandomSource.create();
        for (Direction face : Direction.values()) {
            BlockState look = covers.look(face);
            if (look == null) continue;
            BakedModel model = modelOf(look);
            // Skip covers that don't render in the requested layer.
            r.setSeed(SEED);
            if (renderType != null
                    && !model.getRenderTypes(look, r, ModelData.EMPTY).contains(renderType)) {
                continue;
            }
            // The cable state's side property for this face and the cover mask together pick which
            // boxes the cover is cut into.
            boolean hole = state.getValue(CableBlock.SIDES.get(face));
            List<float[]> pieces = CableCovers.pieces(face, mask, hole);
            // Every face direction of the cover model is copied onto every piece, so each piece
            // looks like a small copy of the cover block.
            for (Direction dir : Direction.values()) {
                for (BakedQuad src : sourceQuads(model, look, dir, r, renderType)) {
                    // Example: a cover on EAST (3D data value 5) with source tint 0 gets 1000 +
                    // 500 + 0 = 1500, while untinted quads get -1. Only source indices 0 to 99
                    // decode back correctly in color.
                    int tint = src.isTinted()
                            ? TINT_BASE + face.get3DDataValue() * 100 + src.getTintIndex() : -1;
                    for (float[] box : pieces) {
                        out.add(bake(box, dir, src.getSprite(), tint, src.isShade()));
                    }
                }
            }
        }
        return out;
    }

    /** The quads of {@code model} facing {@code dir}: the directional list if it has any,
     *  otherwise the unculled list filtered by direction. If that is empty too, a full
     *  face from the model's particle icon stands in. */
    private static List<BakedQuad> sourceQuads(BakedModel model, BlockState look, Direction dir,
                                               RandomSource r, @Nullable RenderType renderType) {
        // Reseeded before each query so both lookups resolve the same variant as the layer check.
        r.setSeed(SEED);
        List<BakedQuad> quads = model.getQuads(look, dir, r, ModelData.EMPTY, renderType);
        if (!quads.isEmpty()) return quads;
        r.setSeed(SEED);
        List<BakedQuad> facing = new ArrayList<>();
        for (BakedQuad q : model.getQuads(look, null, r, ModelData.EMPTY, renderType)) {
            if (q.getDirection() == dir) facing.add(q);
        }
        // When the model has no quad facing dir at all, a full 0–16 face textured with the
        // particle sprite, untinted and shaded, keeps that side from showing through.
        if (facing.isEmpty()) {
            facing.add(bake(new float[]{0, 0, 0, 16, 16, 16}, dir,
                    model.getParticleIcon(ModelData.EMPTY), -1, true));
        }
        return facing;
    }

    /**
     * box holds fromX, fromY, fromZ, toX, toY, toZ in 0–16 block units. UVs are derived from the
     * box so the texture lines up with world position. Example: an UP face over 0,14,0 to 16,16,4
     * gets uv 0,0,16,4, the matching strip of the sprite.
     */
    private static BakedQuad bake(float[] box, Direction dir, TextureAtlasSprite sprite, int tint, boolean shade) {
        Vector3f from = new Vector3f(box[0], box[1], box[2]);
        Vector3f to = new Vector3f(box[3], box[4], box[5]);
        float[] uv = switch (dir) { // matches vanilla axis-aligned uv orientation
            case DOWN  -> new float[]{from.x(), 16 - to.z(), to.x(), 16 - from.z()};
            case UP    -> new float[]{from.x(), from.z(), to.x(), to.z()};
            case NORTH -> new float[]{16 - to.x(), 16 - to.y(), 16 - from.x(), 16 - from.y()};
            case SOUTH -> new float[]{from.x(), 16 - to.y(), to.x(), 16 - from.y()};
            case WEST  -> new float[]{from.z(), 16 - to.y(), to.z(), 16 - from.y()};
            case EAST  -> new float[]{16 - to.z(), 16 - to.y(), 16 - from.z(), 16 - from.y()};
        };
        // No cull face, and an empty texture reference because the sprite is passed to bakeQuad
        // directly. The tint index carries the encoded side.
        BlockElementFace face = new BlockElementFace(null, tint, "", new BlockFaceUV(uv, 0));
        return new FaceBakery().bakeQuad(from, to, face, sprite, dir, BlockModelRotation.X0_Y0, null, shade);
    }

    /** Tints cover quads with the cover's own block colour at the cable's position;
     *  other indices stay white. */
    public static int color(BlockState state, @Nullable BlockAndTintGetter level,
                            @Nullable BlockPos pos, int tintIndex) {
        // Indices below TINT_BASE are the cable's own and stay white (-1), as does any call
        // without a level or position.
        if (tintIndex < TINT_BASE || level == null || pos == null) return -1;
        // Decoding example: 1500 gives face 1500 − 1000 = 500 / 100 = 5 (EAST) and own 500 % 100 =
        // 0.
        int face = (tintIndex - TINT_BASE) / 100;
        int own = (tintIndex - TINT_BASE) % 100;
        if (face < 0 || face >= 6
                || !(level.getBlockEntity(pos) instanceof CableBlockEntity be)) return -1;
        // The cover is read from the live block entity, so the colour follows the cover currently
        // on that side, using the cover block's own tint index.
        BlockState look = be.cover(Direction.from3DDataValue(face));
        return look == null ? -1
                : Minecraft.getInstance().getBlockColors().getColor(look, level, pos, own);
    }
}
