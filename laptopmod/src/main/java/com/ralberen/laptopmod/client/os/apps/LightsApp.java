/*
 * Runs a light-control app in the laptop OS, keeping lamp and group lists that are rebuilt from
 * each "lights_list" reply, which is asked for on opening and then every 40 ticks. The render pass
 * draws the tab buttons, the list rows and the bottom bar, and registers click areas under ids
 * such as "lamp:3". The clicked method splits each id into a key and a row index, then passes a
 * request such as "lights_set" or "lights_rename". Group edits change the local list first and
 * then send the whole list through saveGroups. The selection fields and the single shared name box
 * are checked again after every reload so they never point at a lamp or group that is gone.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.os.ComputerOs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Light control: switch lamps one by one or through named groups, rename
 * lamps and groups, and pick which lamps belong to a group.
 */
public class LightsApp extends OsApp {

    /**
     * Row height, visible row count and list top are offsets from y; the list spans ROW * ROWS =
     * 77 pixels from 14 down to 91, just above the bottom bar at 94.
     */
    private static final int ROW = 11;
    private static final int ROWS = 7;
    private static final int LIST_TOP = 14;
    private static final int BAR_Y = 94;
    private static final int LIT = 0xFFFFD050;
    private static final int DARK = 0xFF404448;

    /**
     * The pos field is a packed block position that BlockPos.of turns back into coordinates; on is
     * the switch state, while lit means the lamp is actually giving light, and only lit lamps
     * count toward the power total.
     */
    private record Lamp(long pos, String name, boolean on, boolean lit, int watts) {}

    /**
     * Members are packed lamp positions and may include positions missing from the current lamp
     * list; the name is mutable so a rename can edit the group in place.
     */
    private static final class Group {
        String name;
        final List<Long> lamps = new ArrayList<>();

        Group(String name) {
            this.name = name;
        }
    }

    /**
     * The lamps tab switches lamps one by one, the groups tab manages groups,
     * and the members tab picks the lamps of the selected group.
     */
    private enum Tab {
        LAMPS, GROUPS, MEMBERS
    }

    /**
     * Row index i in the click ids "lamp:i" and "toggle:i" indexes this list in its received
     * order.
     */
    private final List<Lamp> lamps = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private Tab tab = Tab.LAMPS;
    /**
     * Index of the first visible row, kept within range by clampScroll.
     */
    private int scroll;
    private int ticks;
    /**
     * Stays false until the first list arrives, so the empty-list message is not shown while
     * waiting.
     */
    private boolean loaded;

