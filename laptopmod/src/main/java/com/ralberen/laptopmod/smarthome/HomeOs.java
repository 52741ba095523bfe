package com.ralberen.laptopmod.smarthome;

import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.os.OsData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The laptop's SmartHome pages: pick a hub, watch every device it can reach, run a device's
 * switch right here, and — for those allowed to edit the hub — lay down its rules, scenes and
 * light groups.
 *
 * <p>A hub is found two ways: within 32 blocks of the laptop, or on the device net the laptop
 * was placed on.
 *
 * <p>Reads and writes go through the menu's single OS channel ({@code home_list} /
 * {@code home_msg} out, every {@code home_*} action in) — see {@link com.ralberen.laptopmod.menu.LaptopMenu}.
 */
public final class HomeOs {
    private final LaptopMenu menu;
    private final ServerPlayer player;
    private final ServerLevel level;

    private HomeOs(LaptopMenu menu, ServerPlayer player) {
        this.menu = menu;
        this.player = player;
        this.level = player.serverLevel();
    }

    /** Entry for the menu's OS dispatch table. */
    public static void handle(LaptopMenu menu, ServerPlayer player, String action, CompoundTag in) {
        new HomeOs(menu, player).run(action, in);
    }

    /** Every hub the laptop can see: in range, or the net it was placed on. */
    private Map<BlockPos, HubBlock.HubEntity> hubs() {
        Map<BlockPos, HubBlock.HubEntity> out = new LinkedHashMap<>();
        BlockPos o = menu.origin();
        List<HubBlock.HubEntity> near = DeviceNet.around(level, o, 32, HubBlock.HubEntity.class);
        // Nearest first: the map keeps insertion order and run() falls back to its first entry, so
        // the default hub is the closest one.
        near.sort(Comparator.comparingDouble(h -> h.getBlockPos().distSqr(o)));
        for (HubBlock.HubEntity h : near) {
            // Only hubs within a radius of 32 are kept; distSqr is compared with 1024, so no
            // square root is needed.
            if (h.getBlockPos().distSqr(o) <= 32.0 * 32.0) out.put(h.getBlockPos().immutable(), h);
        }
        if (menu.placedPos() != null) {
            DeviceNet.walk(level, menu.placedPos(),
                    p -> {
                        BlockEntity be = level.getBlockEntity(p);
                        // putIfAbsent keeps a hub already found in range at its nearer place, so
                        // hubs found only on the net come after all nearby ones.
                        if (be instanceof HubBlock.HubEntity h) out.putIfAbsent(p.immutable(), h);
                    }, p -> {});
        }
        return out;
    }

