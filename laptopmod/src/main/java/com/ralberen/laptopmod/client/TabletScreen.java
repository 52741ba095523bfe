/*
 * Builds a client screen from a tag: the constructor copies the "computers" list and the "online"
 * flag once, then init lays out one Open button per entry and render draws the matching rows at
 * the same 24-pixel pitch. Pressing Open sends a "tablet_open" GadgetPayload that carries only the
 * row's index in the received list, then closes the screen. A row whose "fail" value is not "ok"
 * gets a disabled button and shows a translated reason instead.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.net.GadgetPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lists the player's known computers with their position and dimension. A row can be
 * opened through the server unless it is marked as failing, in which case the row
 * shows the reason.
 */
public class TabletScreen extends Screen {
    private final List<CompoundTag> computers = new ArrayList<>();
    private final boolean online;

    public TabletScreen(CompoundTag data) {
        super(Component.translatable("item.laptopmod.tablet"));
        // Type 10 is the NBT compound id, so getList returns only compound entries and the cast
        // holds; a missing key yields an empty list and the "none" message.
        for (Tag t : data.getList("computers", 10)) computers.add((CompoundTag) t);
        // A missing flag reads as false, so the status line shows offline.
        this.online = data.getBoolean("online");
    }

    @Override
    protected void init() {
        int top = height / 2 - 50;
        for (int i = 0; i < computers.size(); i++) {
            // The loop counter is copied into a final local so the click lambda can capture it.
            final int index = i;
            // Only an exact "ok" enables the button; a missing "fail" key reads as an empty string
            // and disables it.
            boolean ok = computers.get(i).getString("fail").equals("ok");
            // Buttons sit at top + 18 + i * 24, two pixels above each row's name at top + 20 + i *
            // 24, so row 2's button starts at top + 66 beside its text.
            Button b = Button.builder(Component.translatable("gui.laptopmod.tablet.open"), btn -> {
                PacketDistributor.sendToServer(new GadgetPayload("tablet_open", tag(index)));
                onClose();
            }).bounds(width / 2 + 70, top + 18 + i * 24, 60, 20).build();
            b.active = ok;
            addRenderableWidget(b);
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - 40, top + 118, 80, 20).build());
    }

    /**
     * The payload names the chosen row by its list position alone.
     */
    private static CompoundTag tag(int index) {
        CompoundTag t = new CompoundTag();
        t.putInt("index", index);
        return t;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Widgets and background are drawn first so the text below lands on top of them.
        super.render(g, mx, my, partialTick);
        int top = height / 2 - 50, left = width / 2 - 130;

        g.drawCenteredString(font, title, width / 2, top, 0xFFFFFF);
        g.drawCenteredString(font, Component.translatable(
                        online ? "gui.laptopmod.tablet.online" : "gui.laptopmod.tablet.offline"),
                width / 2, top + 108, online ? 0x55DD77 : 0xFF7070);

        if (computers.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("gui.laptopmod.tablet.none"),
                    width / 2, top + 40, 0xAAAAAA);
        }
        for (int i = 0; i < computers.size(); i++) {
            CompoundTag c = computers.get(i);
            int y = top + 20 + i * 24;
            // "pos" holds a packed long; BlockPos.of unpacks it, and a missing key reads as 0, the
            // origin.
            BlockPos p = BlockPos.of(c.getLong("pos"));
            String name = c.contains("name") ? c.getString("name")
                    : Component.translatable("gui.laptopmod.tablet.computer").getString();
            g.drawString(font, name, left, y, 0xFFFFFF);
            // Only the "minecraft:" prefix is stripped, so "minecraft:the_nether" shows as
            // "the_nether" while other namespaces stay whole.
            g.drawString(font, p.getX() + " " + p.getY() + " " + p.getZ() + "  "
                    + c.getString("dim").replace("minecraft:", ""), left, y + 10, 0x9AA0AA);
            if (!c.getString("fail").equals("ok")) {
                // The fail value becomes the suffix of the translation key.
                g.drawString(font, Component.translatable("gui.laptopmod.tablet.fail." + c.getString("fail")),
                        left + 150, y + 10, 0xFF9070);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer world running while the list is open.
        return false;
    }
}
