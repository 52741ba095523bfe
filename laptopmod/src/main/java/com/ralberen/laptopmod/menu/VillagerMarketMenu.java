/*
 * Serves a slotless menu for a villager market block whose only traffic is OsPayload actions. On
 * the server, handleOs looks up the market block entity and gathers the villagers in its reach
 * into a map keyed by UUID on every call. It answers "villager_list" with a list message, and
 * "villager_trade" with a trade result followed by a fresh list, both sent back through send. On
 * the client, receiveOs hands each pushed message to whatever listener the screen registered with
 * setListener.
 */
package com.ralberen.laptopmod.menu;

import com.ralberen.laptopmod.block.VillagerMarketBlock;
import com.ralberen.laptopmod.net.OsChannel;
import com.ralberen.laptopmod.net.OsPayload;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModMenus;
import com.ralberen.laptopmod.trade.VillagerTrading;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The villager market CLI. Holds no slots; the client drives it through the
 * OS action channel: the server collects the villagers in reach of the market,
 * performs trades and pushes the resulting list, including the player's
 * current emerald count, back to the client.
 */
public class VillagerMarketMenu extends AbstractContainerMenu implements OsChannel {
	private final BlockPos pos;
	private final Player player;

	/**
	 * Client-side sink for pushed messages; while it is null, receiveOs discards them.
	 */
	@Nullable
	private java.util.function.BiConsumer<String, net.minecraft.nbt.CompoundTag> listener;

	// Client constructor: reads the market position from the open-menu buffer
	public VillagerMarketMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
		// The position is the only value read here, so the code opening the menu must write it
		// into the buffer.
		this(id, inv, buf.readBlockPos());
	}

	// Server constructor
	public VillagerMarketMenu(int id, Inventory inv, BlockPos pos) {
		super(ModMenus.VILLAGER_MARKET.get(), id);
		this.pos = pos;
		this.player = inv.player;
	}

	public BlockPos pos() { return pos; }

	public void setListener(@Nullable java.util.function.BiConsumer<String, net.minecraft.nbt.CompoundTag> listener) {
		this.listener = listener;
	}

	@Nullable
	private VillagerMarketBlock.Entity market() {
		// Returns null when the block entity at pos is missing or is not a market, and handleOs
		// then does nothing.
		return player.level().getBlockEntity(pos) instanceof VillagerMarketBlock.Entity m ? m : null;
	}

	private void send(String action, net.minecraft.nbt.CompoundTag data) {
		// Only the server instance sends; on the client the player is not a ServerPlayer, so the
		// call does nothing.
		if (player instanceof ServerPlayer sp) {
			PacketDistributor.sendToPlayer(sp,
					new OsPayload(containerId, action, data));
		}
	}

	// ---- server: actions ----

	@Override
	public void handleOs(String action, net.minecraft.nbt.CompoundTag data) {
		// Actions are ignored once stillValid fails, that is, when the block is gone or the player
		// has moved out of range.
		if (!(player instanceof ServerPlayer sp) || !stillValid(sp)) return;
		VillagerMarketBlock.Entity m = market();
		if (m == null) return;
		// Villagers are gathered again for each action, so a trade id only resolves if that
		// villager is still in reach at this moment.
		var villagers = VillagerTrading.collect(sp.serverLevel(), java.util.List.of(m));

		switch (action) {
			case "villager_list" -> list(sp, m, villagers);
			case "villager_trade" -> {
				// A missing "id", or a villager no longer in the map, yields a failed Result with
				// the "gone" message instead of a trade. An absent index or times reads as 0.
				var v = data.hasUUID("id") ? villagers.get(data.getUUID("id")) : null;
				var r = v == null
						? new VillagerTrading.Result(false,
								net.minecraft.network.chat.Component.translatable("os.laptopmod.villagers.gone"))
						: VillagerTrading.trade(sp, v, data.getInt("index"), data.getInt("times"));
				var out = new net.minecraft.nbt.CompoundTag();
				out.putBoolean("ok", r.ok());
				// The message is sent as component JSON so the client can rebuild the translated
				// text.
				out.putString("msg", net.minecraft.network.chat.Component.Serializer.toJson(r.message(), sp.registryAccess()));
				send("villager_trade", out);
				list(sp, m, villagers); // refresh after the trade
			}
			// Unknown actions get no reply at all.
			default -> {}
		}
	}

	private void list(ServerPlayer sp, VillagerMarketBlock.Entity m,
			java.util.Map<UUID, net.minecraft.world.entity.npc.AbstractVillager> villagers) {
		net.minecraft.nbt.CompoundTag out = new net.minecraft.nbt.CompoundTag();
		out.put("villagers", VillagerTrading.list(sp, villagers, java.util.Map.of()));
		out.putString("status", m.status().getSerializedName());
		out.putInt("watts", VillagerMarketBlock.watts());
		out.putInt("range", com.ralberen.laptopmod.Config.VILLAGER_MARKET_RANGE.get());
		int emeralds = 0;
		// Emeralds are summed over the main inventory and the offhand only; for example, stacks of
		// 64 and 16 report 80.
		for (var s : sp.getInventory().items) if (s.is(net.minecraft.world.item.Items.EMERALD)) emeralds += s.getCount();
		for (var s : sp.getInventory().offhand) if (s.is(net.minecraft.world.item.Items.EMERALD)) emeralds += s.getCount();
		out.putInt("emeralds", emeralds);
		send("villager_list", out);
	}

	// ---- menu plumbing ----

	@Override
	public void receiveOs(String action, net.minecraft.nbt.CompoundTag data) {
		if (listener != null) listener.accept(action, data);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// The menu has no slots, so shift-clicking never moves anything.
		return ItemStack.EMPTY;
	}

	@Override
	public boolean stillValid(Player player) {
		// The menu stays valid while the market block stands and the player is within 8 blocks of
		// its centre, since 8 squared is 64.
		return player.level().getBlockState(pos).is(ModBlocks.VILLAGER_MARKET.get())
				&& player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
	}
}