    private void message(Component msg, boolean ok) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("ok", ok);
        tag.putString("msg", Component.Serializer.toJson(msg, level.registryAccess()));
        menu.sendOs("home_msg", tag);
    }

    private void run(String action, CompoundTag in) {
        Map<BlockPos, HubBlock.HubEntity> hubs = hubs();
        // A missing or no longer visible hub position falls back to the nearest hub for the list;
        // an action aimed at a hub no longer visible is not applied. With no hubs at all, hub
        // stays null and only the empty hub list is sent.
        HubBlock.HubEntity hub = in.contains("hub") ? hubs.get(BlockPos.of(in.getLong("hub"))) : null;
        boolean lost = hub == null && in.contains("hub");
        if (hub == null && !hubs.isEmpty()) hub = hubs.values().iterator().next();

        // home_list never edits. Every other action needs edit rights on the chosen hub.
        if (hub != null && !lost && !action.equals("home_list")) {
            if (!hub.canEdit(player)) message(Component.translatable("os.laptopmod.home.not_owner", hub.ownerName()), false);
            else change(hub, action, in);
        }
        // The list is sent after every action, whether it was refused or not, so the app always
        // redraws from the hub's current state.
        list(hubs, hub);
    }

    private void change(HubBlock.HubEntity hub, String action, CompoundTag in) {
        switch (action) {
            case "home_cmd" -> {
                BlockPos p = BlockPos.of(in.getLong("pos"));
                // Only positions the hub already reaches can take a command; any other position is
                // ignored without a message.
                if (hub.devices().containsKey(p))
                    SmartDevices.run(level, p, in.getString("cmd"), hub.displayName(), "");
            }
            case "home_rename" -> {
                BlockPos p = BlockPos.of(in.getLong("pos"));
                if (hub.devices().containsKey(p))
                    SmartDevices.rename(level, p, HomeRules.clip(in.getString("name"), HomeRules.MAX_NAME));
            }
            case "home_arm" -> hub.setArmed(in.getBoolean("on"));
            // Rules are normalised before they are stored. An index inside the list replaces that
            // rule, and any other index appends.
            case "home_rule_save" -> save(hub, hub.rules(), in.getInt("index"),
                    HomeRules.rule(in.getCompound("rule")), HomeRules.MAX_RULES);
            case "home_rule_delete" -> {
                int i = in.getInt("index");
                if (i >= 0 && i < hub.rules().size()) hub.rules().remove(i);
            }
            case "home_rule_toggle" -> {
                int i = in.getInt("index");
                if (i >= 0 && i < hub.rules().size())
                    hub.rules().get(i).putBoolean("on", !hub.rules().get(i).getBoolean("on"));
            }
            case "home_scene_save" -> save(hub, hub.scenes(), in.getInt("index"),
                    HomeRules.scene(in.getCompound("scene")), HomeRules.MAX_SCENES);
            case "home_scene_delete" -> {
                int i = in.getInt("index");
                if (i >= 0 && i < hub.scenes().size()) hub.scenes().remove(i);
            }
            case "home_scene_run" -> {
                // refuse while the hub has no power
                if (!hub.powered()) {
                    message(Component.translatable("os.laptopmod.home.hub_off"), false);
                    // break leaves the switch, so hub.changed() still runs after the refusal.
                    break;
                }
                hub.runScene(level, in.getInt("index"), 0);
            }
            case "home_groups" -> importGroups(hub);
            default -> {}
        }
        // This runs for every action that gets here, including ones that changed nothing and
        // unknown action names.
        hub.changed();
    }

    private void save(HubBlock.HubEntity hub, List<CompoundTag> list, int index, CompoundTag item, int max) {
        // An index in range replaces. Otherwise the item is appended while the list is below max.
        // At the cap nothing is stored and the player is told the limit.
        if (index >= 0 && index < list.size()) list.set(index, item);
        else if (list.size() < max) list.add(item);
        else message(Component.translatable("os.laptopmod.home.full", max), false);
    }

    /** Copies the light groups saved on the laptop into the hub, replacing the hub's own. */
    private void importGroups(HubBlock.HubEntity hub) {
        List<CompoundTag> copied = new ArrayList<>();
        for (Tag t : OsData.get(menu.computerStack()).getList("lightGroups", Tag.TAG_COMPOUND)) {
            // At most MAX_GROUPS groups are taken; any later ones on the laptop are dropped.
            if (copied.size() >= HomeRules.MAX_GROUPS) break;
            CompoundTag g = (CompoundTag) t;
            CompoundTag c = new CompoundTag();
            c.putString("name", HomeRules.clip(g.getString("name"), HomeRules.MAX_NAME));
            // Lamp positions are copied as they are, with no cap on how many.
            c.putLongArray("lamps", g.getLongArray("lamps"));
            copied.add(c);
        }
        // The groups are built first and then swapped in, so an empty list on the laptop clears
        // the hub's groups.
        hub.groups().clear();
        hub.groups().addAll(copied);
        message(Component.translatable("os.laptopmod.home.groups_copied", copied.size()), true);
    }

    /** The visible hubs and the chosen hub's whole state. */
    private void list(Map<BlockPos, HubBlock.HubEntity> hubs, HubBlock.HubEntity hub) {
        CompoundTag out = new CompoundTag();

        ListTag all = new ListTag();
        hubs.forEach((p, h) -> {
            CompoundTag e = new CompoundTag();
            e.putLong("pos", p.asLong());
            e.putString("name", h.displayName().getString());
            all.add(e);
        });
        out.put("hubs", all);

        if (hub != null) {
            out.putLong("hub", hub.getBlockPos().asLong());
            out.putString("owner", hub.ownerName());
            out.putBoolean("canEdit", hub.canEdit(player));
            out.putBoolean("armed", hub.armed());
            out.putBoolean("powered", hub.powered());

            ListTag devices = new ListTag();
            hub.devices().forEach((p, type) -> devices.add(SmartDevices.describe(level, p, type)));
            out.put("devices", devices);

            // Copies are sent, so the outgoing lists never hold the hub's own rule, scene or log
            // tags.
            out.put("rules", HomeRules.toList(hub.rules().stream().map(CompoundTag::copy).toList()));
            out.put("scenes", HomeRules.toList(hub.scenes().stream().map(CompoundTag::copy).toList()));

            // group names and lamp counts only, not the lamp positions
            ListTag groups = new ListTag();
            for (CompoundTag g : hub.groups()) {
                CompoundTag e = new CompoundTag();
                e.putString("name", g.getString("name"));
                e.putInt("n", g.getLongArray("lamps").length);
                groups.add(e);
            }
            out.put("groups", groups);

            out.put("log", HomeRules.toList(hub.log().stream().map(CompoundTag::copy).toList()));
        }
        menu.sendOs("home_list", out);
    }
}
