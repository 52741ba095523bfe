// Stand-in for Minecraft's SavedData (net.minecraft.world.level.saveddata): world-wide data saved through a
// CompoundTag by the level's DimensionDataStorage.
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }

    /** The saved form: the data under "data" and the data version. */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag out = new CompoundTag();
        out.put("data", save(new CompoundTag(), registries));
        out.putInt("DataVersion", 3955);
        return out;
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
                                               @Nullable DataFixTypes type) {}
}
