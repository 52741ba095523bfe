// Stand-in for Minecraft's ShaderInstance (net.minecraft.client.renderer): a named shader.
package net.minecraft.client.renderer;

public record ShaderInstance(String name) {
    public static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
}
