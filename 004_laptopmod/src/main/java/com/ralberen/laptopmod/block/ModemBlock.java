/*
 * Lets a player reach laptops near a modem without walking to them. Each use on the server lists
 * every laptop in loaded chunks within a sphere of radius RANGE, nearest first, and reads the
 * modem entity's saved index. A plain use advances that index and reports the chosen laptop's
 * place in the list, name, position and on/off state. A sneak-use opens the menu of the laptop at
 * the current index. The index points into a list rebuilt on every use, so it names a place in the
 * distance order, not a fixed computer.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Modem: using it cycles through the computers within RANGE, nearest
 * first; sneak-using it opens the selected computer's menu.
 */
public class ModemBlock extends DeviceBlock implements EntityBlock, CableDevice {
    public static final MapCodec<ModemBlock> CODEC =
            simpleCodec(p -> new ModemBlock(p, 2.0, 0, 3, 14, 6.9, 12));

    public static final int RANGE = 16;

    public ModemBlock(BlockBehaviour.Properties properties, double x1, double y1, double z1,
            double x2, double y2, double z2) {
        super(properties, x1, y1, z1, x2, y2, z2);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ModemBlockEntity(pos, state);
    }

    public static List<LaptopBlockEntity> computersInRange(Level level, BlockPos pos) {
        List<LaptopBlockEntity> out = new ArrayList<>();
        int r = RANGE;
        // An arithmetic shift by 4 floors to chunk coordinates, negatives included: x = -5 with r
        // = 16 gives (-21) >> 4 = -2, the chunk covering -32..-17.
        int cx0 = (pos.getX() - r) >> 4, cx1 = (pos.getX() + r) >> 4;
        int cz0 = (pos.getZ() - r) >> 4, cz1 = (pos.getZ() + r) >> 4;
        for (int cx = cx0; cx <= cx1; cx++)
            for (int cz = cz0; cz <= cz1; cz++) {
                // Skipping absent chunks means the search never loads terrain, so laptops in
                // unloaded chunks are not listed.
                if (!level.hasChunk(cx, cz))
                    continue;
                // The chunk loop covers a square column, but the squared-distance test against 256
                // keeps only blocks inside a sphere of radius 16, height included.
                for (BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values())
                    if (be instanceof LaptopBlockEntity c
                            && c.getBlockPos().distSqr(pos) <= r * r)
                        out.add(c);
            }
        // Nearest first; equal distances keep the chunk iteration order because the sort is
        // stable.
        out.sort(Comparator.comparingDouble(c -> c.getBlockPos().distSqr(pos)));
        return out;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // The client only acknowledges the click; listing, selection and messages happen on the
        // server.
        if (level.isClientSide)
            return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof ModemBlockEntity modem))
            return InteractionResult.PASS;
        List<LaptopBlockEntity> computers = computersInRange(level, pos);
        if (computers.isEmpty()) {
            player.displayClientMessage(Component.translatable(
                    "message.laptopmod.modem_none", RANGE), true);
            return InteractionResult.CONSUME;
        }
        // floorMod brings a saved index back into range when the list has shrunk: selected 5 with
        // 3 laptops gives 2.
        int index = Math.floorMod(modem.selected, computers.size());
        if (player.isShiftKeyDown()) {
            LaptopBlockEntity target = computers.get(index);
            // getComputer puts a default computer into an empty laptop, so the menu opens whenever
            // that stack's item is a ComputerItem.
            if (player instanceof ServerPlayer sp
                    && target.getComputer().getItem() instanceof ComputerItem item)
                LaptopMenu.open(sp, target.getBlockPos(), item, true);
        } else {
            // The index advances before it is shown, so from a fresh modem (selected 0) the first
            // plain use picks the second-nearest laptop; with one laptop it stays 0.
            index = (index + 1) % computers.size();
            modem.selected = index;
            // Marks the entity dirty so the new index is saved.
            modem.setChanged();
            LaptopBlockEntity c = computers.get(index);
            BlockPos p = c.getBlockPos();
            player.displayClientMessage(Component.translatable(
                    "message.laptopmod.modem_selected",
                    index + 1, computers.size(), c.getComputer().getHoverName(),
                    p.getX(), p.getY(), p.getZ(),
                    Component.translatable(c.isRunning()
                            ? "message.laptopmod.on" : "message.laptopmod.off")), true);
        }
        return InteractionResult.CONSUME;
    }

    public static class ModemBlockEntity extends BlockEntity {
        /**
         * The saved place in the nearest-first list; it defaults to 0 when the tag has no value.
         */
        int selected;

        public ModemBlockEntity(BlockPos pos, BlockState state) {
            super(ModBlockEntities.MODEM.get(), pos, state);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putInt("selected", selected);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            selected = tag.getInt("selected");
        }
    }
}
