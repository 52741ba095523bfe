package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.registry.ModBlockEntities;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/**
 * Stores what a cable's blockstate cannot: the block each face is {@linkplain #cover covered} with.
 * The covers are reported to the client as {@linkplain ModelData model data}.
 */
public class CableBlockEntity extends BlockEntity {
    public static final ModelProperty<CableCovers> COVERS = new ModelProperty<>();

    /**
     * Indexed by Direction.get3DDataValue(); null means uncovered.
     */
    private final BlockState[] covers = new BlockState[6];

    public CableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CABLE.get(), pos, state);
    }

    /** The block this cable is covered with on {@code face}, or {@code null} if none. */
    public @Nullable BlockState cover(Direction face) {
        return covers[face.get3DDataValue()];
    }

    public boolean hasCover(Direction face) {
        return covers[face.get3DDataValue()] != null;
    }

    /** Bit set of which faces carry a cover ({@link Direction#get3DDataValue()} bits). */
    public int coverMask() {
        int mask = 0;
        for (int i = 0; i < 6; i++) {
            if (covers[i] != null)
                mask |= 1 << i;
        }
        return mask;
    }

    /** Cover {@code face} with {@code look}'s block, or strip the cover with {@code null}. */
    public void setCover(Direction face, @Nullable BlockState look) {
        covers[face.get3DDataValue()] = look;
        setChanged();
        if (level != null) {
            BlockState state = getBlockState();
            // Pushes the entity data to clients so the plate appears or vanishes. The outline
            // shape also depends on the cover mask.
            level.sendBlockUpdated(worldPosition, state, state, 3);
        }
    }

    /** Whether {@code look}'s block can be shown on a cover plate (not air, rendered as a model, not a cable). */
    public static boolean canShow(BlockState look) {
        // Cables are excluded, so a plate can never show a cable.
        return !look.isAir() && look.getRenderShape() == RenderShape.MODEL
                && !(look.getBlock() instanceof CableBlock);
    }

    // ---- Client-side model data ----------------------------------------------------------------

    @Override
    public ModelData getModelData() {
        // Without covers the model gets no data. The array is cloned so later setCover calls leave
        // the handed-out data unchanged.
        int mask = coverMask();
        return mask == 0
                ? ModelData.EMPTY
                : ModelData.builder().with(COVERS, new CableCovers(covers.clone())).build();
    }

    // ---- Persistence & synchronisation ---------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        for (Direction d : Direction.values()) {
            BlockState look = covers[d.get3DDataValue()];
            if (look != null)
                tag.put("cover_" + d.getName(), NbtUtils.writeBlockState(look));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Only refresh the model data and redraw when the covers actually changed.
        BlockState[] before = covers.clone();
        for (Direction d : Direction.values()) {
            String key = "cover_" + d.getName();
            BlockState look = tag.contains(key)
                    ? NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK), tag.getCompound(key))
                    : null;
            // A look that reads back as air is treated as no cover.
            covers[d.get3DDataValue()] = look != null && !look.isAir() ? look : null;
        }
        // Only clients redraw, and only when some face changed.
        if (level != null && level.isClientSide && !Arrays.equals(before, covers)) {
            requestModelDataUpdate();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries just this entity's custom data, the covers.
        return saveCustomOnly(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
