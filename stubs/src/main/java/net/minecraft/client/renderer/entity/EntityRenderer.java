// Stand-in for Minecraft's EntityRenderer (net.minecraft.client.renderer.entity): draws an entity (nothing headless).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public class EntityRenderer<T extends Entity> {
}
