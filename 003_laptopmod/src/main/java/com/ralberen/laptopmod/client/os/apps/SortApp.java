/*
 * Edits a set of sort rules, each a text filter paired with a target container position, and syncs
 * them with the server through request and onData. Opening asks for sort_get, whose reply replaces
 * the known containers and, unless local edits are pending, the rules. init then builds one edit
 * box per rule. render draws the target, delete and bottom buttons, and clicked changes the lists,
 * sets dirty, and sends sort_save or sort_run. filters and targets are parallel lists: every
 * branch that adds or removes a rule touches both, so they stay the same length.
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

/** Sorting network: filter rules, each sending matches to a target container. */
public class SortApp extends OsApp {

    /**
     * Vertical pitch of one rule row; init and render both place row i at y + 12 + i * ROW, so
     * each edit box lines up with its target and delete buttons.
     */
    private static final int ROW = 13;

    /**
     * Filter text per rule, index-aligned with targets.
     */
    private final List<String> filters = new ArrayList<>();
    /** Per rule: target container position. */
    private final List<Long> targets = new ArrayList<>();
    /** Containers reported by the server. */
    private final List<CompoundTag> places = new ArrayList<>();
    /**
     * loaded turns true on the first sort_get reply and gates the no-places warning, so the
     * warning is not shown before the server answers; canAuto only enables the auto button and is
     * taken from every reply, even while dirty.
     */
    private boolean auto, canAuto, loaded;
    /** Local edits — never overwritten by a get that lands behind them. */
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
        // One edit box per rule, rebuilt whenever the rule count changes, so the captured index
        // matches that set of boxes.
        for (int i = 0; i < filters.size(); i++) {
            int index = i;
            EditBox box = widget(new EditBox(
                    font, x, y + 12 + i * ROW, 96, 11, Component.translatable("os.laptopmod.sort.filter")
            ));
            box.setMaxLength(48);
            box.setHint(Component.translatable("os.laptopmod.sort.filter_hint"));
            box.setValue(filters.get(i));
            box.setResponder(t -> {
                // The bounds check covers a box whose row has been deleted; the equality check
                // means a value matching the stored filter, such as the one setValue just loaded,
                // never marks the rules dirty.
                if (index < filters.size() && !filters.get(index).equals(t)) {
                    filters.set(index, t);
                    dirty = true;
                }
            });
        }
    }

    /** Rebuild the rows the moment their count changes. */
    private void rebuild() {
        // Drops the current app widgets before init adds a fresh box per rule.
        shell.closeAppWidgets();
        init();
    }

    @Override
    public void onData(String action, CompoundTag data) {
        switch (action) {
            case "sort_get" -> {
                loaded = true;
                places.clear();
                // The container list is replaced on every reply, even while dirty, so target names
                // follow the server; list type 10 selects compound entries.
                for (Tag t : data.getList("targets", 10)) places.add((CompoundTag) t);
                if (!dirty) { // a pending edit outranks whatever the server echoes back
                    filters.clear();
                    targets.clear();
                    for (Tag t : data.getList("rules", 10)) {
                        filters.add(((CompoundTag) t).getString("filter"));
                        targets.add(((CompoundTag) t).getLong("target"));
                    }
                    auto = data.getBoolean("auto");
                }
                canAuto = data.getBoolean("canAuto");
                // Always rebuilt, because the reply may change the number of rows.
                rebuild();
            }
            // dirty is cleared only when toastAnswer returns true; otherwise the edits stay
            // pending and save stays enabled.
            case "sort_save" -> { if (toastAnswer(data)) dirty = false; }
            case "sort_run" -> toastAnswer(data);
        }
    }

    /**
     * Finds the display name by a linear scan of places; a target not among them shows the
     * no_target label.
     */
    private Component targetName(long pos) {
        for (CompoundTag p : places) {
            if (p.getLong("pos") == pos) return Component.literal(p.getString("name"));
        }
        return Component.translatable("os.laptopmod.sort.no_target");
    }

    /**
     * Returns -1 when pos is not listed, and the target click feeds that into floorMod.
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
            // Target buttons are disabled while no containers are known, because cycling needs at
            // least one.
            button(g, "target:" + i, x + 100, ry, w - 116, 11,
                    targetName(targets.get(i)), mx, my, !places.isEmpty());
            button(g, "del:" + i, x + w - 13, ry, 12, 11, Component.literal("x"), mx, my);
        }
        if (loaded && places.isEmpty()) {
            wrap(g, Component.translatable("os.laptopmod.sort.no_places"),
                    x, y + 14 + filters.size() * ROW, w, 0xFFF0C040, 2);
        }
        int by = y + h - 13;
        small(g, Component.translatable("os.laptopmod.sort.help"), x, by - 9, 0xFF9AA0AA, 0.6f);
        button(g, "add", x, by, 46, 12, Component.translatable("os.laptopmod.sort.add"),
                mx, my, filters.size() < 5 && !places.isEmpty());
        button(g, "auto", x + 48, by, 74, 12,
                Component.translatable(auto ? "os.laptopmod.sort.auto_on" : "os.laptopmod.sort.auto_off"),
                mx, my, canAuto);
        button(g, "save", x + 124, by, 58, 12, Component.translatable("os.laptopmod.save"),
                mx, my, dirty);
        // run is offered only with no unsaved edits, so it acts on the rules the server already
        // holds.
        button(g, "run", x + 184, by, 58, 12, Component.translatable("os.laptopmod.sort.run"),
                mx, my, !dirty && !filters.isEmpty());
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        switch (id) {
            case "add" -> {
                filters.add("*");
                // A new rule matches * and points at the first known container; render only
                // enables add while places is non-empty.
                targets.add(places.get(0).getLong("pos"));
                dirty = true;
                rebuild();
            }
            case "auto" -> {
                auto = !auto;
                dirty = true;
            }
            case "save" -> {
                // Save sends the whole rule set plus the auto flag, not a diff; dirty stays set
                // until the reply.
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
                // Row buttons carry their index after the colon, e.g. del:2 parses to 2.
                int sep = id.indexOf(':');
                int i = Integer.parseInt(id.substring(sep + 1));
                // Ignores a click from a row that no longer exists.
                if (i >= filters.size()) return;
                if (id.startsWith("del:")) {
                    filters.remove(i);
                    targets.remove(i);
                    dirty = true;
                    rebuild();
                } else if (id.startsWith("target:") && !places.isEmpty()) {
                    // Left click steps forward, right click back, wrapping around: with 3 places
                    // and the current target at index 0, a right click gives floorMod(-1, 3) = 2,
                    // the last place.
                    int next = Math.floorMod(placeIndex(targets.get(i))
                            + (mouseButton == 1 ? -1 : 1), places.size());
                    targets.set(i, places.get(next).getLong("pos"));
                    dirty = true;
                }
            }
        }
    }
}
