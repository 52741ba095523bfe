/*
 * Places a sign or projector block whose block entity keeps four text lines, a color and the
 * placing player's UUID. A right-click on the server sends the current texts and position to that
 * player through GadgetPayload, and the static save method applies edited texts that come back,
 * checking the player's distance and ownership first. Once every 20 ticks, at a phase set by the
 * block's position, the server-side ticker asks GridPower for cable power and changes the POWERED
 * state only when the answer differs. Text and color go into saved NBT and client sync tags, while
 * the owner is only saved to disk.
 */
package com.ralberen.laptopmod.gadget;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceBlock;
import com.ralberen.laptopmod.block.GridPower;
import com.ralberen.laptopmod.net.GadgetPayload;
import com.ralberen.laptopmod.registry.ModGadgets;
import com.mojang.serialization.MapCodec;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Sign or projector block. Its block entity holds four text lines and a color,
 * editable by the placing player; the block draws cable power to stay powered.
 */
public class DisplayBlock extends DeviceBlock implements EntityBlock, CableDevice {

    public enum Kind { SIGN, PROJECTOR }

    public final Kind kind;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public static final int LINES = 4;
    public static final int MAX_LINE = 32;
    public static final int COLORS = 8;
    public static final int WATTS = 15;

    public DisplayBlock(BlockBehaviour.Properties properties, Kind kind) {
        // Each of the six integers passed to DeviceBlock depends on the kind: SIGN gives 0, 0, 13,
        // 16, 16, 16 and PROJECTOR gives 3, 0, 2, 13, 7, 14.
        super(properties, kind == Kind.SIGN ? 0 : 3, 0, kind == Kind.SIGN ? 13 : 2,
                kind == Kind.SIGN ? 16 : 13, kind == Kind.SIGN ? 16 : 7, kind == Kind.SIGN ? 16 : 14);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec builds new blocks with this instance's kind, because the kind is not part of
        // the block properties.
        return simpleCodec(p -> new DisplayBlock(p, kind));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWERED);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Only the server ticks, and only for the display block entity type; the client gets a
        // null ticker.
        return !level.isClientSide && type == ModGadgets.DISPLAY_BE.get()
                ? (lvl, pos, st, be) -> ((Entity) be).serverTick() : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof Entity be) {
            // The owner is set only when a player places the block, so a block placed any other
            // way keeps a null owner and anyone can edit it.
            be.owner = player.getUUID();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client only reports success; the server decides whether the player may edit.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof Entity be && player instanceof ServerPlayer sp) {
            // A non-owner sees the refusal in the action bar, and the result is still CONSUME, so
            // the click does nothing else.
            if (be.owner != null && !be.owner.equals(player.getUUID())) {
                player.displayClientMessage(Component.translatable(
                        "message.laptopmod.display.not_owner"), true);
            } else {
                // Open the edit screen with the current texts and the block position.
                CompoundTag t = be.texts();
                // The position goes along so that the reply to save can find this block entity
                // again.
                t.putLong("pos", pos.asLong());
                GadgetPayload.toClient(sp, "display_edit", t);
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /**
     * Applies texts sent back from the edit screen, and rereads the owner so that a stale or
     * forged request is dropped.
     */
    public static void save(ServerPlayer player, CompoundTag in) {
        BlockPos pos = BlockPos.of(in.getLong("pos"));
        // Rejects players more than 8 blocks from the block center; for example, a squared
        // distance of 72.25 (8.5 blocks away) is over 64 and returns.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64) return;
        if (player.level().getBlockEntity(pos) instanceof Entity be) {
            if (be.owner != null && !be.owner.equals(player.getUUID())) return;
            be.setTexts(in);
        }
    }

    public static class Entity extends BlockEntity {
        /**
         * The array always holds exactly LINES entries and starts as empty strings, so line(i)
         * needs i from 0 to 3.
         */
        private final String[] lines = new String[]{"", "", "", ""};
        private int color;
        @Nullable private UUID owner;

        public Entity(BlockPos pos, BlockState state) {
            super(ModGadgets.DISPLAY_BE.get(), pos, state);
        }

        public String line(int i) { return lines[i]; }
        public int color() { return color; }
        public boolean powered() { return getBlockState().getValue(DisplayBlock.POWERED); }

        CompoundTag texts() {
            CompoundTag t = new CompoundTag();
            ListTag l = new ListTag();
            for (String s : lines) l.add(StringTag.valueOf(s));
            t.put("lines", l);
            t.putInt("color", color);
            return t;
        }

        void setTexts(CompoundTag in) {
            ListTag l = in.getList("lines", Tag.TAG_STRING);
            for (int i = 0; i < LINES; i++) {
                String s = i < l.size() ? l.getString(i) : "";
                // Lines longer than MAX_LINE are cut to their first 32 characters.
                lines[i] = s.length() > MAX_LINE ? s.substring(0, MAX_LINE) : s;
            }
            // floorMod keeps the color between 0 and 7 even for negative input: -1 becomes 7 and
            // 10 becomes 2.
            color = Math.floorMod(in.getInt("color"), COLORS);
            setChanged();
            // Flag 2 sends the new update tag to clients so the text shows up without a reload.
            if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }

        /** Once per second (staggered by position) draws cable power and updates POWERED. */
        void serverTick() {
            // Each block runs only on the tick where game time modulo 20 equals its position
            // modulo 20, so a block whose asLong is -3 acts at ticks 17, 37 and so on, and
            // neighbours spread their draws.
            if (level == null || level.getGameTime() % 20 != Math.floorMod(worldPosition.asLong(), 20)) {
                return;
            }
            boolean pwr = GridPower.drawCabled(level, worldPosition, WATTS, 20) > 0;
            // The block state is written only when the power state flips, which avoids a block
            // update every second.
            if (pwr != getBlockState().getValue(POWERED)) {
                level.setBlock(worldPosition, getBlockState().setValue(POWERED, pwr), Block.UPDATE_ALL);
            }
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            // Merging texts() saves the same lines and color keys that setTexts and loadAdditional
            // read.
            tag.merge(texts());
            if (owner != null) tag.putUUID("owner", owner);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            ListTag l = tag.getList("lines", Tag.TAG_STRING);
            // Unlike setTexts, loading does not shorten lines.
            for (int i = 0; i < LINES; i++) lines[i] = i < l.size() ? l.getString(i) : "";
            color = Math.floorMod(tag.getInt("color"), COLORS);
            // An absent owner tag clears the owner, leaving the block editable by anyone.
            owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            // The client sync tag carries lines and color but not the owner.
            CompoundTag t = super.getUpdateTag(registries);
            t.merge(texts());
            return t;
        }

        @Override
        public Packet<ClientGamePacketListener> getUpdatePacket() {
            // The packet is built from getUpdateTag, so sendBlockUpdated delivers the text and
            // color.
            return ClientboundBlockEntityDataPacket.create(this);
        }
    }
}
