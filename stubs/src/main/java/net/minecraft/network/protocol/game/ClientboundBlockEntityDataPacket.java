// Stand-in for Minecraft's ClientboundBlockEntityDataPacket (net.minecraft.network.protocol.game): a block entity's update tag (never delivered: the client shares the server's block entities).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private ClientboundBlockEntityDataPacket() {
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        return new ClientboundBlockEntityDataPacket();
    }
}
