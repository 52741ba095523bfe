/*
 * Links an open oscilloscope view to its probe block. On the server, each broadcastChanges call
 * may send a ScopePayload holding the entity's ordered samples. On the client, received() stores
 * that payload for the screen to read through traces(). One DataSlot carries the hold flag; the
 * HOLD button toggles it, and that stops sending.
 */
package com.ralberen.laptopmod.electronics;

import com.ralberen.laptopmod.net.ScopePayload;
import com.ralberen.laptopmod.registry.ModElectronics;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server state of an oscilloscope: binds the viewer to its probe block and
 * mirrors the freeze flag through one synced slot. While running, the server
 * streams the block's ordered ring every other tick.
 */
public class OscilloscopeMenu extends AbstractContainerMenu {
    /**
     * Button id the screen sends to toggle hold; any other id is rejected.
     */
    public static final int HOLD = 0;

    private final BlockPos pos;
    private final Player player;
    @Nullable private final OscilloscopeBlock.Entity be;
    /**
     * 0 means running and 1 means held; the registered slot keeps the client copy in sync.
     */
    private final DataSlot hold = DataSlot.standalone();
    private int ticks;
    /**
     * Starts as zeros of the full trace size, so the screen has something to draw before the first
     * packet.
     */
    private byte[] traces = new byte[OscilloscopeBlock.Entity.CHANNELS
            * OscilloscopeBlock.Entity.SAMPLES];

    public OscilloscopeMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Client constructor: the position comes from the buffer written when the menu opened, and
        // the entity is null, so this side never streams.
        this(id, inv, buf.readBlockPos(), null);
    }

    public OscilloscopeMenu(int id, Inventory inv, BlockPos pos,
                            @Nullable OscilloscopeBlock.Entity be) {
        super(ModElectronics.OSCILLOSCOPE_MENU.get(), id);
        this.pos = pos;
        this.player = inv.player;
        this.be = be;
        addDataSlot(hold);
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Short-circuiting means ticks advances only while streaming. Every second qualifying call
        // sends a packet, and the count pauses during hold.
        if (be != null && hold.get() == 0 && ++ticks % 2 == 0
                && player instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp,
                    new ScopePayload(containerId, be.ordered()));
        }
    }

    /** Client receive end of the stream. */
    public void received(byte[] data) {
        // A payload of the wrong length is dropped and the previous traces stay; a matching one
        // replaces the array reference.
        if (data.length == traces.length) {
            traces = data;
        }
    }

    public byte[] traces() {
        return traces;
    }

    public boolean held() {
        return hold.get() != 0;
    }

    @Override
    public boolean clickMenuButton(Player p, int id) {
        if (id != HOLD) {
            return false;
        }
        // Each press flips the flag between 0 and 1.
        hold.set(hold.get() == 0 ? 1 : 0);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        // The menu has no slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player p) {
        // 64.0 is 8 blocks squared; the view closes when the block is no longer an oscilloscope or
        // the player is farther away.
        return p.level().getBlockState(pos).getBlock() instanceof OscilloscopeBlock
                && p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5,
                pos.getZ() + 0.5) <= 64.0;
    }
}
