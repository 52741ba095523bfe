// Stand-in for Minecraft's BlockEntityRendererProvider (net.minecraft.client.renderer.blockentity): makes a renderer from the client's render context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    class Context {
        /**
         * Read from Minecraft.getInstance() per call; Minecraft's Context keeps its constructor
         * arguments.
         */
        public ItemRenderer getItemRenderer() {
            return Minecraft.getInstance().getItemRenderer();
        }

        public Font getFont() {
            return Minecraft.getInstance().font;
        }
    }
}
