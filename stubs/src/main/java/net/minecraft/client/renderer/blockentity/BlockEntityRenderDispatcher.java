// Stand-in for Minecraft's BlockEntityRenderDispatcher (net.minecraft.client.renderer.blockentity): block entity renderers by type, made from the registered providers.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        BlockEntityType<?> type = blockEntity.getType();
        return (BlockEntityRenderer<E>) renderers.computeIfAbsent(type, t -> {
            BlockEntityRendererProvider<?> provider = EntityRenderersEvent.RegisterRenderers.providers().get(t);
            return provider == null ? null : provider.create(new BlockEntityRendererProvider.Context(Minecraft.getInstance()));
        });
    }
}
