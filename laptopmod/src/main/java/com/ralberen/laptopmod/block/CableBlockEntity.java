package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * Owns a cable's cover plates: per face, the look-state of the covering block (null =
 * no plate). Saved with the block entity and synced to clients through the update packet.
 *
 * <p>Client side: {@link #getModelData} hands the plates and the plug boxes to the model.
 */
public class CableBlockEntity extends BlockEntity {
    /** Per-face cover looks for the model. */
    public static final ModelProperty<CableCovers> COVERS = new ModelProperty<>();
    /** Plug boxes this cable grows to reach adjacent devices, computed from the neighbors' shapes. */
    public static final ModelProperty<List<float[]>> PLUGS = new ModelProperty<>();

    /** Indexed by {@link Direction#get3DDataValue()}; null = no plate. */
    private final BlockState[] covers = new BlockState[6];

    public CableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CABLE.get(), pos, state);
    }

    @Nullable
    public BlockState cover(Direction face) {
        // The face index is get3DDataValue: DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5.
        return covers[face.get3DDataValue()];
    }

    public boolean hasCover(Direction face) {
        return covers[face.get3DDataValue()] != null;
    }

    /** Bit d set = face d has a plate. */
    public int coverMask() {
        int mask = 0;
        // Example: plates on UP and NORTH give 0b000110 = 6. CableBlock's shape key uses the same
        // bits shifted left by 6.
        for (int i = 0; i < 6; i++) if (covers[i] != null) mask |= 1 << i;
        return mask;
    }

    /** Sets or clears the plate on a face, marks the entity dirty and notifies clients. */
    public void setCover(Direction face, @Nullable BlockState look) {
        // No canShow check is done here. useItemOn checks before calling, and the other callers
        // pass null to clear.
        covers[face.get3DDataValue()] = look;
        setChanged();
        if (level != null) {
            BlockState state = getBlockState();
            // Passing the unchanged state with flag 3 sends the update packet to clients and
            // triggers a re-render.
            level.sendBlockUpdated(worldPosition, state, state, 3);
        }
    }

    /** May a cable visually become this block? Model-rendered, non-air blocks that are not cables. */
    public static boolean canShow(BlockState look) {
        // Requiring MODEL offers only blocks that render through a baked model. Cables are
        // excluded so a plate never shows a cable.
        return !look.isAir() && look.getRenderShape() == RenderShape.MODEL
                && !(look.getBlock() instanceof CableBlock);
    }

    public ModelData getModelData() {
        int mask = coverMask();
        List<float[]> plugs = new ArrayList<>();
        // Plug geometry reads neighbour shapes from the world. Without a level, only plates are
        // reported.
        if (level != null) {
            BlockState state = getBlockState();
            for (Direction d : Direction.values())
                if (state.hasProperty(CableBlock.SIDES.get(d)) && state.getValue(CableBlock.SIDES.get(d)))
                    plugs.addAll(CablePlugs.plug(level, worldPosition, d));
        }
        // EMPTY is returned when there are neither plates nor plugs.
        if (mask == 0 && plugs.isEmpty()) return ModelData.EMPTY;
        // Only add properties that have a value.
        var builder = ModelData.builder();
        // covers is cloned so a later setCover doesn't alter model data already handed out.
        if (mask != 0) builder.with(COVERS, new CableCovers(covers.clone()));
        if (!plugs.isEmpty()) builder.with(PLUGS, List.copyOf(plugs));
        return builder.build();
    }

    @Override
    public void setBlockState(BlockState state) {
        super.setBlockState(state);
        // Stub changes move the plug geometry too: refresh the model data on the client.
        if (level != null && level.isClientSide) requestModelDataUpdate();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // A freshly loaded client entity requests its model data once.
        if (level != null && level.isClientSide) requestModelDataUpdate();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        for (Direction d : Direction.values()) {
            BlockState look = covers[d.get3DDataValue()];
            // Only plated faces are written, keyed as cover_<face name>. An absent key loads as no
            // plate.
            if (look != null) tag.put("cover_" + d.getName(), NbtUtils.writeBlockState(look));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // On the client, only re-render when the plates actually changed.
        BlockState[] before = covers.clone();
        for (Direction d : Direction.values()) {
            String key = "cover_" + d.getName();
            BlockState look = tag.contains(key)
                    ? NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK), tag.getCompound(key))
                    : null;
            // An air look is stored as null, matching canShow's rule that a plate is never air.
            covers[d.get3DDataValue()] = (look == null || look.isAir()) ? null : look;
        }
        if (level != null && level.isClientSide && !Arrays.equals(before, covers)) {
            requestModelDataUpdate();
            BlockState state = getBlockState();
            // On the client, this marks the block for re-render with the new model data.
            level.sendBlockUpdated(worldPosition, state, state, 3);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The sync tag carries the same cover_* keys as the save, which loadAdditional reads back
        // on the client.
        return saveCustomOnly(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
