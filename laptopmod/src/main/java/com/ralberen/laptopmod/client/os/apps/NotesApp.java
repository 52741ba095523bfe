/*
 * Notes editor that fetches the note list with a "notes_get" request, shows titles in a scrollable
 * seven-row list on the left and edits the selected note in title and text boxes on the right.
 * Edits live in the title and text fields and are copied into the selected note's tag by store()
 * before switching notes or saving, while dirty tracks unsaved changes. Saving sends the whole
 * list, deleting sends the shortened list at once, and removing the app saves pending edits.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.os.OsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public class NotesApp extends OsApp {
    /**
     * Height of one list row in pixels, so the list box spans ROWS * ROW = 77 px.
     */
    private static final int ROW = 11;
    private static final int ROWS = 7;
    private static final int LIST_W = 70;

    private final List<CompoundTag> notes = new ArrayList<>();
    /**
     * Index into notes of the note being edited, or -1 when none; the editor widgets exist only
     * while this is 0 or more.
     */
    private int selected = -1;
    /**
     * Index of the first visible list row.
     */
    private int scroll;
    private String title = "", text = "";
    private boolean dirty, loaded;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.notes");
    }

    @Override
    public void opened() {
        request("notes_get");
    }

    @Override
    public void init() {
        // With no note selected no editors are built, and render shows the empty or loading text
        // instead.
        if (selected < 0) return;
        EditBox titleBox = widget(new EditBox(font, x + LIST_W + 4, y, w - LIST_W - 4, 12,
                Component.translatable("os.laptopmod.notes.title")));
        titleBox.setMaxLength(OsData.MAX_NOTE_TITLE);
        titleBox.setHint(Component.translatable("os.laptopmod.notes.title"));
        titleBox.setValue(title);
        titleBox.setResponder(t -> {
            // Only a value that actually differs marks the note unsaved, so setting the same text
            // does not enable Save.
            if (!t.equals(title)) dirty = true;
            title = t;
        });
        MultiLineEditBox textBox = widget(new MultiLineEditBox(font, x + LIST_W + 4, y + 14, w - LIST_W - 4, h - 30,
                Component.translatable("os.laptopmod.notes.text_hint"),
                Component.translatable("os.laptopmod.notes.text")));
        textBox.setCharacterLimit(OsData.MAX_NOTE_TEXT);
        textBox.setValue(text);
        textBox.setValueListener(t -> {
            if (!t.equals(text)) dirty = true;
            text = t;
        });
    }

    @Override
    public void onData(String action, CompoundTag data) {
        switch (action) {
            case "notes_get" -> {
                loaded = true;
                notes.clear();
                // Asks for a list of compound tags (NBT type 10), the only kind each note is
                // stored as.
                for (Tag t : data.getList("notes", 10)) notes.add((CompoundTag) t);
                // A reload keeps the current selection and picks the first note only when nothing
                // is selected.
                if (!notes.isEmpty() && selected < 0) select(0);
            }
            case "notes_save" -> {
                // Save stays enabled unless toastAnswer reports success.
                if (toastAnswer(data)) dirty = false;
            }
            case "notes_print" -> toastAnswer(data);
        }
    }

    private void store() {
        // The bounds check covers both no selection and an index left over after the list shrank.
        if (selected < 0 || selected >= notes.size()) return;
        notes.get(selected).putString("title", title);
        notes.get(selected).putString("text", text);
    }

    private void select(int i) {
        // Edits of the previous note are stored before the index changes, or they would be lost;
        // closing and rebuilding the widgets below makes the boxes show the new note's values.
        store();
        selected = i;
        title = notes.get(i).getString("title");
        text = notes.get(i).getString("text");
        shell.closeAppWidgets();
        init();
    }

    private void save() {
        store();
        CompoundTag t = new CompoundTag();
        ListTag list = new ListTag();
        // The list holds the same tags as notes, after store() has copied the current edits in.
        list.addAll(notes);
        t.put("notes", list);
        request("notes_save", t);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        button(g, "new", x, y, LIST_W, 12, Component.translatable("os.laptopmod.notes.new"), mx, my,
                notes.size() < OsData.MAX_NOTES);
        int ly = y + 14;
        g.fill(x, ly, x + LIST_W, ly + ROWS * ROW, 0xC0101218);
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= notes.size()) break;
            int ry = ly + r * ROW;
            if (i == selected) g.fill(x, ry, x + LIST_W - 3, ry + ROW, ROW_SELECTED);
            else if (inside(mx, my, x, ry, LIST_W - 3, ROW)) g.fill(x, ry, x + LIST_W - 3, ry + ROW, OsApp.ROW);
            // The selected row shows the title being typed rather than the stored one, which
            // store() has not copied yet.
            String t = i == selected ? title : notes.get(i).getString("title");
            fit(g, t.isBlank() ? Component.translatable("os.laptopmod.notes.untitled") : Component.literal(t),
                    x + 2, ry + 2, LIST_W - 6, 0xFFE6E6E6);
            // Each row registers a click area "note:<index>", handled in the default branch of
            // clicked.
            area("note:" + i, x, ry, LIST_W - 3, ROW);
        }
        scrollBar(g, x + LIST_W - 3, ly, ROWS * ROW, scroll, ROWS, notes.size());
        // Save, print and delete are drawn only with a note selected, so those click ids imply
        // selected >= 0.
        if (selected < 0) {
            wrap(g, Component.translatable(loaded ? "os.laptopmod.notes.empty" : "os.laptopmod.loading"),
                    x + LIST_W + 8, y + 20, w - LIST_W - 12, 0xFF9AA0AA, 6);
            return;
        }
        int by = y + h - 13;
        int bx = x + LIST_W + 4;
        button(g, "save", bx, by, 52, 12, Component.translatable("os.laptopmod.save"), mx, my, dirty);
        button(g, "print", bx + 54, by, 52, 12, Component.translatable("os.laptopmod.notes.print"), mx, my);
        button(g, "delete", bx + 108, by, 52, 12, Component.translatable("os.laptopmod.delete"), mx, my);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        switch (id) {
            case "new" -> {
                CompoundTag n = new CompoundTag();
                n.putString("title", "");
                n.putString("text", "");
                notes.add(n);
                dirty = true;
                select(notes.size() - 1);
                // Scrolls so the new last note is visible: with 9 notes scroll becomes 2, showing
                // indexes 2 to 8.
                scroll = Math.max(0, notes.size() - ROWS);
            }
            case "save" -> save();
            case "print" -> {
                // Pending edits are saved before the print request, which names the note only by
                // its index.
                if (dirty) save();
                CompoundTag t = new CompoundTag();
                t.putInt("index", selected);
                request("notes_print", t);
            }
            case "delete" -> {
                if (selected < 0) return;
                notes.remove(selected);
                scroll = 0;
                // Selection is cleared before select(0) below, so store() skips the removed note's
                // index.
                selected = -1;
                text = "";
                title = "";
                shell.closeAppWidgets();
                CompoundTag t = new CompoundTag();
                ListTag list = new ListTag();
                list.addAll(notes);
                t.put("notes", list);
                // The shortened list is sent right away, without waiting for Save.
                request("notes_save", t);
                if (!notes.isEmpty()) {
                    selected = -1;
                    select(0);
                }
            }
            default -> {
                if (id.startsWith("note:")) select(Integer.parseInt(id.substring(5)));
            }
        }
    }

    @Override
    public void resumed() {
        // Requests the list again only if no answer to the first request has arrived.
        if (!loaded) opened();
    }

    @Override
    public void removed() {
        // Unsaved edits are sent when the app is removed.
        if (dirty) save();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Scroll events over the editor side are left unhandled.
        if (mx >= x + LIST_W) return false;
        // Wheel up (positive delta) moves one row up; scroll is clamped to 0..notes.size() - ROWS,
        // e.g. 0..3 with 10 notes, and stays 0 when all notes fit.
        scroll = Math.max(0, Math.min(Math.max(0, notes.size() - ROWS), scroll - (int) Math.signum(delta)));
        return true;
    }
}
