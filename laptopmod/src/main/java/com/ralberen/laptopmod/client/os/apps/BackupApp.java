/*
 * Lists the server's backups, with buttons to make, restore and delete them. Connecting requests
 * the list, and the backup_list answer replaces the entries and the limit and clears any pending
 * restore confirmation. Button ids are "make", "restore:i" and "delete:i"; clicked() reads the
 * index after the colon and sends it as "index". Answers to make and restore are shown as toasts.
 */
package com.ralberen.laptopmod.client.os.apps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** Manual, named backups listed with their day. A new one can be made while fewer than the maximum exist,
 *  and restoring one asks twice. */
public class BackupApp extends NetApp {

    private final List<CompoundTag> backups = new ArrayList<>();
    /**
     * Default until the server reports its limit.
     */
    private int max = 3;
    /**
     * Row index waiting for a second restore click, or -1 for none.
     */
    private int confirm = -1;
    private String name = "";

    @Override public Component title() { return Component.translatable("os.laptopmod.app.backup"); }

    @Override protected void connected() { request("backup_list"); }

    @Override
    public void init() {
        // Leaves 70px on the right for the 66px make button.
        EditBox box = widget(new EditBox(font, x, y, w - 70, 12, Component.translatable("os.laptopmod.backup.name")));
        box.setHint(Component.translatable("os.laptopmod.backup.name"));
        box.setMaxLength(24);
        box.setValue(name);
        // The typed name lives in the field, so it survives init() rebuilding the box.
        box.setResponder(t -> name = t);
    }

    @Override
    public void onData(String action, CompoundTag data) {
        switch (action) {
            case "backup_list" -> {
                backups.clear();
                for (Tag t : data.getList("backups", Tag.TAG_COMPOUND)) backups.add((CompoundTag) t);
                max = data.getInt("max");
                // Indexes may now name different backups, so any pending confirmation is dropped.
                confirm = -1;
            }
            case "backup_make", "backup_restore" -> toastAnswer(data);
            default -> {}
        }
    }

    @Override
    protected void renderOnline(GuiGraphics g, int mx, int my, float partialTick) {
        button(g, "make", x + w - 66, y, 66, 12, Component.translatable("os.laptopmod.backup.make"),
                mx, my, backups.size() < max);
        text(g, Component.translatable("os.laptopmod.backup.count", backups.size(), max), x, y + 16, 0xFF9AA0AA);

        for (int i = 0; i < backups.size(); i++) {
            CompoundTag b = backups.get(i);
            // Rows start 28px down and sit 16px apart; each is 14px tall.
            int ry = y + 28 + i * 16;
            g.fill(x, ry, x + w, ry + 14, 0xC0101218);
            // Width w - 150 keeps the name clear of the day text and the two buttons.
            fit(g, Component.literal(b.getString("name")), x + 3, ry + 3, w - 150, 0xFFE6E6E6);
            small(g, Component.translatable("os.laptopmod.backup.day", b.getLong("day")), x + w - 144, ry + 4, 0xFF9AA0AA, 0.75f);
            boolean sure = confirm == i;
            button(g, "restore:" + i, x + w - 96, ry + 1, 52, 12,
                    Component.translatable(sure ? "os.laptopmod.backup.sure" : "os.laptopmod.backup.restore"), mx, my);
            button(g, "delete:" + i, x + w - 42, ry + 1, 40, 12, Component.translatable("os.laptopmod.delete"), mx, my);
        }
        wrap(g, Component.translatable("os.laptopmod.backup.what"), x, y + h - 26, w, 0xFF9AA0AA, 3);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        if (id.equals("make")) {
            CompoundTag t = new CompoundTag();
            t.putString("name", name);
            request("backup_make", t);
            return;
        }
        int colon = id.indexOf(':');
        if (colon < 0) return;
        int i = Integer.parseInt(id.substring(colon + 1));
        CompoundTag t = new CompoundTag();
        t.putInt("index", i);
        if (id.startsWith("restore:")) {
            // Two clicks: the first one only asks.
            if (confirm != i) {
                confirm = i;
                return;
            }
            confirm = -1;
            request("backup_restore", t);
        } else if (id.startsWith("delete:")) {
            // Delete sends at once, with no confirmation.
            request("backup_delete", t);
        }
    }
}
