// Stand-in for Minecraft's AbstractFurnaceBlock (net.minecraft.world.level.block): furnaces, lit while burning.
package net.minecraft.world.level.block;

/** Only type-checked by the mod (the stand-in world has no furnace). */
public abstract class AbstractFurnaceBlock extends BaseEntityBlock {
    protected AbstractFurnaceBlock(Properties properties) {
        super(properties);
    }
}
