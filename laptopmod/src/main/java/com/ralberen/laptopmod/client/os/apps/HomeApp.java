/*
 * A client-side smart-home page that asks the server for a snapshot of hubs, devices, rules,
 * scenes, groups and an event log. It asks when opened and again every 30 ticks, and each
 * "home_list" answer replaces all six lists outright. The page then draws either a tabbed list
 * view or one of the rule or scene editors. Clicks, right clicks and the scroll wheel become
 * further requests through send. Editors never touch the lists: they work on a detached copy in
 * `edit`, which turn, turnAction and stepValue change and saveEdit sends back. Shared state is the
 * current view, the picked rule, scene or device, the current hub, and the name text mirrored from
 * the edit box.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.smarthome.HomeRules;
import com.ralberen.laptopmod.smarthome.SensorBlock;
import com.ralberen.laptopmod.smarthome.SmartDevices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class HomeApp extends OsApp {
    /**
     * Row height in pixels. Seven rows of 11 give a 77-pixel list starting 14 below the top, so it
     * ends at 91, just above the bar at BAR_Y 94.
     */
    private static final int ROW = 11;
    private static final int ROWS = 7;
    private static final int LIST_TOP = 14;

    /** Where the rename/name field sits, below the list. */
    private static final int BAR_Y = 94;

    /**
     * Height used for tabs, bar buttons, chips on the editor pages and the name field.
     */
    private static final int LINE = 12;
    private static final int LIT = 0xFFFFD050;
    private static final int DARK = 0xFF404448;

    /** Views at or past {@link View#RULE_IF} replace the main page outright. */
    private enum View {DEVICES, RULES, SCENES, LOG, RULE_IF, RULE_DO, SCENE_EDIT}

    /**
     * Mirrors of the server's last answer, refilled wholesale by fill on every "home_list". Local
     * flips made in clicked (device and rule toggles) last only until the next refill.
     */
    private final List<CompoundTag> hubs = new ArrayList<>();
    private final List<CompoundTag> devices = new ArrayList<>();
    private final List<CompoundTag> rules = new ArrayList<>();
    private final List<CompoundTag> scenes = new ArrayList<>();
    private final List<CompoundTag> groups = new ArrayList<>();
    private final List<CompoundTag> log = new ArrayList<>();

    /**
     * Long.MIN_VALUE means no hub is known. While it holds, send adds no "hub" key, and render
     * shows the no-hub message once data has loaded.
     */
    private long hub = Long.MIN_VALUE;
    /**
     * Shown in the not-owner notice. Like the flags below, it is overwritten on every list answer.
     */
    private String owner = "";
    /**
     * Gates every editing control: switches, chips, steppers, the arm button and the bar buttons
     * under each list.
     */
    private boolean canEdit;
    private boolean armed;
    private boolean powered;
    /**
     * False until the first "home_list" answer arrives, so the no-hub and empty-list messages do
     * not flash before data exists.
     */
    private boolean loaded;
    private View view = View.DEVICES;
    /**
     * Index of the first visible row. clampScroll keeps it within 0 to rows() - ROWS.
     */
    private int scroll;
    /**
     * Counts tick calls toward the next automatic refresh.
     */
    private int ticks;

    /**
     * Devices are picked by block position rather than list index, so the pick survives a refill
     * that reorders the list. Rules and scenes are picked by index, and -1 means none.
     */
    private long pickedDevice = Long.MIN_VALUE;
    private int pickedRule = -1;
    private int pickedScene = -1;

    /** Working copy while a rule or scene is being edited. */
    private CompoundTag edit;
    /**
     * Index sent with the save: -1 for a new rule or scene, otherwise the slot being replaced.
     */
    private int editIndex = -1;

    private EditBox nameBox;
    /**
     * Survives init being called again, which rebuilds the box and restores this text into it. The
     * box's responder keeps it current as the user types.
     */
    private String typed = "";

    /** Chip under the cursor this frame, so a scroll wheel can turn it. */
    private String hoverChip;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.home");
    }

    @Override
    public void init() {
        // The box starts hidden. render hides it at the start of every frame, and only showName
        // makes it visible again for that frame.
        nameBox = widget(new EditBox(font, x, y + BAR_Y, 92, LINE,
                Component.translatable("os.laptopmod.lights.name")));
        nameBox.setMaxLength(HomeRules.MAX_NAME);
        nameBox.setHint(Component.translatable("os.laptopmod.lights.name"));
        nameBox.setValue(typed);
        nameBox.setResponder(v -> typed = v);
        nameBox.visible = false;
    }

    @Override
    public void opened() {
        // Opening the app asks for a fresh snapshot at once instead of waiting for the tick
        // counter.
        refresh();
    }

    private void refresh() {
        send("home_list", new CompoundTag());
    }

    /**
     * Every request goes through here so the current hub travels with it. Callers pass a fresh
     * compound, and this method adds to it.
     */
    private void send(String action, CompoundTag t) {
        if (hub != Long.MIN_VALUE) t.putLong("hub", hub);
        request(action, t);
    }

    @Override
    public void tick() {
        // Pre-increment: the 30th call resets the counter and refreshes, so the page refreshes on
        // every 30th tick call.
        if (++ticks < 30) return;
        ticks = 0;
        refresh();
    }

    @Override
    public void onData(String action, CompoundTag data) {
        // Answers other than a message or a list snapshot are ignored.
        if (action.equals("home_msg")) {
            toastAnswer(data);
            return;
        }
        if (!action.equals("home_list")) return;

        loaded = true;
        fill(hubs, data, "hubs");
        // The hub comes back from the server, so after a hub click the page follows whichever hub
        // the reply names.
        hub = data.contains("hub") ? data.getLong("hub") : Long.MIN_VALUE;
        owner = data.getString("owner");
        canEdit = data.getBoolean("canEdit");
        armed = data.getBoolean("armed");
        powered = data.getBoolean("powered");
        fill(devices, data, "devices");
        fill(rules, data, "rules");
        fill(scenes, data, "scenes");
        fill(groups, data, "groups");
        fill(log, data, "log");

        // A refill may shrink the lists. Selections pointing past the end, or at a position no
        // longer present, are cleared, and the scroll is clamped to the new row count.
        if (pickedRule >= rules.size()) pickedRule = -1;
        if (pickedScene >= scenes.size()) pickedScene = -1;
        if (device(pickedDevice) == null) pickedDevice = Long.MIN_VALUE;
        clampScroll();
    }

    private static void fill(List<CompoundTag> into, CompoundTag data, String key) {
        into.clear();
        // Only compound entries are requested, so each element can be cast. A missing key yields
        // an empty list, which clears the mirror.
        for (Tag t : data.getList(key, Tag.TAG_COMPOUND)) into.add((CompoundTag) t);
    }

    private CompoundTag device(long pos) {
        // Linear search by position that returns the first match or null. The Long.MIN_VALUE
        // sentinel finds nothing unless a device actually has that position.
        for (CompoundTag d : devices) if (d.getLong("pos") == pos) return d;
        return null;
    }

    /**
     * Row count of the list behind the current view. The editor views have no list and count 0.
     */
    private int rows() {
        return switch (view) {
            case DEVICES -> devices.size();
            case RULES -> rules.size();
            case SCENES -> scenes.size();
            case LOG -> log.size();
            default -> 0;
        };
    }

    private void clampScroll() {
        // The maximum start is rows minus visible rows, floored at 0. With 10 devices that is 3,
        // so a scroll of 5 becomes 3. With 4 devices the maximum is 0.
        scroll = Math.max(0, Math.min(Math.max(0, rows() - ROWS), scroll));
    }

    /** Switches the page, resets the scroll and loads the name field for the new page. */
    private void switchView(View next) {
        // The scroll resets because row indices from the old page mean nothing on the new one. The
        // stale hover chip is also dropped, so the wheel cannot turn it.
        view = next;
        scroll = 0;
        hoverChip = null;
        if (nameBox != null) {
            nameBox.setFocused(false);
            String name = switch (next) {
                // The device page loads the picked device's name so it can be renamed. The rule
                // and scene editors load the working copy's name. Every other page clears the
                // field.
                case DEVICES -> device(pickedDevice) == null ? "" : device(pickedDevice).getString("name");
                case RULE_IF, SCENE_EDIT -> edit == null ? "" : edit.getString("name");
                default -> "";
            };
            nameBox.setValue(name);
            typed = name;
        }
    }

    private static String sensorKind(String type) {
        // Strips the 7-character "sensor." prefix, so "sensor.x" gives "x". Any other type gives
        // an empty string.
        return type.startsWith("sensor.") ? type.substring(7) : "";
    }

    private static SensorBlock.Kind kindOf(String type) {
        // Finds the sensor kind whose key matches the stripped type, or returns null when none
        // matches.
        for (SensorBlock.Kind k : SensorBlock.Kind.values()) {
            if (k.key.equals(sensorKind(type))) return k;
        }
        return null;
    }

    /** One status line for a device row. */
    private Component info(CompoundTag d) {
        // Sensors are described by their reading and other devices by their power and switch
        // state. Integer.MIN_VALUE in "value" means no reading. Card readers report the current
        // card, no card, or the last card seen.
        String type = d.getString("type");
        SensorBlock.Kind k = kindOf(type);
        if (k != null) {
            int v = d.getInt("value");
            if (v == Integer.MIN_VALUE) {
                return Component.translatable("os.laptopmod.home.val.none");
            }
            if (k == SensorBlock.Kind.CARD) {
                String card = d.getString("card");
                return d.getBoolean("on")
                        ? Component.translatable("os.laptopmod.home.val.card", card)
                        : card.isEmpty()
                        ? Component.translatable("os.laptopmod.home.val.card_idle")
                        : Component.translatable("os.laptopmod.home.val.card_last", card);
            }
            // Numeric kinds use the plain key with the value as argument. Other kinds add ".on"
            // when the value is positive and ".off" otherwise, so a reading of 0 picks the ".off"
            // key.
            String state = k.numeric() ? ""
                    : v > 0 ? ".on" : ".off";
            return Component.translatable(
                    "os.laptopmod.home.val." + k.key + state, v);
        }
        // Unpowered non-sensor devices show only the no-power line, before any state lookup.
        if (!d.getBoolean("fed")) {
            return Component.translatable("os.laptopmod.home.no_power");
        }
        // Locks and blinds have their own state words. Speakers and cameras always read "ready".
        // Everything else reads on or off.
        String state = switch (type) {
            case "lock" -> d.getBoolean("on") ? "locked" : "unlocked";
            case "blinds" -> d.getBoolean("on") ? "open" : "closed";
            case "speaker", "camera" -> "ready";
            default -> d.getBoolean("on") ? "on" : "off";
        };
        return Component.translatable("os.laptopmod.home.type." + type).append(" · ")
                .append(Component.translatable("os.laptopmod.home.state." + state));
    }

    /**
     * Types that get a slide switch in deviceRow. Other types get either the speaker's test button
     * or no control at all.
     */
    private static boolean switchable(String type) {
        return switch (type) {
            case "lamp", "redstone", "plug", "siren", "sprinkler", "lock", "blinds" -> true;
            default -> false;
        };
    }

    // ---------------------------------------------------------------------
    // Drawing helpers
    // ---------------------------------------------------------------------

    /** A slide switch drawn by hand. */
    private void drawSwitch(GuiGraphics g, String id, int sx, int sy,
                            boolean on, int mx, int my, boolean enabled) {
        // The track is green when on. The knob sits in the right half (sx+12 to sx+21) when on and
        // in the left half when off. The knob is brightest when the cursor is over an enabled
        // switch and greyed when the switch is disabled.
        boolean over = enabled && inside(mx, my, sx, sy, 22, 9);
        g.fill(sx, sy, sx + 22, sy + 9, on ? 0xFF2F9E4F : 0xFF3A3E4A);
        g.fill(on ? sx + 12 : sx + 1, sy + 1, on ? sx + 21 : sx + 10, sy + 8,
                over ? 0xFFFFFFFF : enabled ? 0xFFD0D4DC : 0xFF80848C);
        // Disabled switches register no area, so they are drawn but give no id to click.
        if (enabled) {
            area(id, sx, sy, 22, 9);
        }
    }

    private void chip(GuiGraphics g, String id, int cx, int cy, int cw,
                      Component label, int mx, int my) {
        // When button reports true for an enabled chip, its id is remembered for this frame so
        // mouseScrolled can turn that chip.
        if (button(g, id, cx, cy, cw, ROW, label, mx, my, canEdit)) {
            hoverChip = id;
        }
    }

    private static String hhmm(int hour) {
        // Locale.ROOT keeps the digits fixed. Hour 7 becomes "07:00".
        return String.format(Locale.ROOT, "%02d:00", hour);
    }

    // ---------------------------------------------------------------------
    // Render
    // ---------------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Per-frame reset: only chips and the name field that this frame draws again become live.
        hoverChip = null;
        if (nameBox != null) nameBox.visible = false;
        // Once data has loaded without a hub there is nothing to show but the message.
        if (loaded && hub == Long.MIN_VALUE) {
            wrap(g, Component.translatable("os.laptopmod.home.no_hub"), x + 6, y + 20, w - 12, 0xFF9AA0AA, 8);
            return;
        }

        // The editors replace the main page.
        switch (view) {
            case RULE_IF, RULE_DO -> {
                renderRule(g, mx, my);
                return;
            }
            case SCENE_EDIT -> {
                renderScene(g, mx, my);
                return;
            }
            default -> {
            }
        }

        // Tabs.
        String[] tabs = {"devices", "rules", "scenes", "log"};
        // The tabs sit 41 pixels apart (0, 41, 82, 123). The tab of the current view is passed
        // false as its enabled flag.
        View[] views = {View.DEVICES, View.RULES, View.SCENES, View.LOG};
        for (int i = 0; i < tabs.length; i++) {
            button(g, "tab:" + i, x + i * 41, y, 40, LINE,
                    Component.translatable("os.laptopmod.home.tab." + tabs[i]),
                    mx, my, view != views[i]);
        }

        // The hub picker, when there is more than one hub.
        if (hubs.size() > 1) {
            // The label is the name of the hub whose position matches the current hub, or blank if
            // none matches. Clicking it cycles hubs in clicked.
            String name = "";
            for (CompoundTag h : hubs) if (h.getLong("pos") == hub) name = h.getString("name");
            button(g, "hub", x + 166, y, 36, LINE, Component.literal(name), mx, my);
        }

        // Arm switch, underlined while armed.
        button(g, "arm", x + w - 40, y, 40, LINE,
                Component.translatable(armed ? "os.laptopmod.home.armed" : "os.laptopmod.home.disarmed"),
                mx, my, canEdit);
        // A one-pixel red line under the arm button marks the armed state.
        if (armed) {
            g.fill(x + w - 40, y + ROW, x + w, y + ROW + 1, 0xFFFF7070);
        }

        // The list background always covers all ROWS rows, even when fewer entries exist.
        int ly = y + LIST_TOP;
        g.fill(x, ly, x + w, ly + ROWS * ROW, 0xC0101218);
        // Clamped every frame because a refill between frames can shorten the list.
        clampScroll();

        // The message key comes from the view name, for example "os.laptopmod.home.empty.rules".
        if (loaded && rows() == 0) {
            wrap(g, Component.translatable("os.laptopmod.home.empty." + view.name().toLowerCase(Locale.ROOT)),
                    x + 6, ly + 16, w - 12, 0xFF9AA0AA, 5);
        }
        // At most ROWS entries are drawn, starting at the scroll index, and the loop stops early
        // at the end of the list.
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= rows()) break;
            int ry = ly + r * ROW;
            switch (view) {
                case DEVICES -> deviceRow(g, devices.get(i), i, ry, mx, my);
                case RULES -> ruleRow(g, rules.get(i), i, ry, mx, my);
                case SCENES -> sceneRow(g, scenes.get(i), i, ry, mx, my);
                case LOG -> logRow(g, log.get(i), ry);
                default -> {
                }
            }
        }
        scrollBar(g, x + w - 3, ly, ROWS * ROW, scroll, ROWS, rows());

        int by = y + BAR_Y;
        // When the hub has no power, the device page keeps its bar, with the message narrowed to
        // leave room for the groups button. Every other page stops here, so no new, edit or delete
        // buttons appear.
        if (!powered) {
            small(g, Component.translatable("os.laptopmod.home.hub_off"),
                    x, by + 3, 0xFFFF7070, 0.7F, view == View.DEVICES ? w - 80 : w);
            if (view != View.DEVICES) return;
        }
        // Non-owners see only the owner notice. It is shifted 124 pixels right when the hub-off
        // message already fills the start of the bar.
        if (!canEdit) {
            small(g, Component.translatable("os.laptopmod.home.not_owner", owner),
                    x + (powered ? 0 : 124), by + 3, 0xFFF0C040, 0.7F);
            return;
        }
        switch (view) {
            case DEVICES -> {
                // A picked device offers the name field plus a save button that sends
                // "home_rename". Without a pick, the hint shows only while the hub has power.
                if (device(pickedDevice) != null) {
                    showName(x, by);
                    button(g, "rename", x + 95, by, 32, LINE,
                            Component.translatable("os.laptopmod.lights.save"), mx, my);
                } else if (powered) {
                    small(g, Component.translatable("os.laptopmod.home.pick_device"),
                            x, by + 3, 0xFF9AA0AA, 0.7F, w - 80);
                }
                // The label carries the current group count. The click sends "home_groups" with no
                // other data.
                button(g, "groups", x + w - 76, by, 76, LINE,
                        Component.translatable("os.laptopmod.home.copy_groups", groups.size()), mx, my);
            }
            // "new" is enabled while under the HomeRules limit. Edit and delete need a picked
            // entry.
            case RULES -> listButtons(g, mx, my, by, pickedRule >= 0, rules.size() < HomeRules.MAX_RULES);
            case SCENES -> listButtons(g, mx, my, by, pickedScene >= 0, scenes.size() < HomeRules.MAX_SCENES);
            default -> {
            }
        }
    }

    /** Shows the name field at the given spot. */
    private void showName(int bx, int by) {
        // The box does not exist before init, so rendering ahead of it simply skips the field.
        if (nameBox == null) return;
        nameBox.setX(bx);
        nameBox.setY(by);
        nameBox.visible = true;
    }

    private void listButtons(GuiGraphics g, int mx, int my, int by, boolean picked, boolean room) {
        // The three buttons sit at offsets 0, 38 and 84. The rules hint starts at 124, right after
        // the delete button.
        button(g, "new", x, by, 36, LINE, Component.translatable("os.laptopmod.lights.new"), mx, my, room);
        button(g, "edit", x + 38, by, 44, LINE, Component.translatable("os.laptopmod.home.edit"), mx, my, picked);
        button(g, "delete", x + 84, by, 36, LINE, Component.translatable("os.laptopmod.lights.delete"), mx, my, picked);
        if (view == View.RULES) {
            small(g, Component.translatable("os.laptopmod.home.rules_hint"), x + 124, by + 3, 0xFF9AA0AA, 0.7F);
        }
    }

    private void deviceRow(GuiGraphics g, CompoundTag d, int i, int ry, int mx, int my) {
        long pos = d.getLong("pos");
        String type = d.getString("type");

        // The selected row gets a blue band, and a hovered row gets the shared row colour instead.
        if (pos == pickedDevice) {
            g.fill(x, ry, x + w - 4, ry + ROW, 0x804A9AE0);
        } else if (inside(mx, my, x, ry, w - 36, ROW)) {
            g.fill(x, ry, x + w - 4, ry + ROW, OsApp.ROW);
        }
        // The clickable row stops 36 pixels short of the right edge. The switch or test button at
        // w-30 therefore lies outside it, and a toggle click does not also pick the device.
        area("dev:" + i, x, ry, w - 36, ROW);

        // Status dot: unpowered, sensor state, or switch state.
        boolean on = d.getBoolean("on");
        // Red means unpowered. A sensor shows amber when on and dark when off. Any other device
        // shows yellow for a lit lamp, green for something else that is on, and dark when off.
        int dot = !d.getBoolean("fed") ? 0xFFFF7070
                : type.startsWith("sensor.") ? (on ? 0xFFF0C040 : 0xFF404448)
                : on ? (type.equals("lamp") ? 0xFFFFD050 : 0xFF55DD77) : 0xFF404448;
        g.fill(x + 3, ry + 3, x + 8, ry + 8, dot);

        // Name capped at 88 pixels. The status line starts at 102 and uses the remaining width, in
        // red while the device has no power.
        fit(g, Component.literal(d.getString("name")), x + 11, ry + 2, 88, 0xFFE6E6E6);
        small(g, info(d), x + 102, ry + 3, d.getBoolean("fed") ? 0xFF9AA0AA : 0xFFFF7070, 0.7F, w - 134);

        // Speakers get a test button that sends "announce". Types that are neither switchable nor
        // speakers get no control.
        if (switchable(type)) {
            drawSwitch(g, "dtoggle:" + i, x + w - 30, ry + 1, on, mx, my, canEdit);
        } else if (type.equals("speaker")) {
            button(g, "dsay:" + i, x + w - 30, ry + 1, 24, 9,
                    Component.translatable("os.laptopmod.home.test"), mx, my, canEdit);
        }
    }

    /**
     * Builds the grey summary after a rule's name from its trigger: device name plus operator for
     * sensors, device name plus card operator for card readers, an hour range for time, and a
     * weather label for anything else.
     */
    private Component summary(CompoundTag r) {
        int trig = r.getInt("trig");
        int op = r.getInt("op");
        return switch (trig) {
            case HomeRules.T_SENSOR -> {
                CompoundTag d = device(r.getLong("dev"));
                // A rule whose device no longer appears in the mirror shows the "missing" label
                // instead of a name.
                Component name = d == null ? Component.translatable("os.laptopmod.home.missing")
                        : Component.literal(d.getString("name"));
                yield Component.empty().append(name).append(" · ").append(opLabel(r, d));
            }
            case HomeRules.T_CARD -> {
                CompoundTag d = device(r.getLong("dev"));
                Component name = d == null ? Component.translatable("os.laptopmod.home.missing")
                        : Component.literal(d.getString("name"));
                Component what = Component.translatable("os.laptopmod.home.card." + op);
                yield Component.empty().append(name).append(" · ").append(what);
            }
            // With val 18 and val2 22 this reads "18:00 – 22:00".
            case HomeRules.T_TIME -> Component.literal(hhmm(r.getInt("val")) + " – " + hhmm(r.getInt("val2")));
            default -> Component.translatable("os.laptopmod.home.weather." + op);
        };
    }

    /**
     * Operators below OP_ABOVE need no threshold and show their label alone. From OP_ABOVE on, the
     * threshold is added in the sensor kind's unit format, for example the label followed by the
     * "val.<key>" text with 25.
     */
    private Component opLabel(CompoundTag r, CompoundTag sensor) {
        int op = r.getInt("op");
        Component base = Component.translatable("os.laptopmod.home.op." + op);
        // Without a device, or for a device that is not a sensor, the bare label is used.
        if (op < HomeRules.OP_ABOVE || sensor == null) return base;
        SensorBlock.Kind kind = kindOf(sensor.getString("type"));
        return kind == null ? base
                : base.copy().append(" ").append(Component.translatable("os.laptopmod.home.val." + kind.key, r.getInt("val")));
    }

    private void ruleRow(GuiGraphics g, CompoundTag r, int i, int ry, int mx, int my) {
        // Same highlight rules as device rows, with the clickable area again clear of the toggle
        // on the right.
        if (i == pickedRule) {
            g.fill(x, ry, x + w - 4, ry + ROW, 0x804A9AE0);
        } else if (inside(mx, my, x, ry, w - 36, ROW)) {
            g.fill(x, ry, x + w - 4, ry + ROW, OsApp.ROW);
        }
        area("rule:" + i, x, ry, w - 36, ROW);

        // Dark means the rule is disabled. Green means enabled and flagged "active" by the server.
        // Blue means enabled but not active.
        g.fill(x + 3, ry + 3, x + 8, ry + 8,
                !r.getBoolean("on") ? 0xFF404448 : r.getBoolean("active") ? 0xFF55DD77 : 0xFF3A6A9A);
        fit(g, Component.literal(r.getString("name")), x + 11, ry + 2, 80,
                r.getBoolean("on") ? 0xFFE6E6E6 : 0xFF9AA0AA);
        small(g, summary(r), x + 94, ry + 3, 0xFF9AA0AA, 0.7F, w - 126);
        // The toggle id carries the rule index, which clicked sends as "home_rule_toggle".
        drawSwitch(g, "rtoggle:" + i, x + w - 30, ry + 1, r.getBoolean("on"), mx, my, canEdit);
    }

    private void sceneRow(GuiGraphics g, CompoundTag s, int i, int ry, int mx, int my) {
        // The scene row's area stops 46 pixels short of the edge to leave the wider run button
        // outside it.
        if (i == pickedScene) {
            g.fill(x, ry, x + w - 4, ry + ROW, 0x804A9AE0);
        } else if (inside(mx, my, x, ry, w - 46, ROW)) {
            g.fill(x, ry, x + w - 4, ry + ROW, OsApp.ROW);
        }
        area("scene:" + i, x, ry, w - 46, ROW);

        fit(g, Component.literal(s.getString("name")), x + 4, ry + 2, 120, 0xFFE6E6E6);
        // Counts the entries in the scene's "acts" list as stored in the mirror.
        small(g, Component.translatable("os.laptopmod.home.actions", s.getList("acts", Tag.TAG_COMPOUND).size()),
                x + 128, ry + 3, 0xFF9AA0AA, 0.7F, w - 172);
        // Running needs both edit rights and hub power.
        button(g, "srun:" + i, x + w - 42, ry + 1, 36, ROW - 2,
                Component.translatable("os.laptopmod.home.run"), mx, my, canEdit && powered);
    }

    private void logRow(GuiGraphics g, CompoundTag e, int ry) {
        // The day comes from the entry, and hour and minute are zero-padded into a 46-pixel
        // column. The message to its right is translated from the entry's key with its single
        // argument.
        small(g, Component.translatable("os.laptopmod.home.log.time",
                        e.getLong("day"), String.format(Locale.ROOT, "%02d:%02d", e.getInt("hour"), e.getInt("min"))),
                x + 3, ry + 3, 0xFF9AA0AA, 0.7F, 46);
        fit(g, Component.translatable("os.laptopmod.home.log." + e.getString("key"), e.getString("arg")),
                x + 52, ry + 2, w - 58, 0xFFE6E6E6);
    }

    // ---------------------------------------------------------------------
    // Editors
    // ---------------------------------------------------------------------

    /** Header shared by both editor pages: tabs, save, cancel. */
    private void editorHeader(GuiGraphics g, int mx, int my, boolean rule) {
        // Rule editors get If and Do page tabs, with the current page's tab disabled. The scene
        // editor gets a plain title instead. Save and cancel sit at the right for both.
        if (rule) {
            button(g, "page_if", x, y, 52, LINE, Component.translatable("os.laptopmod.home.page_if"),
                    mx, my, view != View.RULE_IF);
            button(g, "page_do", x + 54, y, 52, LINE, Component.translatable("os.laptopmod.home.page_do"),
                    mx, my, view != View.RULE_DO);
        } else {
            text(g, Component.translatable("os.laptopmod.home.scene_edit"), x + 2, y + 2, 0xFFF0C040);
        }
        button(g, "save", x + w - 82, y, 40, LINE, Component.translatable("os.laptopmod.lights.save"), mx, my);
        button(g, "cancel", x + w - 40, y, 40, LINE, Component.translatable("os.laptopmod.home.cancel"), mx, my);
    }

    /** Devices selectable as a condition of the given kind. */
    private List<CompoundTag> sensors(boolean cards) {
        // With cards true only "sensor.card" devices qualify. With false every other sensor type
        // does. This matches the card and sensor triggers.
        List<CompoundTag> out = new ArrayList<>();
        for (CompoundTag d : devices) {
            String t = d.getString("type");
            if (t.startsWith("sensor.") && t.equals("sensor.card") == cards) out.add(d);
        }
        return out;
    }

    private Component devName(long pos) {
        // Unknown positions, such as a dev of 0 after a trigger change, show the "pick"
        // placeholder.
        CompoundTag d = device(pos);
        return d == null ? Component.translatable("os.laptopmod.home.pick") : Component.literal(d.getString("name"));
    }

    /**
     * Needs a non-null `edit`, which startEdit sets before switching to either rule page. `r` is
     * the running row position, moved down after each line.
     */
    private void renderRule(GuiGraphics g, int mx, int my) {
        editorHeader(g, mx, my, true);
        int r = y + LIST_TOP + 1;

        if (view == View.RULE_IF) {
            // Name and switches.
            text(g, Component.translatable("os.laptopmod.home.name"), x, r + 2, 0xFF9AA0AA);
            // The field is placed and resized every frame, because the scene editor and the device
            // bar use other spots and widths.
            showName(x + 26, r);
            nameBox.setWidth(96);
            // Both chips flip a boolean in the working copy through turn. Nothing is sent until
            // save.
            chip(g, "c_on", x + 126, r, 56,
                    Component.translatable(edit.getBoolean("on") ? "os.laptopmod.home.enabled" : "os.laptopmod.home.disabled"), mx, my);
            chip(g, "c_notify", x + 184, r, 60,
                    Component.translatable(edit.getBoolean("notify") ? "os.laptopmod.home.notify_on" : "os.laptopmod.home.notify_off"), mx, my);
            r += LINE + 2;

            // If.
            int trig = edit.getInt("trig");
            // The trigger chip cycles through HomeRules.TRIGGERS. The line below it depends on
            // which trigger is chosen.
            text(g, Component.translatable("os.laptopmod.home.if"), x, r + 2, 0xFFF0C040);
            chip(g, "c_trig", x + 30, r, 80, Component.translatable("os.laptopmod.home.trig." + trig), mx, my);
            r += LINE;
            switch (trig) {
                case HomeRules.T_SENSOR -> {
                    chip(g, "c_dev", x + 30, r, 104, devName(edit.getLong("dev")), mx, my);
                    CompoundTag d = device(edit.getLong("dev"));
                    chip(g, "c_op", x + 136, r, 52,
                            Component.translatable("os.laptopmod.home.op." + edit.getInt("op")), mx, my);
                    // The threshold stepper appears only for operators that compare against a
                    // value. It shows the raw number when the device is missing or is not a
                    // sensor.
                    if (edit.getInt("op") >= HomeRules.OP_ABOVE) {
                        SensorBlock.Kind k = d == null ? null : kindOf(d.getString("type"));
                        stepper(g, "val", x + 190, r, k == null
                                ? Component.literal(String.valueOf(edit.getInt("val")))
                                : Component.translatable("os.laptopmod.home.val." + k.key, edit.getInt("val")), mx, my);
                    }
                }
                case HomeRules.T_CARD -> {
                    chip(g, "c_dev", x + 30, r, 104, devName(edit.getLong("dev")), mx, my);
                    chip(g, "c_op", x + 136, r, 108,
                            Component.translatable("os.laptopmod.home.card." + edit.getInt("op")), mx, my);
                }
                // Two hour steppers. stepValue wraps each of them around 24 hours.
                case HomeRules.T_TIME -> {
                    text(g, Component.translatable("os.laptopmod.home.between"), x + 30, r + 2, 0xFF9AA0AA);
                    stepper(g, "val", x + 84, r, Component.literal(hhmm(edit.getInt("val"))), mx, my);
                    text(g, "–", x + 140, r + 2, 0xFF9AA0AA);
                    stepper(g, "val2", x + 150, r, Component.literal(hhmm(edit.getInt("val2"))), mx, my);
                }
                // Any trigger other than sensor, card or time is treated as weather, with a single
                // operator chip.
                default -> chip(g, "c_op", x + 30, r, 90,
                        Component.translatable("os.laptopmod.home.weather." + edit.getInt("op")), mx, my);
            }
            r += LINE + 2;

            // And.
            text(g, Component.translatable("os.laptopmod.home.and"), x, r + 2, 0xFFF0C040);
            // The extra condition chip cycles through HomeRules.WHENS.
            chip(g, "c_when", x + 30, r, 120, Component.translatable("os.laptopmod.home.when." + edit.getInt("when")), mx, my);
            r += LINE + 4;
            wrap(g, Component.translatable("os.laptopmod.home.rule_help"), x, r, w, 0xFF9AA0AA, 3);
        } else {
            // Then, the hold time, and else.
            text(g, Component.translatable("os.laptopmod.home.then"), x, r + 1, 0xFFF0C040);
            // On the Do page the "then" slots, the hold stepper and the "else" slots stack one
            // LINE apart.
            r += 10;
            // Padding the lists here means getCompound(i) finds a compound in every drawn slot.
            // The padding is written into the working copy and so is saved with it.
            ListTag then = slots(edit, "then", HomeRules.MAX_ACTIONS);
            for (int i = 0; i < HomeRules.MAX_ACTIONS; i++) {
                actionRow(g, "then", i, then.getCompound(i), r, mx, my);
                r += LINE;
            }
            text(g, Component.translatable("os.laptopmod.home.after"), x, r + 2, 0xFFF0C040);
            stepper(g, "hold", x + 54, r,
                    Component.translatable("os.laptopmod.home.seconds", edit.getInt("hold")), mx, my);
            r += LINE;
            ListTag other = slots(edit, "else", HomeRules.MAX_ACTIONS);
            for (int i = 0; i < HomeRules.MAX_ACTIONS; i++) {
                actionRow(g, "else", i, other.getCompound(i), r, mx, my);
                r += LINE;
            }
        }
    }

    private void renderScene(GuiGraphics g, int mx, int my) {
        editorHeader(g, mx, my, false);
        // The scene editor has only the name line and up to MAX_SCENE_ACTIONS action slots.
        int r = y + LIST_TOP + 1;
        text(g, Component.translatable("os.laptopmod.home.name"), x, r + 2, 0xFF9AA0AA);
        showName(x + 26, r);
        nameBox.setWidth(120);
        r += LINE + 2;

        ListTag acts = slots(edit, "acts", HomeRules.MAX_SCENE_ACTIONS);
        for (int i = 0; i < HomeRules.MAX_SCENE_ACTIONS; i++) {
            actionRow(g, "acts", i, acts.getCompound(i), r, mx, my);
            r += LINE;
        }
    }

    /** A value with - and + buttons on either side. */
    private void stepper(GuiGraphics g, String key, int sx, int sy, Component value, int mx, int my) {
        // The ids "dec:<key>" and "inc:<key>" reach stepValue through clicked. The value sits
        // between the buttons in a box at least 32 pixels wide and is centred in it. A 20-pixel
        // text gets offset (32-20)/2 = 6, and a 40-pixel text makes the box 44 wide with offset 2.
        button(g, "dec:" + key, sx, sy, 10, ROW, Component.literal("-"), mx, my, canEdit);
        int tw = font.width(value);
        int cw = Math.max(32, tw + 4);
        fit(g, value, sx + 12 + Math.max(0, (cw - tw) / 2), sy + 2, cw, 0xFFE6E6E6);
        button(g, "inc:" + key, sx + 14 + cw, sy, 10, ROW, Component.literal("+"), mx, my, canEdit);
    }

    // ---------------------------------------------------------------------
    // Actions
    // ---------------------------------------------------------------------

    private static ListTag slots(CompoundTag of, String key, int n) {
        // getList hands back a fresh list when the key is absent, so the put is what stores the
        // padding. Longer lists are never trimmed.
        ListTag list = of.getList(key, Tag.TAG_COMPOUND);
        while (list.size() < n) list.add(new CompoundTag());
        of.put(key, list);
        return list;
    }

    /** Devices that accept at least one command. */
    private List<CompoundTag> actionDevices() {
        // Only devices whose type has at least one command can be chosen as an action target.
        List<CompoundTag> out = new ArrayList<>();
        for (CompoundTag d : devices) {
            if (!SmartDevices.commands(d.getString("type")).isEmpty()) out.add(d);
        }
        return out;
    }

    private List<String> commandsOf(CompoundTag act) {
        // Groups always offer the same three commands. Devices offer their type's commands, and a
        // missing device offers none.
        if (act.getInt("t") == HomeRules.A_GROUP) return List.of("on", "off", "toggle");
        CompoundTag d = device(act.getLong("dev"));
        return d == null ? List.of() : SmartDevices.commands(d.getString("type"));
    }

    private void actionRow(GuiGraphics g, String list, int i, CompoundTag act, int ry, int mx, int my) {
        // Chip ids look like "a_t:then:2": the kind of chip, the slot list, and the slot index.
        // turnAction splits them back apart.
        String id = list + ":" + i;
        int t = act.getInt("t");
        chip(g, "a_t:" + id, x + 4, ry, 52, Component.translatable("os.laptopmod.home.target." + t), mx, my);
        switch (t) {
            case HomeRules.A_DEVICE -> chip(g, "a_i:" + id, x + 58, ry, 118, devName(act.getLong("dev")), mx, my);
            // A group or scene index at or past the end of its list shows the "pick" placeholder
            // instead of a name.
            case HomeRules.A_GROUP -> chip(g, "a_i:" + id, x + 58, ry, 118,
                    act.getInt("i") < groups.size() ? Component.literal(groups.get(act.getInt("i")).getString("name"))
                            : Component.translatable("os.laptopmod.home.pick"), mx, my);
            case HomeRules.A_SCENE -> chip(g, "a_i:" + id, x + 58, ry, 118,
                    act.getInt("i") < scenes.size() ? Component.literal(scenes.get(act.getInt("i")).getString("name"))
                            : Component.translatable("os.laptopmod.home.pick"), mx, my);
            default -> {
            }
        }
        // Only device and group targets take a command. The chip is hidden when the target offers
        // no commands.
        if (t == HomeRules.A_DEVICE || t == HomeRules.A_GROUP) {
            if (!commandsOf(act).isEmpty()) {
                chip(g, "a_c:" + id, x + 178, ry, 64,
                        Component.translatable("os.laptopmod.home.cmd." + act.getString("cmd")), mx, my);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Input
    // ---------------------------------------------------------------------

    private static int cycle(int value, int count, int step) {
        // floorMod makes a negative step wrap, so cycle(0, 3, -1) gives 2. An empty range gives 0,
        // which keeps index fields valid when a list is empty.
        return count <= 0 ? 0 : Math.floorMod(value + step, count);
    }

    /** Turns the chip with the given id by one step. */
    private void turn(String id, int step) {
        // Shared by mouse clicks (right click steps -1) and the wheel. It does nothing outside an
        // editor or without edit rights.
        if (edit == null || !canEdit) return;
        switch (id) {
            case "c_on" -> edit.putBoolean("on", !edit.getBoolean("on"));
            case "c_notify" -> edit.putBoolean("notify", !edit.getBoolean("notify"));
            case "c_trig" -> {
                // A new trigger invalidates the old operator and device, so both reset to 0. A
                // time trigger starts at 18 to 22.
                edit.putInt("trig", cycle(edit.getInt("trig"), HomeRules.TRIGGERS, step));
                edit.putInt("op", 0);
                edit.putLong("dev", 0L);
                if (edit.getInt("trig") == HomeRules.T_TIME) {
                    edit.putInt("val", 18);
                    edit.putInt("val2", 22);
                }
            }
            case "c_dev" -> {
                // Cycles through the sensors that fit the trigger. If the current device is not
                // among them, it jumps to the first one instead of stepping. With three sensors
                // and the current one at index 2, a step of 1 lands on index 0.
                List<CompoundTag> list = sensors(edit.getInt("trig") == HomeRules.T_CARD);
                if (list.isEmpty()) return;
                int at = -1;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getLong("pos") == edit.getLong("dev")) at = i;
                }
                at = at < 0 ? 0 : cycle(at, list.size(), step);
                CompoundTag d = list.get(at);
                edit.putLong("dev", d.getLong("pos"));
                // Moving to a non-numeric sensor also pulls back an operator above OP_OFF, which
                // that sensor cannot use.
                SensorBlock.Kind k = kindOf(d.getString("type"));
                // Non-numeric sensors only offer the first two ops.
                if (k != null && !k.numeric() && edit.getInt("op") > HomeRules.OP_OFF) edit.putInt("op", 0);
            }
            case "c_op" -> {
                // Numeric sensors offer four operators and non-numeric or missing ones two. Cards
                // and the weather branch cycle through three.
                int count = switch (edit.getInt("trig")) {
                    case HomeRules.T_SENSOR -> {
                        CompoundTag d = device(edit.getLong("dev"));
                        SensorBlock.Kind k = d == null ? null : kindOf(d.getString("type"));
                        yield k != null && k.numeric() ? 4 : 2;
                    }
                    case HomeRules.T_CARD -> 3;
                    default -> 3;
                };
                edit.putInt("op", cycle(edit.getInt("op"), count, step));
            }
            case "c_when" -> edit.putInt("when", cycle(edit.getInt("when"), HomeRules.WHENS, step));
            default -> {
                // Action chips carry a list and a slot in their id and are handled separately.
                if (id.startsWith("a_")) turnAction(id, step);
            }
        }
    }

    private void turnAction(String id, int step) {
        // "a_c:acts:1" splits into kind "a_c", list "acts" and slot 1. Only the scene list uses
        // the scene slot limit.
        String[] parts = id.split(":");
        int max = parts[1].equals("acts") ? HomeRules.MAX_SCENE_ACTIONS : HomeRules.MAX_ACTIONS;
        // Padding again here lets a turn resolve its slot even if the page has not drawn that list
        // since it opened.
        CompoundTag act = slots(edit, parts[1], max).getCompound(Integer.parseInt(parts[2]));
        switch (parts[0]) {
            case "a_t" -> {
                // A new target type clears the old device and index. A device target starts on the
                // first device with commands, and the command resets to the first one offered.
                act.putInt("t", cycle(act.getInt("t"), HomeRules.TARGETS, step));
                act.putLong("dev", 0L);
                act.putInt("i", 0);
                List<CompoundTag> devs = actionDevices();
                if (act.getInt("t") == HomeRules.A_DEVICE && !devs.isEmpty()) act.putLong("dev", devs.get(0).getLong("pos"));
                List<String> cmds = commandsOf(act);
                act.putString("cmd", cmds.isEmpty() ? "" : cmds.get(0));
            }
            case "a_i" -> {
                switch (act.getInt("t")) {
                    // Device targets cycle like the condition device picker. A command the new
                    // device still offers is kept, and otherwise the first one is used.
                    case HomeRules.A_DEVICE -> {
                        List<CompoundTag> devs = actionDevices();
                        if (devs.isEmpty()) return;
                        int at = -1;
                        for (int i = 0; i < devs.size(); i++) {
                            if (devs.get(i).getLong("pos") == act.getLong("dev")) at = i;
                        }
                        at = at < 0 ? 0 : cycle(at, devs.size(), step);
                        act.putLong("dev", devs.get(at).getLong("pos"));
                        List<String> cmds = commandsOf(act);
                        if (!cmds.contains(act.getString("cmd"))) {
                            act.putString("cmd", cmds.isEmpty() ? "" : cmds.get(0));
                        }
                    }
                    // Groups and scenes cycle by index, falling to 0 when their list is empty.
                    case HomeRules.A_GROUP -> act.putInt("i", cycle(act.getInt("i"), groups.size(), step));
                    case HomeRules.A_SCENE -> act.putInt("i", cycle(act.getInt("i"), scenes.size(), step));
                    default -> {
                    }
                }
            }
            case "a_c" -> {
                List<String> cmds = commandsOf(act);
                if (cmds.isEmpty()) return;
                // An unknown command starts from index 0 before stepping. With commands on, off
                // and toggle and an empty cmd, a left click gives cycle(0, 3, 1) = 1, that is
                // "off".
                int at = cmds.indexOf(act.getString("cmd"));
                act.putString("cmd", cmds.get(cycle(Math.max(0, at), cmds.size(), step)));
            }
            default -> {
            }
        }
    }

    private void stepValue(String key, int dir) {
        // Shift takes steps of ten, control a hundred.
        int step = Screen.hasControlDown() ? 100 : Screen.hasShiftDown() ? 10 : 1;
        // Control is checked before shift, so holding both steps by 100.
        switch (key) {
            case "val" -> {
                if (edit.getInt("trig") == HomeRules.T_TIME) {
                    // Hours ignore the modifier keys and wrap, so 23 + 1 gives 0 and 0 - 1 gives
                    // 23.
                    edit.putInt("val", Math.floorMod(edit.getInt("val") + dir, 24));
                } else {
                    // Thresholds move by 1, 10 or 100 and are clamped between -1000 and 1,000,000.
                    edit.putInt("val", Mth.clamp(edit.getInt("val") + dir * step, -1000, 1_000_000));
                }
            }
            case "val2" -> edit.putInt("val2", Math.floorMod(edit.getInt("val2") + dir, 24));
            // A plain click moves the hold time by 5 instead of 1. Shift and control keep 10 and
            // 100. The result is clamped between 0 and HomeRules.MAX_HOLD.
            case "hold" -> edit.putInt("hold", Mth.clamp(edit.getInt("hold") + dir * (step == 1 ? 5 : step), 0, HomeRules.MAX_HOLD));
            default -> {
            }
        }
    }

    /** Sends a command to one device. */
    private void cmd(CompoundTag d, String cmd) {
        // Device commands go by position, so they do not depend on where the device sits in the
        // mirror list.
        CompoundTag t = new CompoundTag();
        t.putLong("pos", d.getLong("pos"));
        t.putString("cmd", cmd);
        send("home_cmd", t);
    }

    /**
     * switchView runs after `edit` is set, so the name field is loaded from the working copy.
     */
    private void startEdit(View editor, CompoundTag what, int index) {
        edit = what.copy(); // the list mirror must not move under an open editor
        editIndex = index;
        switchView(editor);
    }

    private void saveEdit() {
        // The field only updates the typed text; copy it into the edited compound.
        edit.putString("name", typed.trim());
        // Both rule pages count as the rule editor, so saving from either the If or the Do page
        // sends a rule. The mirror lists are not changed here, and the saved entry only shows up
        // in the next "home_list" answer.
        CompoundTag t = new CompoundTag();
        t.putInt("index", editIndex);
        boolean rule = view != View.SCENE_EDIT;
        t.put(rule ? "rule" : "scene", edit);
        send(rule ? "home_rule_save" : "home_scene_save", t);
        edit = null;
        switchView(rule ? View.RULES : View.SCENES);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        // The id splits at its first colon, so "dtoggle:3" gives key "dtoggle" and rest "3". Mouse
        // button 1 reverses any cycling step.
        int colon = id.indexOf(':');
        String key = colon < 0 ? id : id.substring(0, colon);
        String rest = colon < 0 ? "" : id.substring(colon + 1);
        int step = mouseButton == 1 ? -1 : 1;

        // Chips turn; everything else is a button.
        if (key.startsWith("c_") || key.startsWith("a_")) {
            // Chips receive the whole id, because action chips need their list and slot parts.
            turn(id, step);
            return;
        }
        int i = -1;
        try {
            // The rest of a stepper id is a value key such as "val2", not an index. For other ids
            // a non-numeric rest ends the click.
            if (!rest.isEmpty() && !key.equals("dec") && !key.equals("inc")) i = Integer.parseInt(rest);
        } catch (NumberFormatException ignored) {
            return;
        }

        switch (key) {
            // The tab index selects the view in the same order the tabs are drawn.
            case "tab" -> switchView((new View[]{View.DEVICES, View.RULES, View.SCENES, View.LOG})[i]);
            case "hub" -> {
                // Moves to the hub after the current one in the list. When the current hub is not
                // listed, nothing changes except the cleared selections.
                for (int h = 0; h < hubs.size(); h++) {
                    if (hubs.get(h).getLong("pos") == hub) {
                        hub = hubs.get(cycle(h, hubs.size(), step)).getLong("pos");
                        break;
                    }
                }
                // Selections belong to the old hub's lists and are dropped before the refresh asks
                // for the new hub.
                pickedDevice = Long.MIN_VALUE;
                pickedScene = -1;
                pickedRule = -1;
                refresh();
            }
            case "arm" -> {
                CompoundTag t = new CompoundTag();
                // Asks for the opposite of the mirrored state. `armed` itself changes only when
                // the next list arrives.
                t.putBoolean("on", !armed);
                send("home_arm", t);
            }
            case "dev" -> {
                if (i >= devices.size()) return;
                // A device row click picks by position, and later refills keep the pick only while
                // that position still exists.
                pickedDevice = devices.get(i).getLong("pos");
                switchView(View.DEVICES); // leave the field holding the new caption
            }
            case "dtoggle" -> {
                if (i >= devices.size()) return;
                CompoundTag d = devices.get(i);
                boolean on = d.getBoolean("on");
                // Flip locally so the switch moves before the server answers.
                d.putBoolean("on", !on);
                // Locks get an explicit command from the state before the flip, so a locked one
                // (on true) is sent "unlock". Every other switchable type is sent "toggle".
                cmd(d, d.getString("type").equals("lock") ? (on ? "unlock" : "lock") : "toggle");
            }
            case "dsay" -> {
                if (i < devices.size()) cmd(devices.get(i), "announce");
            }
            case "rename" -> {
                CompoundTag t = new CompoundTag();
                t.putLong("pos", pickedDevice);
                // Sends the trimmed field text for the picked device, then drops focus so typing
                // no longer goes to the field.
                t.putString("name", typed.trim());
                send("home_rename", t);
                if (nameBox != null) nameBox.setFocused(false);
            }
            case "groups" -> send("home_groups", new CompoundTag());
            // An index at or past the end of the list clears the selection instead of picking.
            case "rule" -> pickedRule = i < rules.size() ? i : -1;
            case "scene" -> pickedScene = i < scenes.size() ? i : -1;
            case "rtoggle" -> {
                if (i >= rules.size()) return;
                // Mirror it: the list repaints before the round trip.
                rules.get(i).putBoolean("on", !rules.get(i).getBoolean("on"));
                CompoundTag t = new CompoundTag();
                t.putInt("index", i);
                // Only the index is sent, and the server's next list decides the real state.
                send("home_rule_toggle", t);
            }
            case "srun" -> {
                CompoundTag t = new CompoundTag();
                // The scene index is sent as drawn, and no local state changes.
                t.putInt("index", i);
                send("home_scene_run", t);
            }
            case "new" -> {
                CompoundTag fresh = new CompoundTag();
                if (view == View.RULES) {
                    // The default name is resolved to plain text here with a 1-based count, so a
                    // third rule starts as the translated "new_rule" text with 3. The index -1
                    // marks it as new.
                    fresh.putString("name", Component.translatable("os.laptopmod.home.new_rule", rules.size() + 1).getString());
                    fresh.putBoolean("on", true);
                    // Preselect the first non-card sensor.
                    List<CompoundTag> s = sensors(false);
                    // Starts on the first non-card sensor when any exists. Otherwise dev stays
                    // unset and the device chip shows "pick".
                    if (!s.isEmpty()) fresh.putLong("dev", s.get(0).getLong("pos"));
                    startEdit(View.RULE_IF, fresh, -1);
                } else {
                    fresh.putString("name", Component.translatable("os.laptopmod.home.new_scene", scenes.size() + 1).getString());
                    startEdit(View.SCENE_EDIT, fresh, -1);
                }
            }
            case "edit" -> {
                if (view == View.RULES && pickedRule >= 0) {
                    // Opens the picked entry's copy. editIndex keeps the index so save replaces
                    // that slot.
                    startEdit(View.RULE_IF, rules.get(pickedRule), pickedRule);
                } else if (view == View.SCENES && pickedScene >= 0) {
                    startEdit(View.SCENE_EDIT, scenes.get(pickedScene), pickedScene);
                }
            }
            case "delete" -> {
                CompoundTag t = new CompoundTag();
                if (view == View.RULES && pickedRule >= 0) {
                    // The pick is cleared at once. The row itself disappears only when the next
                    // list arrives.
                    t.putInt("index", pickedRule);
                    send("home_rule_delete", t);
                    pickedRule = -1;
                } else if (view == View.SCENES && pickedScene >= 0) {
                    t.putInt("index", pickedScene);
                    send("home_scene_delete", t);
                    pickedScene = -1;
                }
            }
            case "page_if" -> {
                // Page changes inside the rule editor skip switchView, so the working copy and the
                // typed name stay as they are.
                view = View.RULE_IF;
                hoverChip = null;
            }
            case "page_do" -> {
                view = View.RULE_DO;
                hoverChip = null;
                // The Do page draws no name field, so focus is dropped to stop keys reaching the
                // hidden box.
                if (nameBox != null) nameBox.setFocused(false);
            }
            case "save" -> saveEdit();
            case "cancel" -> {
                // Cancel discards the working copy and returns to the list matching the editor
                // type, with no request sent.
                boolean rule = view != View.SCENE_EDIT;
                edit = null;
                switchView(rule ? View.RULES : View.SCENES);
            }
            // `rest` here is the value key, such as "val" or "hold", carried in the stepper's id.
            case "dec", "inc" -> stepValue(rest, key.equals("inc") ? 1 : -1);
            default -> {
            }
        }
    }

    /** The wheel turns the chip it points at, where it otherwise scrolls. */
    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Wheel up (positive delta) steps backward, the same as a right click, and wheel down
        // steps forward.
        if (hoverChip != null) {
            turn(hoverChip, delta > 0 ? -1 : 1);
            return true;
        }
        // Otherwise the list moves one row per notch against the wheel direction and is clamped.
        // The event is always reported as handled.
        scroll -= (int) Math.signum(delta);
        clampScroll();
        return true;
    }
}
