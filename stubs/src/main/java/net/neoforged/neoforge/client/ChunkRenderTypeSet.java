// Stand-in for NeoForge's ChunkRenderTypeSet: a set of chunk render layers.
package net.neoforged.neoforge.client;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet {
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) {
        this.types = types;
    }

    /**
     * Any render type is accepted here, whereas NeoForge's of rejects types that are not chunk
     * layers.
     */
    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(new LinkedHashSet<>(java.util.List.of(types)));
    }

    public static ChunkRenderTypeSet union(Collection<ChunkRenderTypeSet> sets) {
        Set<RenderType> all = new LinkedHashSet<>();
        for (ChunkRenderTypeSet s : sets) all.addAll(s.types);
        return new ChunkRenderTypeSet(all);
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }
}
