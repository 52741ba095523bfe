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
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/** Renders villagers and wandering traders from synced snapshot data. */
@EventBusSubscriber(modid = "laptopmod", value = Dist.CLIENT)
public final class VillagerPortraits {
    /** Portrait variables — change any one and the model is rebuilt, not reused. */
    private record Key(UUID id, String profession, String type, int level) {}
    private static final Map<Key, LivingEntity> CACHE = new HashMap<>();
    private static Level cacheLevel;

    private VillagerPortraits() {}

    /** A portrait dies with its world — clearing here is the simple guarantee against
     *  an entity outliving its level. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        CACHE.clear();
        cacheLevel = null;
    }

    /** A client-side entity used only for display. Built from the synced view if needed. */
    private static LivingEntity of(VillagerView v) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        // The cache is bounded by dropping all entries at once once it holds more than 256, rather
        // than evicting single entries.
        if (CACHE.size() > 256) CACHE.clear();
        // Entities are created for one ClientLevel; a new level makes every cached portrait stale.
        if (level != cacheLevel) {
            CACHE.clear();
            cacheLevel = level;
        }
        // Profession, type and level are part of the key, so a changed villager gets a new entity
        // instead of a stale one.
        Key key = new Key(v.id(), v.profession(), v.type(), v.level());
        return CACHE.computeIfAbsent(key, k -> {
            if (v.wanderingTrader()) {
                // Wandering traders take no villager data, so a trader's portrait ignores
                // profession, type and level.
                return EntityType.WANDERING_TRADER.create(level);
            }
            Villager villager = EntityType.VILLAGER.create(level);
            // computeIfAbsent stores nothing for a null result, so a failed create is retried on
            // the next call.
            if (villager == null) return null;
            // Ids are read in the default namespace; unknown types fall back to plains and unknown
            // professions to none.
            var type = BuiltInRegistries.VILLAGER_TYPE
                    .getOptional(ResourceLocation.withDefaultNamespace(v.type()))
                    .orElse(VillagerType.PLAINS);
            var prof = BuiltInRegistries.VILLAGER_PROFESSION
                    .getOptional(ResourceLocation.withDefaultNamespace(v.profession()))
                    .orElse(VillagerProfession.NONE);
            // Villager level is clamped to at least 1.
            villager.setVillagerData(new VillagerData(type, prof, Math.max(1, v.level())));
            return villager;
        });
    }

    /** Draws the entity portrait in a box. Follows the mouse like the vanilla inventory. */
    public static void draw(GuiGraphics g, VillagerView v, int x1, int y1, int x2, int y2, int scale, float mouseX, float mouseY) {
        LivingEntity e = of(v);
        if (e == null) return;
        InventoryScreen.renderEntityInInventoryFollowsMouse(g, x1, y1, x2, y2, scale, 0.0625F, mouseX, mouseY, e);
    }
}
