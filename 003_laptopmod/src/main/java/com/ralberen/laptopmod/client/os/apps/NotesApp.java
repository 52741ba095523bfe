/*
 * Keeps a list of notes as tags with title and text strings, loaded from the server by a notes_get
 * request when opened and sent back whole by notes_save. The selected note is edited through two
 * widgets built in init, whose listeners copy their values into title and text and set dirty.
 * store writes those fields back into the note's tag, so select and save both call it first. The
 * list on the left shows seven rows at a time, and unsaved edits are saved when the app is
 * removed.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** Essentially notepad — up to 16 notes synced to the server. */
public class NotesApp extends OsApp {
    private static final int ROW = 11;
    private static final int ROWS = 7;
    private static final int LIST_W = 70;

    private final List<CompoundTag> notes = new ArrayList<>();
    /**
     * Index into notes of the note in the editor, or -1 when none is selected; while one is, title
     * and text hold its live values, which may not yet be stored.
     */
    private int selected = -1;
    private int scroll;
    private String title = "";
    private String text = "";
    /**
     * Set by any edit or new note and cleared only after a save is confirmed; it enables the Save
     * button and makes print and removal save first.
     */
    private boolean dirty;
    private boolean loaded;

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
        // No editor widgets exist until a note is selected; select closes the old ones and calls
        // this again to rebuild them with the new values.
        if (selected < 0) return;
        EditBox titleBox = widget(new EditBox(font, x + LIST_W + 4, y, w - LIST_W - 4, 12,
                Component.translatable("os.laptopmod.notes.title")));
        titleBox.setMaxLength(32);
        titleBox.setHint(Component.translatable("os.laptopmod.notes.title"));
        titleBox.setValue(title);
        titleBox.setResponder(t -> {
            // Compared with the cached value so that a value equal to it leaves dirty unchanged.
            if (!t.equals(title)) dirty = true;
            title = t;
        });
        MultiLineEditBox textBox = widget(new MultiLineEditBox(font, x + LIST_W + 4, y + 14,
                w - LIST_W - 4, h - 30,
                Component.translatable("os.laptopmod.notes.text_hint"),
                Component.translatable("os.laptopmod.notes.text")));
        textBox.setCharacterLimit(4000);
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
                for (Tag t : data.getList("notes", Tag.TAG_COMPOUND)) notes.add((CompoundTag) t);
                // The list is replaced outright; the first note is opened only when nothing is
                // selected yet.
                if (!notes.isEmpty() && selected < 0) select(0);
            }
            case "notes_save" -> {
                // Dirty is cleared only when toastAnswer returns true, so after any other answer
                // the Save button stays enabled.
                if (toastAnswer(data)) dirty = false;
            }
            case "notes_print" -> toastAnswer(data);
        }
    }

    private void store() {
        // Guards against an index that points at no note, such as -1 after delete or one past a
        // list shortened by notes_get.
        if (selected < 0 || selected >= notes.size()) return;
        notes.get(selected).putString("title", title);
        notes.get(selected).putString("text", text);
    }

    private void select(int i) {
        // Stores the current edits into the old note before switching, so moving between notes
        // loses nothing.
        store();
        selected = i;
        title = notes.get(i).getString("title");
        text = notes.get(i).getString("text");
        shell.closeAppWidgets();
        init();
    }

    private void save() {
        // The whole list is sent each time, not just the changed note.
        store();
        CompoundTag t = new CompoundTag();
        ListTag list = new ListTag();
        list.addAll(notes);
        t.put("notes", list);
        request("notes_save", t);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        button(g, "new", x, y, LIST_W, 12, Component.translatable("os.laptopmod.notes.new"), mx, my, notes.size() < 16);
        int ly = y + 14;
        g.fill(x, ly, x + LIST_W, ly + ROWS * ROW, 0xC0101218);
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= notes.size()) break;
            int ry = ly + r * ROW;
            if (i == selected) g.fill(x, ry, x + LIST_W - 3, ry + ROW, 0x804A9AE0);
            else if (inside(mx, my, x, ry, LIST_W - 3, ROW)) g.fill(x, ry, x + LIST_W - 3, ry + ROW, 0x30FFFFFF);
            // The selected row shows the live title from the editor, not the stored one.
            String t = i == selected ? title : notes.get(i).getString("title");
            fit(g, t.isBlank() ? Component.translatable("os.laptopmod.notes.untitled") : Component.literal(t), x + 2, ry + 2, LIST_W - 6, 0xFFE6E6E6);
            // The click area's id carries the note index, which the default branch of clicked
            // parses back.
            area("note:" + i, x, ry, LIST_W - 3, ROW);
        }
        scrollBar(g, x + LIST_W - 3, ly, ROWS * ROW, scroll, ROWS, notes.size());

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
                // Scrolls so the new last note is in view: with 9 notes and 7 rows, scroll becomes
                // 2.
                scroll = Math.max(0, notes.size() - ROWS);
            }
            case "save" -> save();
            case "print" -> {
                if (dirty) save(); // print the up-to-date copy
                CompoundTag t = new CompoundTag();
                t.putInt("index", selected);
                request("notes_print", t);
            }
            case "delete" -> {
                if (selected < 0) return;
                // The reduced list is sent straight away; selected is reset first so the select(0)
                // below does not store the cleared fields into a remaining note.
                notes.remove(selected);
                selected = -1;
                title = "";
                text = "";
                shell.closeAppWidgets();
                CompoundTag t = new CompoundTag();
                ListTag list = new ListTag();
                list.addAll(notes);
                t.put("notes", list);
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
    public void removed() {
        if (dirty) save();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Only the list column to the left of the editor scrolls; elsewhere the event is passed
        // on.
        if (mx >= x + LIST_W) return false;
        // Clamps scroll to 0..notes.size()-7: with 10 notes it never goes past 3, and a positive
        // delta lowers it by one.
        scroll = Math.max(0, Math.min(Math.max(0, notes.size() - ROWS), scroll - (int) Math.signum(delta)));
        return true;
    }
}
