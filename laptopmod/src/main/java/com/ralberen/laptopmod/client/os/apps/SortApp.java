/*
 * Client screen for editing sort rules, each a filter string paired with a target position picked
 * from places the server supplies, plus an auto-sort switch. Opening it requests "sort_get". The
 * reply always refreshes the places and canAuto, replaces the rules and auto only when there are
 * no unsaved edits, and then rebuilds one edit box per rule. Filters and targets are parallel
 * lists indexed by row, so every add and delete changes both. Any edit sets dirty, which enables
 * Save and disables Run, and only a successful "sort_save" answer clears it.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Edits the sort rules (a filter and a target place each) and the auto-sort switch.
 */
public class SortApp extends OsApp {
    /**
     * Vertical pitch of a rule row, shared by init and render: row i sits at y + 12 + i * 13, so
     * row 2 is at y + 38.
     */
    private static final int ROW = 13;

    private final List<String> filters = new ArrayList<>();
    private final List<Long> targets = new ArrayList<>();
    /**
     * Place tags from the server, each with at least "pos" and "name"; a rule's target is matched
     * to a place by comparing the "pos" long.
     */
    private final List<CompoundTag> places = new ArrayList<>();
    private boolean auto;
    /**
     * Taken from every "sort_get" reply and used only to enable the auto button.
     */
    private boolean canAuto;
    /**
     * Stays false until the first reply, so the no-places warning does not show while the request
     * is pending.
     */
    private boolean loaded;
    /** Unsaved local edits; kept when the server sends the rules again. */
    private boolean dirty;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.sort");
    }

    @Override
    public void opened() {
        request("sort_get");
    }

    @Override
    public void init() {
        for (int i = 0; i < filters.size(); i++) {
            // The loop variable is copied so each responder keeps its own row index.
            int index = i;
            EditBox box = widget(new EditBox(font, x, y + 12 + i * ROW, 96, 11,
                    Component.translatable("os.laptopmod.sort.filter")));
            box.setMaxLength(48);
            box.setHint(Component.translatable("os.laptopmod.sort.filter_hint"));
            box.setValue(filters.get(i));
            box.setResponder(t -> {
                // The size check ignores a box left over from before a delete, and the equality
                // check keeps an unchanged value from marking the rules as edited.
                if (index < filters.size() && !filters.get(index).equals(t)) {
                    filters.set(index, t);
                    dirty = true;
                }
            });
        }
    }

    private void rebuild() {
        // Widgets are recreated because the number of rows follows the rule list.
        shell.closeAppWidgets();
        init();
    }

    @Override
    public void onData(String action, CompoundTag data) {
        switch (action) {
            case "sort_get" -> {
                loaded = true;
                places.clear();
                for (Tag t : data.getList("targets", Tag.TAG_COMPOUND)) {
                    places.add((CompoundTag) t);
                }
                // Local edits win over the server copy, so a refresh while editing only updates
                // places and canAuto.
                if (!dirty) {
                    filters.clear();
                    targets.clear();
                    for (Tag t : data.getList("rules", Tag.TAG_COMPOUND)) {
                        filters.add(((CompoundTag) t).getString("filter"));
                        targets.add(((CompoundTag) t).getLong("target"));
                    }
                    auto = data.getBoolean("auto");
                }
                canAuto = data.getBoolean("canAuto");
                rebuild();
            }
            case "sort_save" -> {
                // dirty is cleared only when the answer reports success, so a failed save leaves
                // Save enabled.
                if (toastAnswer(data)) {
                    dirty = false;
                }
            }
            case "sort_run" -> toastAnswer(data);
            default -> { }
        }
    }

    private Component targetName(long pos) {
        for (CompoundTag p : places) {
            if (p.getLong("pos") == pos) return Component.literal(p.getString("name"));
        }
        return Component.translatable("os.laptopmod.sort.no_target");
    }

    /**
     * Returns -1 when no place has this position; clicked then steps from -1, which lands on the
     * first place for a left click.
     */
    private int placeIndex(long pos) {
        for (int i = 0; i < places.size(); i++) {
            if (places.get(i).getLong("pos") == pos) return i;
        }
        return -1;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        text(g, Component.translatable("os.laptopmod.sort.filter"), x, y, 0xFF9AA0AA);
        text(g, Component.translatable("os.laptopmod.sort.target"), x + 100, y, 0xFF9AA0AA);

        for (int i = 0; i < filters.size(); i++) {
            int ry = y + 12 + i * ROW;
            // Target buttons are disabled when there is no place to cycle through.
            button(g, "target:" + i, x + 100, ry, w - 116, 11, targetName(targets.get(i)), mx, my, !places.isEmpty());
            button(g, "del:" + i, x + w - 13, ry, 12, 11, Component.literal("x"), mx, my);
        }
        if (loaded && places.isEmpty()) {
            wrap(g, Component.translatable("os.laptopmod.sort.no_places"), x, y + 14 + filters.size() * ROW, w, WARN, 2);
        }

        int by = y + h - 13;
        small(g, Component.translatable("os.laptopmod.sort.help"), x, by - 9, 0xFF9AA0AA, 0.6f);
        // Add is capped at five rules and needs at least one place, because a new rule takes the
        // first place as its target.
        button(g, "add", x, by, 46, 12, Component.translatable("os.laptopmod.sort.add"), mx, my, filters.size() < 5 && !places.isEmpty());
        button(g, "auto", x + 48, by, 74, 12, Component.translatable(auto ? "os.laptopmod.sort.auto_on" : "os.laptopmod.sort.auto_off"), mx, my, canAuto);
        button(g, "save", x + 124, by, 58, 12, Component.translatable("os.laptopmod.save"), mx, my, dirty);
        // Run is offered only when there is at least one rule and nothing is unsaved.
        button(g, "run", x + 184, by, 58, 12, Component.translatable("os.laptopmod.sort.run"), mx, my, !dirty && !filters.isEmpty());
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        switch (id) {
            case "add" -> {
                filters.add("*");
                targets.add(places.get(0).getLong("pos"));
                dirty = true;
                rebuild();
            }
            // No rebuild is needed because render reads auto for the button label on each frame.
            case "auto" -> { auto = !auto; dirty = true; }
            case "save" -> {
                CompoundTag t = new CompoundTag();
                ListTag list = new ListTag();
                for (int i = 0; i < filters.size(); i++) {
                    CompoundTag r = new CompoundTag();
                    r.putString("filter", filters.get(i));
                    r.putLong("target", targets.get(i));
                    list.add(r);
                }
                t.put("rules", list);
                t.putBoolean("auto", auto);
                request("sort_save", t);
            }
            case "run" -> request("sort_run");
            default -> {
                // Remaining ids look like "del:3" or "target:3", where the part after the colon is
                // the row.
                int sep = id.indexOf(':');
                int i = Integer.parseInt(id.substring(sep + 1));
                // Ignores a click whose row no longer exists.
                if (i >= filters.size()) return;
                if (id.startsWith("del:")) {
                    filters.remove(i);
                    targets.remove(i);
                    dirty = true;
                    rebuild();
                } else if (id.startsWith("target:") && !places.isEmpty()) {
                    // Left click steps forward and right click (button 1) steps back, wrapping
                    // with floorMod. With three places, right-clicking a target at index 0 gives
                    // floorMod(-1, 3) = 2, the last place.
                    int next = Math.floorMod(placeIndex(targets.get(i)) + (mouseButton == 1 ? -1 : 1), places.size());
                    targets.set(i, places.get(next).getLong("pos"));
                    dirty = true;
                }
            }
        }
    }
}
