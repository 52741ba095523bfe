/*
 * Client overlay for the laptop assembly mode: a right-hand panel lists the player's parts, and
 * the 3D view shows screws and bays, which are picked by casting the mouse ray into them. Clicks,
 * drags, scrolls and held movement keys are passed on to AssemblyMode. refresh rebuilds the panel
 * list on init and on every tick, and pick recomputes what the mouse is over on each move, release
 * and click. render draws the panel, the close button, a hint for the current stage and a tooltip
 * for the hovered bay. The hover and selection indices are static, so the constructor resets them.
 */
package com.ralberen.laptopmod.client.assembly;

import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartRules;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.item.PowerSaverItem;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class AssemblyScreen extends Screen {
    /**
     * Width of the part panel, with the height of one list row.
     */
    private static final int PANEL_W = 150;
    private static final int ROW = 22;

    private static final int GOLD = 0xFFE2B33C;
    private static final int SOFT = 0xFFBFD7EE;
    private static final int GREY = 0xFF7C8796;
    private static final int PANEL = 0xD8101820;

    /**
     * Static so package code such as selectedFits can read them; -1 means nothing. selectedInv is
     * an inventory slot index, not a panel row index.
     */
    static int hoveredSlot = -1;
    static int hoveredScrew = -1;
    static int selectedInv = -1;

    /**
     * A null reason marks a selectable row; a non-null reason greys the row out and is shown
     * beneath the part name and as its tooltip.
     */
    private record Entry(int invSlot, ItemStack stack, Component reason) {}

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Index of the first visible entry.
     */
    private int scroll;
    /**
     * Set only by closeQuietly, to let onClose really close the screen.
     */
    private boolean quiet;
    private boolean turning;
    /**
     * Total right-drag movement since the button was pressed; turning starts once it passes 2.
     */
    private double dragged;

    AssemblyScreen() {
        super(Component.translatable("gui.laptopmod.assembly.title"));
        selectedInv = -1;
        hoveredScrew = hoveredSlot = -1;
    }

    /** True when the selected stack may go into slot. */
    static boolean selectedFits(int slot) {
        // Outside the OPEN stage, or with nothing selected, no slot counts as a fit.
        if (selectedInv < 0 || AssemblyMode.stage != AssemblyMode.Stage.OPEN) return false;
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && AssemblyMode.fits(slot, mc.player.getInventory().getItem(selectedInv));
    }

    private static boolean isPart(ItemStack s) {
        return s.getItem() instanceof PartItem || s.getItem() instanceof PowerSaverItem;
    }

    /**
     * Rebuilds the list in two passes: parts that fit some slot are appended directly, and
     * rejected parts are gathered in a second list that is appended after them.
     */
    private void refresh() {
        entries.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Inventory inv = mc.player.getInventory();
        List<Entry> later = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !isPart(s)) continue;
            // Parts that fit some slot come first as selectable rows; the rest
            // follow, greyed, with the reason they can't go in.
            boolean fitsSomewhere = false;
            // Slot indices run from 0 to 21, and the scan stops at the first slot that fits.
            for (int slot = 0; slot < 22 && !fitsSomewhere; slot++) {
                fitsSomewhere = AssemblyMode.fits(slot, s);
            }
            if (fitsSomewhere) {
                entries.add(new Entry(i, s, null));
            } else {
                // When no specific rejection applies, the part is assumed blocked only by occupied
                // slots.
                Component why = PartRules.rejectAnywhere(AssemblyMode.kind, AssemblyMode.tier,
                        AssemblyMode.parts, s);
                later.add(new Entry(i, s,
                        why != null ? why : Component.translatable("gui.laptopmod.assembly.slot_taken")));
            }
        }
        entries.addAll(later);
        // Clamps scroll to the new list. With 3 entries and 10 visible rows, min gives -7 and max
        // lifts it to 0.
        scroll = Math.max(0, Math.min(scroll, entries.size() - visibleRows()));
        // Drops the selection once its inventory slot no longer holds a selectable part, for
        // example after the stack was installed or moved.
        if (selectedInv >= 0 && entries.stream().noneMatch(e -> e.invSlot == selectedInv && e.reason == null)) {
            selectedInv = -1;
        }
    }

    @Override
    public void tick() {
        // Refreshing every tick keeps the panel in step with inventory changes made elsewhere.
        refresh();
        // Held movement keys pan the view.
        long window = minecraft.getWindow().getWindow();
        Options o = minecraft.options;
        // Opposing keys held together cancel to 0.
        int dx = (down(window, o.keyRight) ? 1 : 0) - (down(window, o.keyLeft) ? 1 : 0);
        int dy = (down(window, o.keyUp) ? 1 : 0) - (down(window, o.keyDown) ? 1 : 0);
        if (dx != 0 || dy != 0) AssemblyMode.panBy(dx, dy);
    }

    private static boolean down(long window, KeyMapping key) {
        InputConstants.Key k = key.getKey();
        // Only keyboard bindings are polled, so a movement key bound to a mouse button does not
        // pan.
        return k.getType() == InputConstants.Type.KEYSYM
                && InputConstants.isKeyDown(window, k.getValue());
    }

    @Override
    protected void init() {
        refresh();
    }

    private boolean overPanel(double mx) {
        // The panel area includes the 6 pixel margin left of the panel.
        return mx >= width - PANEL_W - 6;
    }

    private int[] closeButton() {
        // Returned as {x, y, width, height}; mouseClicked and render both use it, so the clickable
        // area matches the drawn one.
        return new int[] { width - PANEL_W - 2, height - 28, PANEL_W - 4, 18 };
    }

    // ---- 3D picking ----

    private void pick(double mx, double my) {
        // Cleared first so that each early return leaves nothing hovered.
        hoveredScrew = hoveredSlot = -1;
        // Picking is skipped over the panel, while the view is still below 1, and during a
        // drag-turn.
        if (overPanel(mx) || AssemblyMode.view(0f) < 1f || turning) return;
        Vec3[] ray = AssemblyMode.ray(mx, my, width, height);
        AssemblyLayout l = AssemblyMode.layout;

        double best = Double.MAX_VALUE;
        if (AssemblyMode.stage == AssemblyMode.Stage.SCREWS) {
            // The ray is moved into the cover's local space, where the screw coordinates are
            // given.
            Vec3[] r = AssemblyMode.local(ray, AssemblyMode.coverSpace(0f));
            // Skip screws already set aside: out screws must not steal picks.
            float y = l.screwY();
            for (int i = 0; i < l.screws.length; i++) {
                if (AssemblyMode.screwOut[i] >= 0) continue;
                float u = l.screws[i][0], v = l.screws[i][1];
                // Each screw is a box 1.5 units wide around its centre, reaching from 0.2 below to
                // 0.8 above the screw height.
                double d = AssemblyMode.hit(r, AssemblyMode.box(u - 0.75f, y - 0.2f, v - 0.75f,
                        u + 0.75f, y + 0.8f, v + 0.75f));
                // A negative hit means a miss; otherwise the nearest screw wins.
                if (d >= 0 && d < best) {
                    best = d;
                    hoveredScrew = i;
                }
            }
            return;
        }
        if (AssemblyMode.stage != AssemblyMode.Stage.OPEN) return;

        // Among slots hit within a small margin of the nearest one, the highest
        // level wins, then the nearest.
        Vec3[][] rays = { AssemblyMode.local(ray, AssemblyMode.space(0, 0f)),
                AssemblyMode.local(ray, AssemblyMode.space(1, 0f)) };
        ItemStack sel = selectedInv >= 0 && minecraft.player != null
                ? minecraft.player.getInventory().getItem(selectedInv) : ItemStack.EMPTY;
        double[] dist = new double[l.places.length];
        Arrays.fill(dist, -1);
        for (int slot = 0; slot < l.places.length; slot++) {
            AssemblyLayout.Place p = l.places[slot];
            if (p == null || !PartRules.slotExists(l.kind, slot)) continue;
            boolean filled = !AssemblyMode.parts.get(slot).isEmpty();
            // While a part is selected, only slots it fits can be hovered, so clicks go only to
            // valid targets.
            if (!sel.isEmpty() && !AssemblyMode.fits(slot, sel)) continue;
            float y = l.levelY(p);
            // An occupied bay is as tall as the part in it, and an empty one uses a fixed 0.8.
            float top = filled ? AssemblyRenderer.partHeight(l, p) : 0.8f;
            dist[slot] = AssemblyMode.hit(rays[p.space()],
                    AssemblyMode.box(p.u0(), y - 0.3f, p.v0(), p.u1(), y + top, p.v1()));
            if (dist[slot] >= 0 && dist[slot] < best) best = dist[slot];
        }
        int bestLevel = -1;
        for (int slot = 0; slot < l.places.length; slot++) {
            // Slots within 0.06 of the nearest hit compete. With the nearest at 5.00, a
            // higher-level slot at 5.05 wins and one at 5.07 is left out.
            if (dist[slot] < 0 || dist[slot] > best + 0.06) continue;
            int level = l.places[slot].level();
            // dist[hoveredSlot] is read only when level equals bestLevel, which needs bestLevel of
            // at least 0, so hoveredSlot has already been set.
            if (level > bestLevel || (level == bestLevel && dist[slot] < dist[hoveredSlot])) {
                bestLevel = level;
                hoveredSlot = slot;
            }
        }
    }

    // ---- input ----

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // A right drag in the OPEN stage outside the panel turns the laptop, and it is consumed
        // even below the threshold.
        if (button == 1 && !overPanel(mx) && AssemblyMode.stage == AssemblyMode.Stage.OPEN) {
            dragged += Math.abs(dx) + Math.abs(dy);
            if (dragged > 2) {
                turning = true;
                hoveredSlot = -1;
                // Hover is cleared while turning because pick returns early in that state.
                AssemblyMode.turnBy(dx, dy);
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (button == 1) {
            // No drag -> a still right-click over the desk deselects the part;
            // over the panel it's a stray click, not a command to the desk.
            // The selection survives turning the laptop either way.
            if (!turning && !overPanel(mx)) selectedInv = -1;
            turning = false;
            dragged = 0;
            // Re-picks at once, since hover was cleared during the turn.
            pick(mx, my);
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public void mouseMoved(double mx, double my) {
        pick(mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int[] b = closeButton();
        if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) {
            AssemblyMode.requestClose();
            return true;
        }
        if (overPanel(mx)) {
            // Rows start 34 pixels down. With my = 80 and scroll = 2, (80 - 34) / 22 gives 2, so i
            // = 4.
            int i = (int) ((my - 34) / ROW) + scroll;
            if (my >= 34 && i >= 0 && i < entries.size()) {
                Entry e = entries.get(i);
                // Clicking the selected row again deselects it; greyed rows cannot be selected.
                if (e.reason == null) selectedInv = selectedInv == e.invSlot ? -1 : e.invSlot;
            }
            return true;
        }
        // Right clicks never reach picking or installing.
        if (button == 1) {
            dragged = 0;
            turning = false;
            return true; // press arms the drag-turn; the release decides
        }
        // Picks at the click position so the action does not depend on an earlier mouseMoved.
        pick(mx, my);
        if (hoveredScrew >= 0) {
            AssemblyMode.clickScrew(hoveredScrew);
        } else if (hoveredSlot >= 0 && AssemblyMode.stage == AssemblyMode.Stage.OPEN) {
            boolean filled = !AssemblyMode.parts.get(hoveredSlot).isEmpty();
            // Installing into an empty bay uses up the selection.
            if (selectedInv >= 0 && !filled) {
                AssemblyMode.install(hoveredSlot, selectedInv);
                selectedInv = -1;
            } else if (filled && !(hoveredSlot == 0 && AssemblyMode.boardLocked())) {
                AssemblyMode.remove(hoveredSlot);
            }
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (overPanel(mx)) {
            // One row per wheel notch; positive dy scrolls up. The result is clamped to between 0
            // and entries minus visible rows.
            scroll = Math.max(0, Math.min(Math.max(0, entries.size() - visibleRows()), scroll - (int) Math.signum(dy)));
        } else {
            // Outside the panel the wheel zooms the 3D view instead.
            AssemblyMode.zoomBy(dy);
        }
        return true;
    }

    private int visibleRows() {
        // Rows that fit between the 34 pixel header and the 36 pixel footer that holds the close
        // button, never fewer than 1.
        return Math.max(1, (height - 34 - 36) / ROW);
    }

    // ---- closing ----

    @Override
    public void onClose() {
        // A normal close, such as Escape, is passed to AssemblyMode; only closeQuietly closes the
        // screen directly.
        if (!quiet) AssemblyMode.requestClose();
        else super.onClose();
    }

    void closeQuietly() {
        quiet = true;
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No background: the 3D view shows through.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Nothing but the base screen is drawn until a layout exists.
        if (AssemblyMode.layout == null) return;

        int px = width - PANEL_W - 6;
        g.fill(px, 0, width, height, PANEL);
        g.drawString(font, Component.translatable("gui.laptopmod.assembly.parts"),
                px + 6, 8, GOLD);
        g.drawString(font, Component.translatable("gui.laptopmod.assembly.kind." + AssemblyMode.kind.id),
                px + 6, 20, GREY);

        int y = 34;
        if (entries.isEmpty()) {
            g.drawWordWrap(font, Component.translatable("gui.laptopmod.assembly.no_parts"),
                    px + 6, y, PANEL_W - 10, GREY);
        }
        // Stops before a row would overlap the bottom 36 pixels; the increment moves both the
        // index and y.
        for (int i = scroll; i < entries.size() && y + ROW <= height - 36; i++, y += ROW) {
            Entry e = entries.get(i);
            boolean sel = e.invSlot == selectedInv;
            boolean over = mouseX >= px && mouseY >= y && mouseY < y + ROW;
            // Green marks the selected row, and the white hover tint appears only on selectable
            // rows.
            if (sel) g.fill(px + 2, y, width - 2, y + ROW - 2, 0x8038D07A);
            else if (over && e.reason == null) g.fill(px + 2, y, width - 2, y + ROW - 2, 0x40FFFFFF);

            g.renderItem(e.stack, px + 4, y + 2);
            String name = font.plainSubstrByWidth(e.stack.getHoverName().getString(), 120);
            g.drawString(font, name, px + 24, y + 2, e.reason != null ? GREY : 0xFFFFFFFF);
            // Selectable rows name the first slot the part fits, or nothing if it fits no slot by
            // now.
            Component sub = e.reason != null ? e.reason
                    : slotName(firstFit(e.stack));
            g.drawString(font, font.plainSubstrByWidth(sub.getString(), 120), px + 24, y + 11,
                    e.reason != null ? 0xFF8A6A6A : 0xFF7FD89A);
            if (over && e.reason != null) g.renderTooltip(font, e.reason, mouseX, mouseY);
        }

        int[] b = closeButton();
        boolean overClose = mouseX >= b[0] && mouseX < b[0] + b[2] && mouseY >= b[1] && mouseY < b[1] + b[3];
        g.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], overClose ? 0xFF3A6EA8 : 0xFF24496E);
        g.renderOutline(b[0], b[1], b[2], b[3], GOLD);
        g.drawCenteredString(font, Component.translatable("gui.laptopmod.assembly.close"),
                b[0] + b[2] / 2, b[1] + 5, 0xFFFFFFFF);

        // ---- bottom hint ----
        Component hint = switch (AssemblyMode.stage) {
            case INTRO, SCREWS -> Component.translatable("gui.laptopmod.assembly.hint.screws",
                    AssemblyMode.screwsLeft());
            case LIFT -> Component.translatable("gui.laptopmod.assembly.hint.lift");
            case OPEN -> turning ? Component.translatable("gui.laptopmod.assembly.hint.turn")
                    : (selectedInv >= 0 ? Component.translatable("gui.laptopmod.assembly.hint.place")
                    : Component.translatable("gui.laptopmod.assembly.hint.open"));
            case CLOSING -> Component.translatable("gui.laptopmod.assembly.hint.closing");
            case OUTRO -> Component.empty();
        };
        // The hint is centred in the area left of the panel, and its box is 12 pixels wider than
        // the text.
        int cx = (width - PANEL_W - 6) / 2;
        int hw = font.width(hint) + 12;
        // OUTRO gives an empty hint, so no box is drawn.
        if (!hint.getString().isEmpty()) {
            g.fill(cx - hw / 2, height - 30, cx + hw / 2, height - 14, 0xB0101820);
            g.drawCenteredString(font, hint, cx, height - 26, SOFT);
        }

        // ---- hovered bay tooltip ----
        if (hoveredSlot >= 0 && !overPanel(mouseX)) {
            List<Component> lines = new ArrayList<>();
            lines.add(slotName(hoveredSlot));
            ItemStack in = AssemblyMode.parts.get(hoveredSlot);
            if (!in.isEmpty()) {
                lines.add(in.getHoverName());
                // The tooltip follows the same rules as mouseClicked: the board is locked, a
                // filled bay can be removed, and an empty bay takes the selected part.
                if (hoveredSlot == 0 && AssemblyMode.boardLocked()) {
                    lines.add(Component.translatable("gui.laptopmod.assembly.board_last")
                            .withStyle(s -> s.withColor(0xFF6A6A)));
                } else {
                    lines.add(Component.translatable("gui.laptopmod.assembly.click_remove")
                            .withStyle(s -> s.withColor(0xFFB070)));
                }
            } else if (selectedFits(hoveredSlot)) {
                lines.add(Component.translatable("gui.laptopmod.assembly.click_place")
                        .withStyle(s -> s.withColor(0x7FD89A)));
            } else {
                lines.add(Component.translatable("gui.laptopmod.assembly.empty")
                        .withStyle(s -> s.withColor(0x8E9BB0)));
            }
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    /**
     * Returns the lowest slot the stack fits, or -1, for which slotName gives an empty component.
     */
    private static int firstFit(ItemStack s) {
        for (int slot = 0; slot < 22; slot++) {
            if (AssemblyMode.fits(slot, s)) return slot;
        }
        return -1;
    }

    /**
     * Builds a numbered slot label. Slot 21 and slots 14 to 15 are special-cased before the
     * storage and type lookups.
     */
    static Component slotName(int slot) {
        if (slot < 0) return Component.empty();
        String key;
        int n = 0;
        if (slot == 21) key = "saver";
        else if (slot >= 14 && slot < 16) {
            key = "m2";
            n = slot - 14 + 1;
        } else if (LaptopStorage.storageOrdinal(slot) >= 0) {
            key = "storage";
            n = LaptopStorage.storageOrdinal(slot) + 1;
        } else {
            PartType type = PartRules.slotType(AssemblyMode.kind, slot);
            key = type == null ? "saver" : type.id;
            // Numbers count from each type's first slot: CPU from 1, RAM from 5, GPU from 11,
            // cooler from 16. RAM in slot 7 gives 3.
            if (type == PartType.CPU) n = slot - 1 + 1;
            else if (type == PartType.RAM) n = slot - 5 + 1;
            else if (type == PartType.GPU) n = slot - 11 + 1;
            else if (type == PartType.COOLER) n = slot - 16 + 1;
            else if (type == PartType.PSU) n = slot == 20 ? 2 : 1;
        }
        return Component.translatable("gui.laptopmod.assembly.slot." + key, n);
    }

}
