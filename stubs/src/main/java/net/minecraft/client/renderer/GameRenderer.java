// Stand-in for Minecraft's GameRenderer (net.minecraft.client.renderer): the main camera; shaders are names only.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Camera mainCamera;

    public GameRenderer(Minecraft minecraft) {
        this.mainCamera = new Camera(minecraft);
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** Shader handle for position-colour drawing (nothing is drawn headless). */
    public static ShaderInstance getPositionColorShader() {
        return ShaderInstance.POSITION_COLOR;
    }
}
