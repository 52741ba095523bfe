package com.ralberen.laptopmod.exchange;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceBlock;
import com.ralberen.laptopmod.block.GridPower;
import com.ralberen.laptopmod.netinfra.Backbone;
import com.ralberen.laptopmod.registry.ModExchange;
import com.mojang.serialization.MapCodec;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The ASIC miner: a box that only mines. While it draws {@link Mining#ASIC_WATTS} from its cable
 * network and has a route to the backbone, it lodges {@link Mining#ASIC_HASH} of hash for the
 * player who placed it, once a second. POWERED follows the power and spins its fan.
 */
public class MinerBlock extends DeviceBlock implements EntityBlock, CableDevice {
    public static final MapCodec<MinerBlock> CODEC = simpleCodec(MinerBlock::new);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public MinerBlock(Properties properties) {
        super(properties, 1, 0, 1, 15, 12, 15);
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(POWERED);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MinerEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Only the server mines; the type check makes the cast safe.
        if (level.isClientSide || type != ModExchange.MINER_BE.get()) return null;
        return (l, p, s, be) -> ((MinerEntity) be).serverTick();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a placing player becomes the owner; an unowned miner mines for nobody.
        if (!level.isClientSide && placer instanceof Player p && level.getBlockEntity(pos) instanceof MinerEntity m)
            m.setOwner(p.getUUID(), p.getGameProfile().getName());
    }

    public static class MinerEntity extends BlockEntity {
        @Nullable private UUID owner;
        private String ownerName = "";
        private boolean powered, online;
        /** -1 makes the first tick, also after a load, check at once. */
        private int timer = -1;

        public MinerEntity(BlockPos pos, BlockState state) {
            super(ModExchange.MINER_BE.get(), pos, state);
        }

        public void setOwner(UUID id, String name) {
            owner = id;
            ownerName = name;
            setChanged();
        }

        /** The placing player's name; empty for an unowned miner. */
        public String ownerName() { return ownerName; }

        /** Whether the last check got its watts. */
        public boolean powered() { return powered; }

        /** Whether the last check found power and a route to the backbone. */
        public boolean online() { return online; }

        void serverTick() {
            if (timer >= 0 && ++timer < 20) return;
            timer = 0;
            // A second's worth of power, then the route; without power there is no route check.
            powered = GridPower.draw(level, worldPosition, Mining.ASIC_WATTS, 20) == GridPower.OK;
            online = powered && Backbone.route(level, worldPosition) != null;
            if (online && owner != null && level.getServer() != null)
                Mining.contribute(level.getServer(), owner, ownerName, Mining.ASIC_HASH, 20, Mining.Source.ASIC);
            BlockState state = getBlockState();
            // The block is written only when POWERED flips.
            if (state.getValue(POWERED) != powered)
                level.setBlock(worldPosition, state.setValue(POWERED, powered), Block.UPDATE_ALL);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            if (owner != null) { tag.putUUID("owner", owner); tag.putString("ownerName", ownerName); }
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // Power and online are not saved; the first check after a load finds them again.
            owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
            ownerName = tag.getString("ownerName");
        }
    }
}
