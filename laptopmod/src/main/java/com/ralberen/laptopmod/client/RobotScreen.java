/*
 * Draws the robot panel on top of the shared panel background: an outline around the menu's
 * selected slot in a four-column grid, a battery bar whose length and colour come from the menu's
 * charge fraction, and wrapped status text coloured by the menu's status string. Two buttons
 * labelled start and stop are added in init with the values 0 and 1.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.mcu.RobotMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Robot panel: battery bar + program status, with start/stop buttons. */
public class RobotScreen extends PanelScreen<RobotMenu> {
    private static final int INFO_X = 84;

    public RobotScreen(RobotMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 186, 104);
    }

    @Override
    protected void init() {
        super.init();
        menuButton(Component.translatable("os.laptopmod.ide.start"), INFO_X, 76, 42, 14, 0);
        menuButton(Component.translatable("os.laptopmod.ide.stop"), INFO_X + 46, 76, 42, 14, 1);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        super.renderBg(g, partialTick, mouseX, mouseY);
        int x = leftPos;
        int y = topPos;
        // frame around the selected slot of the 4-wide grid
        int s = menu.selected();
        // Slot index to grid cell on an 18 px pitch; for example s = 5 gives column 1, row 1, so
        // sx = x + 26 and sy = y + 36.
        int sx = x + 8 + (s % 4) * 18;
        int sy = y + 18 + (s / 4) * 18;
        g.renderOutline(sx - 2, sy - 2, 20, 20, 0xFFF0C040);
        // battery bar
        int bx = x + INFO_X, by = y + 30, bw = 84;
        // A dark backing one pixel wider on each side than the 6 px bar, so even an empty bar
        // shows its frame.
        g.fill(bx - 1, by - 1, bx + bw + 1, by + 7, 0xFF101218);
        float f = menu.charge();
        // Fill length is round(84 × charge), so a charge of 0.5 gives 42 px; the colour is red
        // below 0.15, gold below 0.4 and green from 0.4 up.
        g.fill(bx, by, bx + Math.round(bw * f), by + 6,
                f < 0.15f ? 0xFFFF7070 : f < 0.4f ? 0xFFF0C040 : 0xFF55DD77);
        g.fill(bx, by, bx + Math.round(bw * f), by + 1, 0x60FFFFFF); // glow
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        super.renderLabels(g, mouseX, mouseY);
        g.drawString(font, Component.translatable("gui.laptopmod.robot.battery", menu.energy()),
                INFO_X, 20, 0xFF9AA0AA, false);
        String st = menu.status();
        // The "error" status uses its own key; every other status builds its key from the status
        // string, and each variant gets the current line as an argument.
        Component status = st.equals("error")
                ? Component.translatable("gui.laptopmod.robot.error", menu.line())
                : Component.translatable("os.laptopmod.ide.st." + st, menu.line());
        // Statuses not listed here fall back to grey.
        int color = switch (st) {
            case "running", "waiting" -> 0xFF55DD77;
            case "paused" -> 0xFFF0C040;
            case "error" -> 0xFFFF7070;
            default -> 0xFF9AA0AA;
        };
        drawWrapped(g, status, INFO_X, 42, 88, color);
        if (menu.drone) { // drones show a hint below the slot grid
            drawWrapped(g, Component.translatable("gui.laptopmod.robot.drone_hint"),
                    8, 40, 72, 0xFF9AA0AA);
        }
    }

    /**
     * Splits the text into lines no wider than w px and stacks them 9 px apart, with no limit on
     * how many lines are drawn.
     */
    private void drawWrapped(GuiGraphics g, Component t, int tx, int ty, int w, int color) {
        for (var line : font.split(t, w)) {
            g.drawString(font, line, tx, ty, color, false);
            ty += 9;
        }
    }
}
