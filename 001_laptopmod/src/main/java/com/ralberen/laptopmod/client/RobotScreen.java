/*
 * Draws the robot panel on top of the shared PanelScreen frame and reads every value it shows from
 * the menu on each frame: selected(), charge(), energy(), status() and line(). Two buttons send
 * ids 0 and 1 to the menu. The background adds an outline around the selected slot and a battery
 * gauge, and the labels add an energy line and a coloured status text wrapped to width. When the
 * menu's drone flag is set, the slot outline is skipped and a hint text fills the left area
 * instead.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.mcu.RobotMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public class RobotScreen extends PanelScreen<RobotMenu> {
    /**
     * Left edge of the info column in panel coordinates, shared by the start button, the battery
     * gauge and the label texts.
     */
    private static final int INFO_X = 84;

    public RobotScreen(RobotMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 186, 104);
    }

    @Override
    protected void init() {
        super.init();
        // Ids 0 and 1 reach the menu through PanelScreen.press, so swapping them swaps what the
        // two buttons do.
        menuButton(Component.translatable("os.laptopmod.ide.start"), 84, 76, 42, 14, 0);
        menuButton(Component.translatable("os.laptopmod.ide.stop"), 130, 76, 42, 14, 1);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        super.renderBg(g, pt, mx, my);
        int x = leftPos;
        int y = topPos;
        // Outline around the selected slot.
        if (!menu.drone) {
            int s = menu.selected();
            // Slots sit four per row, 18 px apart, starting at (8, 18); selected 5 gives column 1,
            // row 1, so sx = x + 26 and sy = y + 36, and the 20x20 outline reaches 2 px past the
            // 16 px slot on each side.
            int sx = x + 8 + (s % 4) * 18;
            int sy = y + 18 + (s / 4) * 18;
            g.renderOutline(sx - 2, sy - 2, 20, 20, WARN);
        }
        // Battery.
        int bx = x + INFO_X;
        int by = y + 30;
        int bw = 84;
        // Dark frame one pixel larger on every side than the 84x6 bar drawn next.
        g.fill(bx - 1, by - 1, bx + bw + 1, by + 7, 0xFF101218);
        float f = menu.charge();
        // Fill width is round(84 * charge), so a charge of 0.5 fills 42 px; the colour is BAD
        // below 0.15, WARN below 0.4 and GOOD otherwise.
        g.fill(bx, by, bx + Math.round(bw * f), by + 6, f < 0.15F ? BAD : f < 0.4F ? WARN : GOOD);
        // Translucent one-pixel highlight along the top row of the filled part only.
        g.fill(bx, by, bx + Math.round(bw * f), by + 1, 0x60FFFFFF);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        super.renderLabels(g, mx, my);
        g.drawString(font, Component.translatable("gui.laptopmod.robot.battery", menu.energy()),
                INFO_X, 20, DIM, false);
        String st = menu.status();
        // Every status except "error" builds its key from the status string, so each status the
        // menu can report needs a matching translation; both keys receive line() as their
        // argument.
        Component status = st.equals("error")
                ? Component.translatable("gui.laptopmod.robot.error", menu.line())
                : Component.translatable("os.laptopmod.ide.st." + st, menu.line());
        int color = switch (st) {
            case "running", "waiting" -> GOOD;
            case "error" -> BAD;
            default -> DIM;
        };
        drawWrapped(g, status, INFO_X, 42, 88, color);
        if (menu.drone) {
            drawWrapped(g, Component.translatable("gui.laptopmod.robot.drone_hint"),
                    8, 20, 72, DIM);
        }
    }

    private void drawWrapped(GuiGraphics g, Component t, int tx, int ty, int w, int color) {
        // font.split breaks the text into lines no wider than w, and each line is drawn 9 px below
        // the one before.
        for (FormattedCharSequence line : font.split(t, w)) {
            g.drawString(font, line, tx, ty, color, false);
            ty += 9;
        }
    }
}
