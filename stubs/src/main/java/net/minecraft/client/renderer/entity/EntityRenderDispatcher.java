// Stand-in for Minecraft's EntityRenderDispatcher (net.minecraft.client.renderer.entity): entity renderers (players get a PlayerRenderer).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    private final PlayerRenderer playerRenderer = new PlayerRenderer();
    private final EntityRenderer<Entity> plain = new EntityRenderer<>();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        // Non-players share one plain renderer and players one PlayerRenderer; Minecraft picks by
        // entity type and skin model.
        return entity instanceof Player ? (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderer : plain;
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }
}
