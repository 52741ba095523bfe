/*
 * Lays out a workbench panel with eight table-entry buttons in two columns of four, a row of
 * preset buttons, an etch button and a clear button, each sending its numeric id to the menu
 * through menuButton. Drawing happens in three passes: renderBg paints the board and row stripes,
 * renderLabels writes each entry's input bits and the table summary, and render paints each
 * entry's output bit from menu.table() over its button. containerTick keeps the etch button's
 * enabled state in step with the menu.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.electronics.CustomIcBlock;
import com.ralberen.laptopmod.electronics.WorkbenchMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * GUI body of a workbench: the 8-entry table editor with preset and etch buttons. Button clicks
 * are sent to the menu as ids.
 */
public class WorkbenchScreen extends PanelScreen<WorkbenchMenu> {

    /** Top of the table editor, local to the panel. */
    private static final int TABLE_Y = 17;
    private static final int ROW_H = 13;
    private Button etch;

    public WorkbenchScreen(WorkbenchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 222, 140);
    }

    @Override
    protected void init() {
        super.init();
        for (int i = 0; i < 8; i++) {
            int col = i / 4;
            int row = i % 4;
            // Entry i goes to column i/4 and row i%4 and sends id i. For example, i=5 gives column
            // 1, row 1, so the button sits at x 134, y 30.
            menuButton(Component.empty(), 50 + col * 84, TABLE_Y + row * ROW_H, 20, 11, 0 + i);
        }

        String[] presets = CustomIcBlock.Presets.NAMES;
        for (int i = 0; i < presets.length; i++) {
            // Preset i sits at x 8+27i with id 100+i. A width of 25 on a 27 step leaves a 2 pixel
            // gap between presets.
            Button b = menuButton(Component.translatable("gui.laptopmod.workbench.preset."
                            + presets[i] + ".short"),
                    8 + i * 27, 70, 25, 12, 100 + i);
            b.setTooltip(Tooltip.create(
                    Component.translatable("gui.laptopmod.workbench.preset." + presets[i])));
        }
        etch = menuButton(Component.translatable("gui.laptopmod.workbench.etch"),
                80, 92, 54, 16, 200);
        etch.setTooltip(Tooltip.create(Component.translatable("gui.laptopmod.workbench.etch.tip",
                4, 2)));
        menuButton(Component.translatable("gui.laptopmod.workbench.clear"), 136, 3, 34, 11, WorkbenchMenu.CLEAR);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Checked every tick, so the button's state follows whatever the menu currently reports.
        etch.active = menu.canEtch();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        // Output cells drawn over the entry toggle buttons.
        int table = menu.table();
        for (int i = 0; i < 8; i++) {
            int col = i / 4;
            int row = i % 4;
            // Bit i of the table is entry i's output. A table of 6 (binary 110) lights entries 1
            // and 2.
            boolean on = (table >> i & 1) != 0;
            int bx = leftPos + 50 + col * 84;
            int by = topPos + TABLE_Y + row * ROW_H;
            g.fill(bx + 2, by + 2, bx + 18, by + 9, on ? 0xFF2FA84F : 0xFF5A2A2A);
            g.drawCenteredString(font, on ? "1" : "0", bx + 10, by + 2, on ? 0xFFDFFFE6 : 0xFFFFB0B0);
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        super.renderBg(g, partialTick, mouseX, mouseY);
        int x = leftPos + 6;
        int y = topPos + TABLE_Y - 2;
        // Covers all four rows: 4*13+2 = 54 pixels tall.
        g.fill(x, y, x + 164, y + 4 * ROW_H + 2, 0xFF1F5A34);
        for (int row = 0; row < 4; row++) {
            g.fill(x + 2, y + 4 + 2 + row * ROW_H, x + 162, y + 4 + 3 + row * ROW_H,
                    0x40D8A060);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        super.renderLabels(g, mouseX, mouseY);
        final int table = menu.table();
        int i = 0;
        for (int col = 0; col < 2; col++) {
            // Column is the outer loop and i advances with the row, so i = col*4+row matches the
            // layout used in init.
            for (int row = 0; row < 4; row++, i++) {
                int x = 12 + col * 84;
                int y = TABLE_Y + 2 + row * ROW_H;
                // Shows i as three binary digits, most significant first. For example, i=6 gives
                // "1 1 0".
                String bits = "" + ((i >> 2) & 1) + ' ' + ((i >> 1) & 1) + ' ' + (i & 1);
                g.drawString(font, bits, x, y, 0xFFE6E8EE, false);
                g.drawString(font, "\u2192", x + 26, y, 0xFF9AA0AA, false);
            }
        }

        String preset = CustomIcBlock.Presets.name(table);
        Component tableLabel = Component.translatable("gui.laptopmod.workbench.table",
                CustomIcBlock.bits(table));
        // Name is null when the table matches no preset, and the label then gets no suffix.
        if (preset != null) {
            tableLabel = tableLabel.copy().append(" · ")
                    .append(Component.translatable("gui.laptopmod.workbench.preset." + preset));
        }
        g.drawString(font, tableLabel, 8, 114, 0xFF9AA0AA, false);
    }

}
