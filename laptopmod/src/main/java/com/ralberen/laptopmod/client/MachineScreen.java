/*
 * Draws a machine panel whose state comes from MachineMenu on every frame. The background shows a
 * four-blade fan for the air filter and a progress bar with an end block for every other type. The
 * labels choose one status line by priority: problem 1, then problem 2, then the air filter, then
 * working with a percentage, and otherwise an idle text keyed by the type id. Lithography machines
 * get a second line about clean or dirty air, and drawFit shrinks any line that is too wide.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.electronics.MachineBlock;
import com.ralberen.laptopmod.electronics.MachineMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class MachineScreen extends PanelScreen<MachineMenu> {
    public MachineScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 178, 96);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        super.renderBg(g, pt, mx, my);
        int x = leftPos;
        int y = topPos;
        if (menu.type == MachineBlock.Type.AIR_FILTER) {
            int cx = x + 88;
            int cy = y + 50;
            g.fill(cx - 20, cy - 20, cx + 20, cy + 20, 0xFF22252C);
            // Any problem value other than 0 counts as stopped here, while the labels only tell
            // apart values 1 and 2.
            boolean on = menu.problem() == 0;
            // Fan blades rotate only while the filter runs.
            long t = on ? (System.currentTimeMillis() / 60L) % 4 : 0;
            for (int i = 0; i < 4; i++) {
                // a picks each blade's direction: 0 is right, 1 down, 2 left, 3 up. The zero axis
                // is padded by 3 px on both sides, so a = 0 gives the rectangle cx..cx+16 by
                // cy-3..cy+3.
                int a = (int) ((i + t) % 4);
                int dx = a == 0 ? 1 : a == 2 ? -1 : 0;
                int dy = a == 1 ? 1 : a == 3 ? -1 : 0;
                g.fill(cx + Math.min(0, dx * 16) - (dx == 0 ? 3 : 0), cy + Math.min(0, dy * 16) - (dy == 0 ? 3 : 0),
                        cx + Math.max(0, dx * 16) + (dx == 0 ? 3 : 0), cy + Math.max(0, dy * 16) + (dy == 0 ? 3 : 0),
                        on ? 0xFF9CC8E8 : 0xFF5A606C);
            }
            // Hub square drawn last so it covers where the blades meet.
            g.fill(cx - 3, cy - 3, cx + 3, cy + 3, 0xFF3A3E48);
        } else {
            int ax = x + 70;
            int ay = y + 46;
            g.fill(ax, ay, ax + 36, ay + 6, 0xFF24262C);
            // Fill width is round(36 * progress), so 0.5 gives 18 px; the fill turns grey while
            // not working.
            g.fill(ax, ay, ax + Math.round(36 * menu.progress()), ay + 6,
                    menu.working() ? GOOD : 0xFF5A606C);
            // A 4 px block just past the bar's end that reaches 3 px above and below it.
            g.fill(ax + 36, ay - 3, ax + 40, ay + 9, 0xFF24262C);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        super.renderLabels(g, mx, my);
        Component status;
        int color;
        // Problems are checked first, so they override the filtering, working and idle texts.
        if (menu.problem() == 1) {
            status = Component.translatable("gui.laptopmod.machine.no_power");
            color = BAD;
        } else if (menu.problem() == 2) {
            status = Component.translatable("gui.laptopmod.machine.full");
            color = WARN;
        } else if (menu.type == MachineBlock.Type.AIR_FILTER) {
            // Passes the fixed values 50 and 8 to the translation rather than values read from the
            // menu.
            status = Component.translatable("gui.laptopmod.machine.filtering", 50, 8);
            color = GOOD;
        } else if (menu.working()) {
            status = Component.translatable("gui.laptopmod.machine.working", Math.round(menu.progress() * 100));
            color = GOOD;
        } else {
            // The key suffix is the type's id, so every type that can be idle needs its own
            // translation.
            status = Component.translatable("gui.laptopmod.machine.idle." + menu.type.id);
            color = DIM;
        }
        drawFit(g, status, 8, 18, 160, color);
        if (menu.type == MachineBlock.Type.LITHOGRAPHY) {
            drawFit(g, Component.translatable(menu.cleanAir() ? "gui.laptopmod.machine.clean"
                            : "gui.laptopmod.machine.dirty", Math.round(40.0F)),
                    8, 76, 160, menu.cleanAir() ? GOOD : WARN);
        }
    }

    /**
     * Draws text at full size when it fits, otherwise scaled by maxW / width with a floor of 0.5;
     * width 200 in 160 gives 0.8. The translation is applied before the scale, so x and y stay in
     * unscaled pixels.
     */
    private void drawFit(GuiGraphics g, Component t, int x, int y, int maxW, int color) {
        int w = font.width(t);
        if (w <= maxW) {
            g.drawString(font, t, x, y, color, false);
            return;
        }
        float s = Math.max(0.5F, (float) maxW / w);
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(s, s, 1);
        g.drawString(font, t, 0, 0, color, false);
        g.pose().popPose();
    }
}
