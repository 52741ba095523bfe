// Stand-in for Minecraft's CollisionContext (net.minecraft.world.phys.shapes): who a shape is asked for.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = () -> null;

    static CollisionContext empty() { return EMPTY; }
    static CollisionContext of(Entity entity) { return () -> entity; }

    /** The entity asking, or null for the empty context. */
    Entity entity();
}
