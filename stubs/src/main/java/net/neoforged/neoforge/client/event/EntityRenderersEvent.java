// Stand-in for NeoForge's EntityRenderersEvent: registration of block entity renderers (made and kept by the dispatcher).
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

        /** Keeps the provider; the dispatcher makes the renderer from it when first asked. */
        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                BlockEntityRendererProvider<T> provider) {
            PROVIDERS.put(type, provider);
        }

        /** Host side: the providers registered so far. */
        public static Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers() {
            return PROVIDERS;
        }
    }
}
