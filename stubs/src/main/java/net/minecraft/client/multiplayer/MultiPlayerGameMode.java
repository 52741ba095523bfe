// Stand-in for Minecraft's MultiPlayerGameMode (net.minecraft.client.multiplayer): client actions forwarded to the server player's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private Player server() {
        LocalPlayer p = minecraft.player;
        return p == null ? null : p.serverPlayer();
    }

    /**
     * Right-click in the air, in vanilla order: the client's RightClickItem event and Item.use first (screens such
     * as the guide open here), then the server's use. The hand keeps the server's result: the client shares the
     * server player's inventory, so the client's returned stack is not written back.
     */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (player.isSpectator()) return InteractionResult.PASS;
        InteractionResult result;
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) result = event.getCancellationResult();
        else result = player.getItemInHand(hand).use(minecraft.level, player, hand).getResult();
        ServerPlayer sp = (ServerPlayer) server();
        if (sp != null) sp.gameMode.useItem(sp, sp.level(), sp.getItemInHand(hand), hand);
        return result;
    }

    /** A slot click: runs on the server menu with that id, then syncs it to the client menu. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        Player sp = server();
        if (sp == null) return;
        AbstractContainerMenu menu = sp.containerMenu;
        if (menu.containerId != containerId) return;
        menu.clicked(slotId, button, type, sp);
        menu.broadcastChanges();
    }

    /** A menu button press: the server menu's clickMenuButton, then sync. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        Player sp = server();
        if (sp == null) return;
        AbstractContainerMenu menu = sp.containerMenu;
        if (menu.containerId != containerId) return;
        if (menu.clickMenuButton(sp, buttonId)) menu.broadcastChanges();
    }
}
