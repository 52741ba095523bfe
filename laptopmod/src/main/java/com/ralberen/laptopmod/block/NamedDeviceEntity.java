package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A device the player can name: lamps, cameras, routers, sensors, chips and the like. Without a
 * custom name it goes by its block's name. The name is saved with the block and sent to clients.
 */
public class NamedDeviceEntity extends BlockEntity {
    @Nullable private Component customName;

    /** The plain named device, used by the redstone controller. */
    public NamedDeviceEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.NAMED_DEVICE.get(), pos, state);
    }

    /** For the device entities that have a type of their own. */
    public NamedDeviceEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The custom name when one is set, else the block's own name. */
    public Component displayName() {
        return customName != null ? customName : getBlockState().getBlock().getName();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    /** Null clears the custom name. */
    public void setCustomName(@Nullable Component name) {
        customName = name;
        setChanged();
        // Clients show the name too (map, camera list), so a rename is sent at once.
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (customName != null) tag.putString("CustomName", Component.Serializer.toJson(customName, registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key, or text that does not parse, leaves the device unnamed.
        customName = tag.contains("CustomName")
                ? Component.Serializer.fromJson(tag.getString("CustomName"), registries)
                : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        if (customName != null) tag.putString("CustomName", Component.Serializer.toJson(customName, registries));
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