    /**
     * Long.MIN_VALUE means no lamp is picked; pickedGroup is an index into groups, with -1 meaning
     * none.
     */
    private long pickedLamp = Long.MIN_VALUE;
    private int pickedGroup = -1;
    private EditBox nameBox;
    /** The name being typed - survives tab switches because there is only one box. */
    private String typed = "";

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.lights");
    }

    @Override
    public void init() {
        // The box is 92 wide, so it ends just left of the save button at x + 95; setting typed as
        // its value lets text survive a re-init, and the responder keeps typed in step with every
        // keystroke.
        nameBox = widget(new EditBox(font, x, y + BAR_Y, 92, 12,
            Component.translatable("os.laptopmod.lights.name")));
        nameBox.setMaxLength(24);
        nameBox.setHint(Component.translatable("os.laptopmod.lights.name"));
        nameBox.setValue(typed);
        nameBox.setResponder(v -> typed = v);
        updateBox();
    }

    @Override
    public void opened() {
        // Asks for the list at once rather than waiting for the first 40-tick refresh.
        request("lights_list");
    }

    @Override
    public void tick() {
        // Refresh the lamp list every 40 ticks.
        if (++ticks >= 40) {
            ticks = 0;
            request("lights_list");
        }
    }

    @Override
    public void onData(String action, CompoundTag data) {
        // Replies to other actions, such as "lights_set", carry nothing to rebuild from.
        if (!action.equals("lights_list")) {
            return;
        }
        loaded = true;
        lamps.clear();
        // Type 10 is the NBT compound tag id, so only compound entries are read.
        for (Tag t : data.getList("lamps", 10)) {
            CompoundTag c = (CompoundTag) t;
            lamps.add(new Lamp(c.getLong("pos"), c.getString("name"), c.getBoolean("on"),
                c.getBoolean("lit"), c.getInt("watts")));
        }
        groups.clear();
        for (Tag t : data.getList("groups", 10)) {
            CompoundTag c = (CompoundTag) t;
            Group g = new Group(c.getString("name"));
            for (long p : c.getLongArray("lamps")) {
                g.lamps.add(p);
            }
            groups.add(g);
        }
        // Selection is by index, so after a reload that shrinks the list it is cleared only when
        // out of range; otherwise it stays on whichever group now holds that index.
        if (pickedGroup >= groups.size()) {
            pickedGroup = -1;
        }
        // The group you were editing is gone: there is nothing to edit.
        if (tab == Tab.MEMBERS && pickedGroup < 0) {
            tab = Tab.GROUPS;
        }
        if (lamp(pickedLamp) == null) {
            pickedLamp = Long.MIN_VALUE;
        }
        // The reload may have shrunk the row count below the current scroll.
        clampScroll();
        updateBox();
    }

    /**
     * Linear search by packed position, returning null when the lamp is absent, for example for
     * the Long.MIN_VALUE sentinel.
     */
    private Lamp lamp(long pos) {
        for (Lamp l : lamps) {
            if (l.pos == pos) {
                return l;
            }
        }
        return null;
    }

    /**
     * The members tab lists lamps, so only the groups tab counts groups.
     */
    private int rows() {
        return tab == Tab.GROUPS ? groups.size() : lamps.size();
    }

    private void clampScroll() {
        // With 10 lamps the top limit is 10 - 7 = 3, so a scroll of 5 becomes 3; with 7 or fewer
        // rows, or a negative scroll, it becomes 0.
        scroll = Math.max(0, Math.min(Math.max(0, rows() - ROWS), scroll));
    }

    /** The text field feeds either the lamp's name or the group's name - never both at once. */
    private void updateBox() {
        if (nameBox == null) {
            return;
        }
        // In the members tab, or with nothing picked, the name stays null and the box is hidden.
        String name = null;
        if (tab == Tab.LAMPS && lamp(pickedLamp) != null) {
            name = lamp(pickedLamp).name;
        }
        if (tab == Tab.GROUPS && pickedGroup >= 0) {
            name = groups.get(pickedGroup).name;
        }
        nameBox.visible = name != null;
        // Keep what is being typed; otherwise show the picked item's name.
        if (name != null && !nameBox.isFocused() && !name.equals(nameBox.getValue())) {
            nameBox.setValue(name);
        }
    }

    /** Switching tabs resets the scroll and drops keyboard focus. */
    private void switchView(Tab next) {
        // Dropping focus lets updateBox load the newly relevant name instead of keeping the old
        // typed text.
        tab = next;
        scroll = 0;
        if (nameBox != null) {
            nameBox.setFocused(false);
        }
        updateBox();
    }

    /** {@code [present, on]} - members still in the lamp list, and how many of them are switched on. */
    private int[] groupState(Group g) {
        // A group of three positions where one lamp is gone and one of the other two is on gives
        // [2, 1].
        int there = 0;
        int on = 0;
        for (long p : g.lamps) {
            Lamp l = lamp(p);
            if (l == null) {
                continue;
            }
            there++;
            if (l.on) {
                on++;
            }
        }
        return new int[]{there, on};
    }

    /**
     * Joins with ", " the names of every group that holds the position, giving an empty string
     * when none do.
     */
    private String groupsOf(long pos) {
        StringBuilder sb = new StringBuilder();
        for (Group g : groups) {
            if (!g.lamps.contains(pos)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(g.name);
        }
        return sb.toString();
    }

    /**
     * Sends every group with its name and member positions as a long array, the same shape onData
     * reads back from "groups".
     */
    private void saveGroups() {
        ListTag list = new ListTag();
        for (Group g : groups) {
            CompoundTag c = new CompoundTag();
            c.putString("name", g.name);
            c.putLongArray("lamps", g.lamps.stream().mapToLong(Long::longValue).toArray());
            list.add(c);
        }
        CompoundTag t = new CompoundTag();
        t.put("groups", list);
        request("lights_groups", t);
    }

    /** A toggle switch with a clickable area under the given id. */
    private void drawSwitch(GuiGraphics g, String id, int sx, int sy, boolean on, int mx, int my) {
        // The 22 by 9 track is green when on; the 9-wide knob sits at the right (sx + 12 to sx +
        // 21) when on and at the left when off, and turns white under the mouse.
        boolean over = inside(mx, my, sx, sy, 22, 9);
        g.fill(sx, sy, sx + 22, sy + 9, on ? 0xFF2F9E4F : 0xFF3A3E4A);
        g.fill(on ? sx + 12 : sx + 1, sy + 1, on ? sx + 21 : sx + 10, sy + 8, over ? 0xFFFFFFFF : 0xFFD0D4DC);
        area(id, sx, sy, 22, 9);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Runs every frame so the box's visibility follows selection changes made anywhere.
        updateBox();
        // Both the lamps and the members tabs show lamp rows.
        boolean lampsTab = tab != Tab.GROUPS;

        // The last argument is false for the tab already shown.
        button(g, "tab_lamps", x, y, 56, 12,
            Component.translatable("os.laptopmod.lights.lamps", lamps.size()), mx, my, tab != Tab.LAMPS);
        button(g, "tab_groups", x + 58, y, 56, 12,
            Component.translatable("os.laptopmod.lights.groups", groups.size()), mx, my, tab != Tab.GROUPS);

        // Only lit lamps are added: one lit 60-watt lamp and one switched-on but unpowered 40-watt
        // lamp give 60.
        int watts = 0;
        for (Lamp l : lamps) {
            if (l.lit) {
                watts += l.watts;
            }
        }
        small(g, Component.translatable("os.laptopmod.lights.use", watts),
            x + 118, y + 3, 0xFF9AA0AA, 0.7F);
        // The two 38-wide buttons sit at the right edge with a 2-pixel gap, and they are passed
        // false when there are no lamps.
        button(g, "all_on", x + w - 78, y, 38, 12, Component.translatable("os.laptopmod.redstone.all_on"), mx, my, !lamps.isEmpty());
        button(g, "all_off", x + w - 38, y, 38, 12, Component.translatable("os.laptopmod.redstone.all_off"), mx, my, !lamps.isEmpty());

        int ly = y + LIST_TOP;
        g.fill(x, ly, x + w, ly + ROW * ROWS, 0xC0101218);
        clampScroll();
        if (loaded && rows() == 0) {
            Component none = Component.translatable(tab == Tab.GROUPS
                ? "os.laptopmod.lights.no_groups" : "os.laptopmod.lights.none");
            wrap(g, none, x + 6, ly + 16, w - 12, 0xFF9AA0AA, 5);
        }
        // Draws at most ROWS rows starting at scroll and stops early at the end of the list.
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= rows()) {
                break;
            }
            int ry = ly + r * ROW;
            if (lampsTab) {
                lampRow(g, lamps.get(i), i, ry, mx, my);
            } else {
                groupRow(g, groups.get(i), i, ry, mx, my);
            }
        }
        scrollBar(g, x + w - 3, ly, ROW * ROWS, scroll, ROWS, rows());

        // Bottom bar: the active tab's own tools.
        int by = y + BAR_Y;
        switch (tab) {
            case LAMPS -> {
                if (lamp(pickedLamp) != null) {
                    button(g, "rename", x + 95, by, 36, 12, Component.translatable("os.laptopmod.lights.save"), mx, my);
                    // Shows the picked lamp's unpacked block coordinates beside the save button.
                    BlockPos p = BlockPos.of(pickedLamp);
                    small(g, Component.literal(p.getX() + " " + p.getY() + " " + p.getZ()),
                        x + 135, by + 3, 0xFF9AA0AA, 0.7F);
                } else {
                    small(g, Component.translatable("os.laptopmod.lights.pick_lamp"),
                        x, by + 3, 0xFF9AA0AA, 0.7F);
                }
            }
            case GROUPS -> {
                boolean picked = pickedGroup >= 0;
                if (picked) {
                    button(g, "rename", x + 95, by, 32, 12, Component.translatable("os.laptopmod.lights.save"), mx, my);
                } else {
                    small(g, Component.translatable("os.laptopmod.lights.pick_group"),
                        x, by + 3, 0xFF9AA0AA, 0.7F);
                }
                button(g, "members", x + w - 104, by, 38, 12,
                    Component.translatable("os.laptopmod.lights.members"), mx, my, picked);
                button(g, "delete", x + w - 64, by, 30, 12, Component.translatable("os.laptopmod.lights.delete"), mx, my, picked);
                // New groups are refused once MAX_LIGHT_GROUPS is reached, here and again in
                // clicked.
                button(g, "new", x + w - 32, by, 32, 12,
                    Component.translatable("os.laptopmod.lights.new"), mx, my, groups.size() < ComputerOs.MAX_LIGHT_GROUPS);
            }
            case MEMBERS -> {
                // The members tab is entered only with a group picked, and onData leaves it when
                // the pick is cleared.
                Group gr = pickedGroup >= 0 ? groups.get(pickedGroup) : null;
                if (gr != null) {
                    fit(g, Component.translatable("os.laptopmod.lights.editing", gr.name, gr.lamps.size()),
                        x, by + 2, w - 46, 0xFFF0C040);
                }
                button(g, "done", x + w - 40, by, 40, 12, Component.translatable("os.laptopmod.lights.done"), mx, my);
            }
        }
    }

    /**
     * Serves the lamps tab and the members tab alike; in the members tab the picked highlight is
     * skipped. The click area is w - 36 wide so it stays clear of the switch at x + w - 32.
     */
    private void lampRow(GuiGraphics g, Lamp l, int i, int ry, int mx, int my) {
        boolean member = tab == Tab.MEMBERS;
        boolean picked = !member && l.pos == pickedLamp;
        if (picked) {
            g.fill(x, ry, x + w - 4, ry + ROW, 0x804A9AE0);
        } else if (inside(mx, my, x, ry, w - 36, ROW)) {
            g.fill(x, ry, x + w - 4, ry + ROW, OsApp.ROW);
        }
        area("lamp:" + i, x, ry, w - 36, ROW);
        int tx = x + 3;
        if (member) {
            // Membership tickbox for the group being edited.
            boolean in = groups.get(pickedGroup).lamps.contains(l.pos);
            g.fill(tx, ry + 2, tx + 7, ry + 9, 0xFF8090B0);
            g.fill(tx + 1, ry + 3, tx + 6, ry + 8, in ? 0xFF55DD77 : 0xFF20222A);
            tx += 10;
        }
        // Status dot: lit, on but without power, or off.
        g.fill(tx, ry + 3, tx + 5, ry + 8, l.lit ? LIT : l.on ? 0xFFFF7070 : DARK);
        fit(g, Component.literal(l.name), tx + 8, ry + 2, 100, l.on ? 0xFFE6E6E6 : 0xFF9AA0AA);
        String in = groupsOf(l.pos);
        // Group names if the lamp has any, otherwise its wattage or a no-power warning.
        Component right = in.isEmpty()
            ? Component.translatable(l.on && !l.lit ? "os.laptopmod.lights.no_power" : "os.laptopmod.lights.watts", l.watts)
            : Component.literal(in);
        small(g, right, tx + 112, ry + 3,
            l.on && !l.lit && in.isEmpty() ? 0xFFFF7070 : 0xFF9AA0AA, 0.7F);

        // No switch while editing group members.
        if (!member) {
            drawSwitch(g, "toggle:" + i, x + w - 32, ry + 1, l.on, mx, my);
        }
    }

    /**
     * The dot and switch show as on when any present member lamp is on, and the label gives the on
     * count over the present count.
     */
    private void groupRow(GuiGraphics g, Group gr, int i, int ry, int mx, int my) {
        if (i == pickedGroup) {
            g.fill(x, ry, x + w - 4, ry + ROW, 0x804A9AE0);
        } else if (inside(mx, my, x, ry, w - 36, ROW)) {
            g.fill(x, ry, x + w - 4, ry + ROW, OsApp.ROW);
        }
        area("group:" + i, x, ry, w - 36, ROW);
        int[] st = groupState(gr);
        g.fill(x + 3, ry + 3, x + 8, ry + 8, st[1] > 0 ? LIT : DARK);
        fit(g, Component.literal(gr.name), x + 11, ry + 2, 110, 0xFFE6E6E6);
        small(g, Component.translatable("os.laptopmod.lights.group_state", st[1], st[0]),
            x + 126, ry + 3, 0xFF9AA0AA, 0.7F);
        drawSwitch(g, "gtoggle:" + i, x + w - 32, ry + 1, st[1] > 0, mx, my);
    }

    private void setLamp(Lamp l, boolean on) {
        CompoundTag t = new CompoundTag();
        t.putLong("pos", l.pos);
        t.putBoolean("on", on);
        // Updates the local copy at once; lit can only stay true or drop to false, so a lamp
        // switched on while unlit shows the red no-power dot until the next list reply.
        lamps.set(lamps.indexOf(l), new Lamp(l.pos, l.name, on, l.lit && on, l.watts));
        request("lights_set", t);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        // "lamp:4" gives key "lamp" and index 4, while "all_on" gives index -1; the later bounds
        // checks matter because onData can shrink the lists after the areas were registered.
        int colon = id.indexOf(':');
        String key = colon < 0 ? id : id.substring(0, colon);
        int i = colon < 0 ? -1 : Integer.parseInt(id.substring(colon + 1));
        switch (key) {
            case "tab_lamps" -> switchView(Tab.LAMPS);
            case "tab_groups" -> switchView(Tab.GROUPS);
            case "all_on", "all_off" -> {
                CompoundTag t = new CompoundTag();
                t.putBoolean("on", key.equals("all_on"));
                request("lights_all", t);
            }
            case "toggle" -> {
                if (i < lamps.size()) {
                    setLamp(lamps.get(i), !lamps.get(i).on);
                }
            }
            case "lamp" -> {
                if (i >= lamps.size()) {
                    return;
                }
                long pos = lamps.get(i).pos;
                if (tab == Tab.MEMBERS && pickedGroup >= 0) {
                    List<Long> members = groups.get(pickedGroup).lamps;
                    // With a long argument this calls remove(Object) on the boxed value, not
                    // remove(int), so it toggles membership: it removes the position if present
                    // and otherwise adds it.
                    if (!members.remove(pos)) {
                        members.add(pos);
                    }
                    saveGroups();
                } else {
                    pickedLamp = pos;
                    if (nameBox != null) {
                        nameBox.setFocused(false);
                    }
                    updateBox();
                }
            }
            case "group" -> {
                // An out-of-range index clears the selection.
                pickedGroup = i < groups.size() ? i : -1;
                if (nameBox != null) {
                    nameBox.setFocused(false);
                }
                updateBox();
            }
            case "gtoggle" -> {
                if (i >= groups.size()) {
                    return;
                }
                CompoundTag t = new CompoundTag();
                // Sends the group's index in the local list.
                t.putInt("index", i);
                // Turn the group on only when none of its lamps is on.
                t.putBoolean("on", groupState(groups.get(i))[1] == 0);
                request("lights_group", t);
            }
            case "rename" -> {
                // Renames the picked lamp or the picked group, depending on the tab.
                String name = typed.trim();
                // A lamp rename goes to the server, and the new name appears only once a later
                // list reply brings it back; a group rename is applied locally and is skipped when
                // the trimmed text is empty.
                if (tab == Tab.LAMPS && lamp(pickedLamp) != null) {
                    CompoundTag t = new CompoundTag();
                    t.putLong("pos", pickedLamp);
                    t.putString("name", name);
                    request("lights_rename", t);
                } else if (tab == Tab.GROUPS && pickedGroup >= 0 && !name.isEmpty()) {
                    groups.get(pickedGroup).name = name;
                    saveGroups();
                }
                // Unfocusing lets the next updateBox show the stored name again.
                if (nameBox != null) {
                    nameBox.setFocused(false);
                }
            }
            case "new" -> {
                if (groups.size() >= ComputerOs.MAX_LIGHT_GROUPS) {
                    return;
                }
                // The label takes the next number, so with 2 groups the new one gets 3, and it is
                // picked at once.
                groups.add(new Group(Component.translatable("os.laptopmod.lights.new_group", groups.size() + 1).getString()));
                pickedGroup = groups.size() - 1;
                saveGroups();
                updateBox();
            }
            case "delete" -> {
                if (pickedGroup < 0) {
                    return;
                }
                // pickedGroup is an int, so this removes by index.
                groups.remove(pickedGroup);
                pickedGroup = -1;
                saveGroups();
                updateBox();
            }
            case "members" -> {
                if (pickedGroup >= 0) {
                    switchView(Tab.MEMBERS);
                }
            }
            case "done" -> switchView(Tab.GROUPS);
            default -> {
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Each wheel notch moves one row: a positive delta scrolls up by one, and the event is
        // always consumed.
        scroll -= (int) Math.signum(delta);
        clampScroll();
        return true;
    }
}
