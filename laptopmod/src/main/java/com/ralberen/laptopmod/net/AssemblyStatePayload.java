/*
 * Sends the server's assembly state at a block to the client, where AssemblyMode takes it. On the
 * wire it is the action name (at most 16 characters), the position, a list of part stacks and a
 * var-int index. The handler only moves the call onto the client's main thread.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.client.assembly.AssemblyMode;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the assembly state at a block, with its parts as stacks (at most 64) and an
 * index, handed to {@link AssemblyMode}.
 */
public record AssemblyStatePayload(String action, BlockPos pos, List<ItemStack> parts, int idx)
        implements CustomPacketPayload {

    public static final Type<AssemblyStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "assembly_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AssemblyStatePayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(16), AssemblyStatePayload::action,
                    BlockPos.STREAM_CODEC, AssemblyStatePayload::pos,
                    ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(64)),
                    AssemblyStatePayload::parts,
                    ByteBufCodecs.VAR_INT, AssemblyStatePayload::idx, AssemblyStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AssemblyStatePayload p, IPayloadContext ctx) {
        // The four fields reach AssemblyMode.receive unchanged; what action and idx mean is
        // decided there.
        ctx.enqueueWork(() -> AssemblyMode.receive(p.action(), p.pos(), p.parts(), p.idx()));
    }
}
