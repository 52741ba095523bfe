// Stand-in for Minecraft's ArmorItem (net.minecraft.world.item): only type-checked by the mod.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem(Item.Properties properties) {
        super(properties);
    }
}
