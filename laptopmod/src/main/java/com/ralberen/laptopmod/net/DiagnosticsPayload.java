/*
 * Sends a titled list of diagnostic lines to the client and opens DiagnosticsScreen with them. The
 * codec is written by hand: the title, a var-int count, then for each line a status byte followed
 * by its text. Components use the trusted codec on both ends. Encoder and decoder both cap the
 * count at 48.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.client.DiagnosticsScreen;
import com.ralberen.laptopmod.diag.Diagnostics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A titled diagnostics list for the client. At most 48 lines travel; each status goes as its
 * ordinal, and an ordinal outside the local enum wraps around onto it.
 */
public record DiagnosticsPayload(Component title, List<Diagnostics.Line> lines)
        implements CustomPacketPayload {

    public static final Type<DiagnosticsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "diagnostics"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DiagnosticsPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, p.title);
                        // Lines past 48 are dropped without notice; a list of 60 lines arrives as
                        // its first 48.
                        int n = Math.min(48, p.lines.size());
                        buf.writeVarInt(n);
                        for (int i = 0; i < n; i++) {
                            Diagnostics.Line l = p.lines.get(i);
                            // The status goes as its enum ordinal in a single byte, so the two
                            // sides must declare the Status constants in the same order.
                            buf.writeByte(l.status().ordinal());
                            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, l.text());
                        }
                    },
                    buf -> {
                        Component title = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
                        // Capping again on read keeps the list's allocation bounded whatever count
                        // the buffer holds.
                        int n = Math.min(48, buf.readVarInt());
                        List<Diagnostics.Line> lines = new ArrayList<>(n);
                        Diagnostics.Status[] all = Diagnostics.Status.values();
                        for (int i = 0; i < n; i++) {
                            int s = buf.readByte();
                            // readByte is signed, and floorMod folds any value onto a valid index;
                            // if Status had three values, a byte of 4 would give index 1 and a
                            // byte of -1 would give index 2.
                            Diagnostics.Status status = all[Math.floorMod(s, all.length)];
                            Component text = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
                            lines.add(new Diagnostics.Line(status, text));
                        }
                        return new DiagnosticsPayload(title, lines);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DiagnosticsPayload p, IPayloadContext ctx) {
        // Opening the screen is queued onto the client's main thread.
        ctx.enqueueWork(() -> DiagnosticsScreen.open(p.title(), p.lines()));
    }
}
