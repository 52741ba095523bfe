/*
 * Serializes an OverlayService.Result by hand for the client, where handle passes the decoded
 * result to Overlays.arrived on the main thread. The writer and reader must keep the same field
 * order: optional origin, network positions, routers, then modems.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.client.Overlays;
import com.ralberen.laptopmod.diag.OverlayService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server→client: the scan result. List sizes are capped on both the writing and the reading side.
 */
public record OverlayPayload(OverlayService.Result result) implements CustomPacketPayload {

	public static final Type<OverlayPayload> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "overlay"));
	public static final StreamCodec<RegistryFriendlyByteBuf, OverlayPayload> CODEC = StreamCodec.of(
			(buf, p) -> {
				OverlayService.Result r = p.result;
				// Nullable positions are sent as a presence boolean, followed by the position only
				// when it is present. The reader mirrors this for the origin and for each modem
				// feeder.
				buf.writeBoolean(r.origin() != null);
				if (r.origin() != null) buf.writeBlockPos(r.origin());
				// Only the first 128 network positions are written, so a result with 200 positions
				// arrives with 128. Routers and modems are cut to 16 the same way.
				int n = Math.min(128, r.network().size());
				buf.writeVarInt(n);
				for (int i = 0; i < n; i++) buf.writeBlockPos(r.network().get(i));
				int rs = Math.min(16, r.routers().size());
				buf.writeVarInt(rs);
				for (int i = 0; i < rs; i++) {
					buf.writeBlockPos(r.routers().get(i).pos());
					buf.writeBoolean(r.routers().get(i).active());
				}
				int ms = Math.min(16, r.modems().size());
				buf.writeVarInt(ms);
				for (int i = 0; i < ms; i++) {
					var m = r.modems().get(i);
					buf.writeBlockPos(m.pos());
					buf.writeBoolean(m.feeder() != null);
					if (m.feeder() != null) buf.writeBlockPos(m.feeder());
					buf.writeByte(m.link());
				}
			},
			buf -> {
				BlockPos origin = buf.readBoolean() ? buf.readBlockPos() : null;
				// Clamping the incoming count keeps a large count from preallocating or filling an
				// unbounded list.
				int n = Math.min(128, buf.readVarInt());
				List<BlockPos> network = new ArrayList<>(n);
				for (int i = 0; i < n; i++) network.add(buf.readBlockPos());
				int rs = Math.min(16, buf.readVarInt());
				List<OverlayService.Router> routers = new ArrayList<>(rs);
				for (int i = 0; i < rs; i++) routers.add(new OverlayService.Router(buf.readBlockPos(), buf.readBoolean()));
				int ms = Math.min(16, buf.readVarInt());
				List<OverlayService.Modem> modems = new ArrayList<>(ms);
				for (int i = 0; i < ms; i++) {
					BlockPos pos = buf.readBlockPos();
					BlockPos feeder = buf.readBoolean() ? buf.readBlockPos() : null;
					// pos and feeder are read into locals first, so the reads happen in wire order
					// before the link byte.
					modems.add(new OverlayService.Modem(pos, feeder, buf.readByte()));
				}
				return new OverlayPayload(new OverlayService.Result(origin, network, routers, modems));
			});

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(OverlayPayload payload, IPayloadContext ctx) {
		ctx.enqueueWork(() -> Overlays.arrived(payload.result()));
	}
}
