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
 * Wraps the cable model: each covered face is drawn with the covering block's
 * model sprites, baked onto that face's strip pieces, and plugs are drawn as
 * small boxes. Tint indices of cover quads are rewritten to
 * {@code 1000 + face*100 + hostTintIndex} and resolved against the covering
 * block's own colors in {@link #color}.
 */
public class CableCoverModel extends BakedModelWrapper<BakedModel> {

    /**
     * Example: face data value 2 with host tint 3 gives 1203. A host tint index of 100 or more
     * would run into the face digit.
     */
    private static final int TINT_BASE = 1000;
    // Fixed seed, so models that vary by random pick the same variant every time.
    private static final long SEED = 42L;

    public CableCoverModel(BakedModel cable) {
        super(cable);
    }

    private static BakedModel modelOf(BlockState look) {
        return Minecraft.getInstance().getBlockRenderer().getBlockModel(look);
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        ChunkRenderTypeSet own = super.getRenderTypes(state, rand, data);
        CableCovers covers = data.get(CableBlockEntity.COVERS);
        if (covers == null) return own;
        // There is room for the cable's own set plus at most six faces.
        List<ChunkRenderTypeSet> all = new ArrayList<>(7);
        all.add(own);
        for (BlockState look : covers.looks())
            if (look != null) all.add(modelOf(look).getRenderTypes(look, RandomSource.create(SEED), ModelData.EMPTY));
        return ChunkRenderTypeSet.union(all);
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
                                    ModelData data, @Nullable RenderType renderType) {
        CableCovers covers = data.get(CableBlockEntity.COVERS);
        List<float[]> plugs = data.get(CableBlockEntity.PLUGS);
        // A null state, as in item rendering, gets the plain cable model.
        if ((covers == null && plugs == null) || state == null) return super.getQuads(state, side, rand, data, renderType);

        List<BakedQuad> out = new ArrayList<>();
        // A null render type means every layer is wanted. Otherwise the cable's own quads and
        // plugs appear only in layers it declares itself.
        boolean ownLayer = renderType == null || super.getRenderTypes(state, rand, data).contains(renderType);
        if (ownLayer) out.addAll(super.getQuads(state, side, rand, data, renderType));
        // Culled buckets never hold covers or plugs; those come only from the side-less call.
        if (side != null) return out;   // covers and plugs are baked unculled

        // Plug boxes, textured with the cable's own particle sprite.
        if (plugs != null && ownLayer) {
            TextureAtlasSprite rope = getParticleIcon(ModelData.EMPTY);
            for (float[] box : plugs)
                for (Direction dir : Direction.values()) out.add(bakeRope(box, dir, rope));
        }
        if (covers == null) return out;

        // Each covered face: the cover model's quads for this layer, baked onto
        // that face's strip pieces.
        int mask = covers.mask();
        // r is reseeded before each query, so variant choice never depends on how many quads were
        // drawn before.
        RandomSource r = RandomSource.create();
        for (Direction face : Direction.values()) {
            BlockState look = covers.look(face);
            if (look == null) continue;
            BakedModel model = modelOf(look);
            r.setSeed(SEED);
            // Covers whose model doesn't use this layer add nothing to it.
            if (renderType != null && !model.getRenderTypes(look, r, ModelData.EMPTY).contains(renderType)) continue;
            boolean hole = state.getValue(CableBlock.SIDES.get(face));
            List<float[]> pieces = CableCovers.pieces(face, mask, hole);

            for (Direction dir : Direction.values()) {
                for (BakedQuad src : sourceQuads(model, look, dir, r, renderType)) {
                    int tint = src.isTinted() ? TINT_BASE + face.get3DDataValue() * 100 + src.getTintIndex() : -1;
                    // From each source quad only the sprite, tint and shade survive. Its geometry
                    // is replaced by every strip piece, so one quad can yield several.
                    for (float[] box : pieces) out.add(bake(box, dir, src.getSprite(), tint, src.isShade()));
                }
            }
        }
        return out;
    }

