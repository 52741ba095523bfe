// Stand-in for Jade's IServerDataProvider (snownee.jade.api): writes the server-side data a tooltip needs into a tag.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

public interface IServerDataProvider<T> extends IJadeProvider {
    void appendServerData(CompoundTag data, T accessor);
}
