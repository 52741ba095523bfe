// Stand-in for Minecraft's CollectionTag (net.minecraft.nbt): base of list and array tags.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    /** The type id of the elements (TAG_END for an empty list). */
    public abstract byte getElementType();
}