    // The quads a model draws for a given direction: that direction's bucket
    // first; when empty, its side-less quads facing that direction; as the
    // last resort a full face with the model's particle sprite.
    private static List<BakedQuad> sourceQuads(BakedModel model, BlockState look, Direction dir,
                                               RandomSource r, @Nullable RenderType renderType) {
        r.setSeed(SEED);
        List<BakedQuad> quads = model.getQuads(look, dir, r, ModelData.EMPTY, renderType);
        if (!quads.isEmpty()) return quads;
        r.setSeed(SEED);
        List<BakedQuad> facing = new ArrayList<>();
        for (BakedQuad q : model.getQuads(look, null, r, ModelData.EMPTY, renderType))
            if (q.getDirection() == dir) facing.add(q);
        if (facing.isEmpty())
            facing.add(bake(new float[]{ 0, 0, 0, 16, 16, 16 }, dir, model.getParticleIcon(ModelData.EMPTY), -1, true));
        return facing;
    }

    // UVs follow the box's position in the block, so the pieces of one cover
    // line up like one textured block.
    private static BakedQuad bake(float[] box, Direction dir, TextureAtlasSprite sprite, int tint, boolean shade) {
        Vector3f from = new Vector3f(box[0], box[1], box[2]);
        Vector3f to = new Vector3f(box[3], box[4], box[5]);
        float[] fs = switch (dir) {
            // For example, a piece spanning x 4..12 uses u 4..12 on its top face, the same texels
            // a full block shows there.
            case DOWN  -> new float[]{ from.x(), 16 - to.z(), to.x(), 16 - from.z() };
            case UP    -> new float[]{ from.x(), from.z(), to.x(), to.z() };
            case NORTH -> new float[]{ 16 - to.x(), 16 - to.y(), 16 - from.x(), 16 - from.y() };
            case SOUTH -> new float[]{ from.x(), 16 - to.y(), to.x(), 16 - from.y() };
            case WEST  -> new float[]{ from.z(), 16 - to.y(), to.z(), 16 - from.y() };
            case EAST  -> new float[]{ 16 - to.z(), 16 - to.y(), 16 - from.z(), 16 - from.y() };
        };
        BlockElementFace face = new BlockElementFace(null, tint, "", new BlockFaceUV(fs, 0));
        return new FaceBakery().bakeQuad(from, to, face, sprite, dir, BlockModelRotation.X0_Y0, null, shade);
    }

    // Plug box faces use a small centre patch of the sprite.
    private static BakedQuad bakeRope(float[] box, Direction dir, TextureAtlasSprite sprite) {
        Vector3f from = new Vector3f(box[0], box[1], box[2]);
        Vector3f to = new Vector3f(box[3], box[4], box[5]);
        // A 2x2 texel patch from the sprite's centre covers every plug face, whatever the box
        // size.
        BlockElementFace face = new BlockElementFace(null, -1, "", new BlockFaceUV(new float[]{ 7, 7, 9, 9 }, 0));
        return new FaceBakery().bakeQuad(from, to, face, sprite, dir, BlockModelRotation.X0_Y0, null, true);
    }

    /** The covering block's color for a rewritten tint index. */
    public static int color(BlockState state, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos, int tintIndex) {
        // Indices below 1000 belong to the cable model itself and get no color here.
        if (tintIndex < TINT_BASE || level == null || pos == null) return -1;
        int face = (tintIndex - TINT_BASE) / 100, own = (tintIndex - TINT_BASE) % 100;
        // The cover is read from the live block entity, so the color follows the current cover.
        if (face < 0 || face >= 6 || !(level.getBlockEntity(pos) instanceof CableBlockEntity be)) return -1;
        BlockState look = be.cover(Direction.from3DDataValue(face));
        // Color lookup uses the cover's own tint index and its own color handlers.
        return look == null ? -1 : Minecraft.getInstance().getBlockColors().getColor(look, level, pos, own);
    }
}
