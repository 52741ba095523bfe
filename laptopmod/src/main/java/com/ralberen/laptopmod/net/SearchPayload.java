/*
 * Sends a menu's containerId and search text from client to server. The codec writes the id as a
 * VarInt and the text as UTF-8 limited to 64 characters, and reads them back the same way. On the
 * server, handle applies the query to the player's open laptop or server pool menu if its
 * containerId matches, and ignores it otherwise, such as when that menu has since closed.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.menu.ServerPoolMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: the search box in the laptop or server pool menu changed.
 *  The query is capped at 64 characters. */
public record SearchPayload(int containerId, String query) implements CustomPacketPayload {

    public static final Type<SearchPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "search"));

    /**
     * The field order here fixes the wire order: id first, then query.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SearchPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SearchPayload::containerId,
            ByteBufCodecs.stringUtf8(64), SearchPayload::query,
            SearchPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SearchPayload payload, IPayloadContext ctx) {
        // Queued onto the main thread before reading or changing the player's open menu.
        ctx.enqueueWork(() -> {
            AbstractContainerMenu menu = ctx.player().containerMenu;
            // Only the open menu with the matching containerId takes the query.
            if (menu instanceof LaptopMenu lm && lm.containerId == payload.containerId()) {
                lm.setQuery(payload.query());
            } else if (menu instanceof ServerPoolMenu sm && sm.containerId == payload.containerId()) {
                sm.setQuery(payload.query());
            }
        });
    }
}
