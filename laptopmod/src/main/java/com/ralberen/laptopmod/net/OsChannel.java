package com.ralberen.laptopmod.net;

/**
 * The OS-app ↔ menu action channel: apps exchange small CompoundTag messages
 * with the menu they are opened from, over the container-id-routed
 * {@link OsPayload}.
 */
public interface OsChannel {
	/** Server side: an action from the client. */
	void handleOs(String action, net.minecraft.nbt.CompoundTag data);

	/** Client side: a pushed update. */
	void receiveOs(String action, net.minecraft.nbt.CompoundTag data);
}
