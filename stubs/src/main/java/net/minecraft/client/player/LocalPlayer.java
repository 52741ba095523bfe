// Stand-in for Minecraft's LocalPlayer (net.minecraft.client.player): the client twin of the server player (same profile, same Inventory).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();
    private final Minecraft minecraft;
    private final Player serverPlayer;

    /** Host side: the client player for the given server player, in the client level. */
    public LocalPlayer(Minecraft minecraft, ClientLevel level, Player serverPlayer) {
        super(level, serverPlayer.getGameProfile(), serverPlayer.getInventory());
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
        syncFromServer();
    }

    /** Host side: the server player this client player mirrors. */
    public Player serverPlayer() {
        return serverPlayer;
    }

    /** The same entity id as the server player, as the login packet gives the client. */
    @Override
    public int getId() {
        return serverPlayer == null ? super.getId() : serverPlayer.getId();
    }

    /** Host side: copies the server player's position and rotation (the integrated server is authoritative). */
    public void syncFromServer() {
        moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(),
                serverPlayer.getXRot());
        getInventory().selected = serverPlayer.getInventory().selected;
    }

    /** Closes the open menu on the server, then the screen and menu here. */
    @Override
    public void closeContainer() {
        if (serverPlayer.containerMenu != serverPlayer.inventoryMenu) serverPlayer.doCloseContainer();
        clientSideCloseContainer();
    }

    /** The client half of closing: drops the screen and returns to the inventory menu. */
    public void clientSideCloseContainer() {
        super.closeContainer();
        if (minecraft.screen != null) minecraft.setScreen(null);
    }

}
