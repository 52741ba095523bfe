// Stand-in for NeoForge's ClientHooks: the host's client start-up steps (registration events in NeoForge's order, world join).
package net.neoforged.neoforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientHooks {
    private ClientHooks() {
    }

    /**
     * Host side: makes the client (if not made yet) and posts the client registration events on the mod bus:
     * menu screens, renderers, key mappings, GUI layers, client extensions, models, colour handlers.
     */
    public static Minecraft postClientRegistrationEvents(IEventBus modBus) {
        Minecraft mc = Minecraft.getInstance() != null ? Minecraft.getInstance() : new Minecraft();
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterGuiLayersEvent());
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new ModelEvent.RegisterAdditional(mc.getModelManager()));
        modBus.post(new ModelEvent.ModifyBakingResult(mc.getModelManager().bake()));
        modBus.post(new RegisterColorHandlersEvent.Block(mc.getBlockColors()));
        return mc;
    }

    /** Host side: the client (made by postClientRegistrationEvents) joins the server level as the twin of the server player; posts LoggingIn. */
    public static LocalPlayer joinWorld(Level serverLevel, Player serverPlayer) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(serverLevel);
        LocalPlayer player = new LocalPlayer(mc, level, serverPlayer);
        mc.joinWorld(level, player);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        return player;
    }
}
