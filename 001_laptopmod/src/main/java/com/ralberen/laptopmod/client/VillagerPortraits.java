/*
 * Builds and reuses client-side living entities that represent villager snapshots, and draws them
 * with the vanilla inventory entity renderer. draw asks of for an entity keyed by id, profession,
 * type and level, so a change in any of these gives a fresh entity while later frames reuse the
 * cached one. Entities are created in the current client level, and with no level loaded nothing
 * is drawn.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.trade.VillagerView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;

/**
 * One cached display entity per villager snapshot (id, profession, type, level),
 * drawn with the stock inventory entity renderer.
 */
public final class VillagerPortraits {
    /**
     * Record equality covers all four fields, so a villager that levels up gets a new entry and
     * its old one stays until the next clear.
     */
    private record Key(UUID id, String profession, String type, int level) {}

    /**
     * Static, so it is shared by every draw call across screens for the life of the client.
     */
    private static final Map<Key, LivingEntity> CACHE = new HashMap<>();

    private VillagerPortraits() {}

    private static LivingEntity of(VillagerView v) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        // Keep the cache from growing without bound.
        if (CACHE.size() > 256) CACHE.clear();
        Key key = new Key(v.id(), v.profession(), v.type(), v.level());
        // If the lambda returns null, computeIfAbsent stores nothing, so the next frame tries to
        // create the entity again.
        return CACHE.computeIfAbsent(key, k -> {
            if (v.wanderingTrader()) return EntityType.WANDERING_TRADER.create(level);
            Villager villager = EntityType.VILLAGER.create(level);
            if (villager == null) return null;
            // A type name not found in the registry falls back to PLAINS.
            VillagerType type = BuiltInRegistries.VILLAGER_TYPE
                    .getOptional(ResourceLocation.withDefaultNamespace(v.type()))
                    .orElse(VillagerType.PLAINS);
            VillagerProfession prof = BuiltInRegistries.VILLAGER_PROFESSION
                    .getOptional(ResourceLocation.withDefaultNamespace(v.profession()))
                    .orElse(VillagerProfession.NONE);
            // Level is clamped to at least 1, so a snapshot level of 0 renders as level 1.
            villager.setVillagerData(new VillagerData(type, prof, Math.max(1, v.level())));
            return villager;
        });
    }

    /** Renders the cached figure into a box, head turning toward the cursor. */
    public static void draw(GuiGraphics g, VillagerView v, int x1, int y1, int x2, int y2, int scale,
                            float mouseX, float mouseY) {
        LivingEntity e = of(v);
        if (e == null) return;
        InventoryScreen.renderEntityInInventoryFollowsMouse(g, x1, y1, x2, y2, scale, 0.0625F, mouseX, mouseY, e);
    }
}
