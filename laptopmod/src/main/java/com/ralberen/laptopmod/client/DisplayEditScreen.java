/*
 * Edits four text lines and a color index for a display whose packed position comes from the given
 * tag, and sends them back as a "display_save" payload. The constructor copies the tag into the
 * lines array and the color field. init builds an edit box per line whose responder writes
 * straight into that array, a button that cycles the color, and a save button that builds a tag
 * with the same keys and closes the screen. Closing any other way sends nothing.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.net.GadgetPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Edit window for a small text display: four lines + text color. Saves the whole
 *  state to the server. */
public class DisplayEditScreen extends Screen {
    private final long pos;
    private final String[] lines = new String[4];
    private int color;

    public DisplayEditScreen(CompoundTag data) {
        super(Component.translatable("gui.laptopmod.display.title"));
        // The packed position is not used on the client; it is copied unchanged into the save tag.
        this.pos = data.getLong("pos");
        ListTag l = data.getList("lines", Tag.TAG_STRING);
        // Missing list entries become empty strings so the array never holds null, and list
        // entries past the fourth are ignored.
        for (int i = 0; i < lines.length; i++) lines[i] = i < l.size() ? l.getString(i) : "";
        this.color = data.getInt("color");
    }

    @Override
    protected void init() {
        int top = this.height / 2 - 60;
        for (int i = 0; i < lines.length; i++) {
            // The loop variable is copied because the responder lambda can only capture an
            // effectively final local.
            final int index = i;
            EditBox box = new EditBox(this.font, this.width / 2 - 100, top + 16 + i * 22, 200, 18,
                    Component.translatable("gui.laptopmod.display.line", i + 1));
            // Typed input is limited to 32 characters per line.
            box.setMaxLength(32);
            box.setValue(lines[i]);
            // The array is the only store of the typed text, so when init runs again after a
            // resize each new box is refilled from it.
            box.setResponder(t -> lines[index] = t);
            addRenderableWidget(box);
        }
        addRenderableWidget(Button.builder(colorLabel(), b -> {
            // The color index wraps from 7 back to 0.
            color = (color + 1) % 8; // cycles through the 8 color variants
            // The button label is set when it is built, so it has to be replaced after each
            // change.
            b.setMessage(colorLabel());
        }).bounds(this.width / 2 - 100, top + 108, 96, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.laptopmod.display.save"), b -> {
            CompoundTag t = new CompoundTag();
            t.putLong("pos", pos);
            ListTag l = new ListTag();
            // All four lines are written, including empty ones, so the saved list always has four
            // entries.
            for (String s : lines) l.add(StringTag.valueOf(s));
            t.put("lines", l);
            t.putInt("color", color);
            PacketDistributor.sendToServer(new GadgetPayload("display_save", t));
            onClose();
        }).bounds(this.width / 2 + 4, top + 108, 96, 20).build());
    }

    private Component colorLabel() {
        // The color index is the last part of the translation key, so each value needs its own
        // language entry.
        return Component.translatable("gui.laptopmod.display.color." + color);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // The title is drawn at the same y as init's top, above the first edit box at top + 16.
        g.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 60, 0xFFFFFF);
    }
}
