/*
 * Lets the player browse a mail list, open one message, and write or reply to one, showing one of
 * three screens chosen by mode. Connecting sends a mail_list request, and the reply replaces the
 * list in onData. Clicking a row marks it read both locally and on the server. Mode must be
 * changed through setMode so the edit boxes are rebuilt; they exist only in COMPOSE. The draft
 * lives in the to, subject and body fields so that rebuilding the widgets keeps the text.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.item.ExpansionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Mail inbox + compose (with the sender's face when the mail carries one). */
public class MailApp extends NetApp {

    /**
     * ROW is the pixel height of each list row and header button, and ROWS is how many rows are
     * visible, so the list area is 12 * 7 = 84 pixels tall.
     */
    private static final int ROW = 12;
    private static final int ROWS = 7;

    private enum Mode { LIST, READ, COMPOSE }

    private Mode mode = Mode.LIST;
    /**
     * Compound tags from the last mail_list reply, in server order; the open:N click ids index
     * straight into this list.
     */
    private final List<CompoundTag> mails = new ArrayList<>();
    /**
     * Index of the first visible row, kept between 0 and mails.size() - ROWS.
     */
    private int scroll;
    /**
     * Number of 9-pixel text lines by which the open message body is shifted up.
     */
    private int readScroll;

    /**
     * The same tag object held in mails, so setting its read flag also changes how the list row
     * draws.
     */
    private CompoundTag reading;

    private String to = "";
    private String subject = "";
    private String body = "";
    /**
     * True from a send click until the mail_send answer arrives; while true the Send button is
     * disabled.
     */
    private boolean sending;

    @Override public Component title() { return Component.translatable("os.laptopmod.app.mail"); }

    @Override protected void connected() { request("mail_list"); }

    /**
     * Builds the compose boxes only; each is seeded from the draft fields and writes every edit
     * back to them.
     */
    @Override
    public void init() {
        if (mode != Mode.COMPOSE) return;
        EditBox toBox = widget(new EditBox(font, x + 36, y + 1, 100, 12,
                Component.translatable("os.laptopmod.mail.to")));
        toBox.setMaxLength(16);
        toBox.setValue(to);
        toBox.setResponder(t -> to = t);

        EditBox subjectBox = widget(new EditBox(font, x + 36, y + 15, w - 38, 12,
                Component.translatable("os.laptopmod.mail.subject")));
        subjectBox.setMaxLength(64);
        subjectBox.setValue(subject);
        subjectBox.setResponder(t -> subject = t);

        MultiLineEditBox bodyBox = widget(new MultiLineEditBox(font, x + 1, y + 30, w - 2, 60,
                Component.translatable("os.laptopmod.mail.body_hint"),
                Component.translatable("os.laptopmod.mail.body")));
        // Same 2000-character cap that a reply body is cut to in clicked.
        bodyBox.setCharacterLimit(2000);
        bodyBox.setValue(body);
        bodyBox.setValueListener(t -> body = t);
    }

    /**
     * Closes the current app widgets before rerunning init, so boxes from an earlier compose are
     * not left on screen.
     */
    private void setMode(Mode m) {
        mode = m;
        shell.closeAppWidgets();
        init();
    }

    @Override
    public void onData(String action, CompoundTag data) {
        switch (action) {
            case "mail_list" -> {
                mails.clear();
                // Type id 10 is the NBT compound tag type, so every element can be cast to
                // CompoundTag.
                for (Tag t : data.getList("mail", 10)) {
                    mails.add((CompoundTag) t);
                }
                // Re-clamps scroll after the list changes: with scroll 5 and 9 mails it becomes
                // min(5, 2) = 2; with 3 mails min gives -4 and max lifts it to 0.
                scroll = Math.max(0, Math.min(scroll, mails.size() - ROWS));
            }
            case "mail_send" -> {
                // Cleared whatever the answer, so Send becomes usable again after a failed send;
                // the draft is wiped and the list reloaded only when toastAnswer returns true.
                sending = false;
                if (toastAnswer(data)) {
                    body = "";
                    subject = "";
                    to = "";
                    setMode(Mode.LIST);
                    request("mail_list");
                }
            }
        }
    }

    @Override
    protected void renderOnline(GuiGraphics g, int mx, int my, float partialTick) {
        switch (mode) {
            case LIST -> renderList(g, mx, my);
            case READ -> renderRead(g, mx, my);
            case COMPOSE -> renderCompose(g, mx, my);
        }
    }

    private void renderList(GuiGraphics g, int mx, int my) {
        button(g, "new", x, y, 54, ROW, Component.translatable("os.laptopmod.mail.new"), mx, my);
        button(g, "refresh", x + 56, y, 54, ROW, Component.translatable("os.laptopmod.refresh"), mx, my);
        int unread = 0;
        // A mail without a read key counts as unread, because getBoolean gives false for a missing
        // key.
        for (CompoundTag m : mails) if (!m.getBoolean("read")) unread++;
        fit(g, Component.translatable("os.laptopmod.mail.count", mails.size(), unread),
                x + 114, y + 2, w - 116, 0xFF9AA0AA);

        int ly = y + 16;
        g.fill(x, ly - 1, x + w, ly + ROW * ROWS, 0xC0101218);
        if (mails.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.mail.empty_box"),
                    x + w / 2, ly + 30, 0xFF9AA0AA);
        }
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= mails.size()) {
                break;
            }
            CompoundTag m = mails.get(i);
            int ry = ly + r * ROW;
            // The hover and click width stops 4 pixels short of the right edge, leaving the scroll
            // bar drawn at x + w - 3 outside the row.
            boolean over = inside(mx, my, x, ry, w - 4, ROW);
            if (over) {
                g.fill(x, ry, x + w - 4, ry + ROW, 0x804A9AE0);
            }
            boolean unreadMail = !m.getBoolean("read");
            if (unreadMail) {
                g.fill(x + 2, ry + 4, x + 5, ry + 7, 0xFF4A9AE0);
            }
            Component from = Component.literal(m.getString("fromName"))
                    .withStyle(unreadMail ? ChatFormatting.BOLD : ChatFormatting.RESET);
            fit(g, from, x + 8, ry + 2, 64, unreadMail ? 0xFFE6E6E6 : 0xFF9AA0AA);
            fit(g, Component.literal(m.getString("subject")), x + 76, ry + 2, w - 120,
                    unreadMail ? 0xFFE6E6E6 : 0xFF9AA0AA);
            small(g, Component.translatable("os.laptopmod.mail.day", m.getLong("day")),
                    x + w - 40, ry + 3, 0xFF9AA0AA, 0.7f);
            // Registers the row as a clickable area whose id carries the absolute mail index, not
            // the visible row number.
            area("open:" + i, x, ry, w - 4, ROW);
        }
        scrollBar(g, x + w - 3, ly, ROW * ROWS, scroll, ROWS, mails.size());
    }

    private void renderRead(GuiGraphics g, int mx, int my) {
        // Falls back to the list without setMode, because no widgets need rebuilding when leaving
        // READ.
        if (reading == null) {
            mode = Mode.LIST;
            return;
        }
        button(g, "back", x, y, 40, ROW, Component.translatable("os.laptopmod.back"), mx, my);
        button(g, "reply", x + 42, y, 50, ROW, Component.translatable("os.laptopmod.mail.reply"), mx, my);
        button(g, "delete", x + 94, y, 50, ROW, Component.translatable("os.laptopmod.delete"), mx, my);

        int hy = y + 16;
        int tx = x + 2;
        // A face is drawn only when the mail sets its face flag and carries the sender's UUID;
        // otherwise the text starts at the left edge.
        if (reading.getBoolean("face") && reading.hasUUID("from")) {
            UUID from = reading.getUUID("from");
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            // Uses the sender's skin when they appear in the connection's player list, otherwise
            // the default skin picked from the UUID.
            PlayerInfo info = conn == null ? null : conn.getPlayerInfo(from);
            PlayerFaceRenderer.draw(g, info != null ? info.getSkin() : DefaultPlayerSkin.get(from),
                    tx, hy, 18);
            // Moves the text past the 18-pixel face plus a 4-pixel gap.
            tx += 22;
        }
        fit(g, Component.translatable("os.laptopmod.mail.from", reading.getString("fromName")),
                tx, hy, w - (tx - x) - 4, 0xFFE6E6E6);
        fit(g, Component.literal(reading.getString("subject")).withStyle(ChatFormatting.BOLD),
                tx, hy + 10, w - (tx - x) - 4, 0xFFE6E6E6);
        g.fill(x, hy + 21, x + w, hy + 22, 0x40FFFFFF);

        // Scrollable body.
        g.fill(x, hy + 23, x + w, y + h, 0xC0101218);
        // Clips the body to the area below the header, so lines scrolled above it are not drawn
        // over the title.
        g.enableScissor(x, hy + 23, x + w, y + h);
        // Each scroll step lifts the text by one 9-pixel line; readScroll 3 starts the body 27
        // pixels above hy + 25.
        int ty = hy + 25 - readScroll * 9;
        wrapScrolled(g, reading.getString("body"), x + 3, ty, w - 8);
        g.disableScissor();
    }

    private void wrapScrolled(GuiGraphics g, String text, int tx, int ty, int maxW) {
        // The -1 limit keeps trailing empty segments, so line breaks at the end of the body are
        // still passed to the wrapper.
        for (String para : text.split("\n", -1)) {
            for (FormattedCharSequence line
                    : font.split(Component.literal(para), maxW)) {
                g.drawString(font, line, tx, ty, 0xFFE6E6E6, false);
                ty += 9;
            }
        }
    }

    private void renderCompose(GuiGraphics g, int mx, int my) {
        text(g, Component.translatable("os.laptopmod.mail.to"), x, y + 3, 0xFF9AA0AA);
        text(g, Component.translatable("os.laptopmod.mail.subject"), x, y + 17, 0xFF9AA0AA);
        // Send is enabled only when the recipient has non-space text and no send is pending.
        boolean can = !to.isBlank() && !sending;
        button(g, "send", x + w - 108, y + h - 13, 52, ROW,
                Component.translatable("os.laptopmod.mail.send"), mx, my, can);
        button(g, "cancel", x + w - 54, y + h - 13, 52, ROW,
                Component.translatable("os.laptopmod.cancel"), mx, my);
        if (menu.hasCard(ExpansionItem.Card.WEBCAM)) {
            small(g, Component.translatable("os.laptopmod.mail.webcam_on"), x + 2, y + h - 10,
                    0xFF55DD77, 0.75f);
        }
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        switch (id) {
            case "new" -> setMode(Mode.COMPOSE);
            case "refresh" -> request("mail_list");
            case "back" -> setMode(Mode.LIST);
            case "cancel" -> setMode(Mode.LIST);
            case "reply" -> {
                // Reply fills the draft from the open mail. Subject "Hi" becomes "Re: Hi", and
                // "Re: Hi" is kept as it is. Body "a\nb" becomes "\n\n> a\n> b", with every line
                // quoted.
                to = reading.getString("fromName");
                String s = reading.getString("subject");
                subject = s.startsWith("Re: ") ? s : "Re: " + s;
                body = "\n\n> " + reading.getString("body").replace("\n", "\n> ");
                // Cuts the quoted body to the compose box's 2000-character limit before that box
                // is seeded with it.
                if (body.length() > 2000) {
                    body = body.substring(0, 2000);
                }
                setMode(Mode.COMPOSE);
            }
            case "delete" -> {
                CompoundTag t = new CompoundTag();
                t.putLong("id", reading.getLong("id"));
                request("mail_delete", t);
                // Clearing reading before switching means no stale message can be shown or replied
                // to.
                reading = null;
                setMode(Mode.LIST);
            }
            case "send" -> {
                CompoundTag t = new CompoundTag();
                // Only the recipient is trimmed; subject and body are sent exactly as typed.
                t.putString("to", to.trim());
                t.putString("subject", subject);
                t.putString("body", body);
                sending = true;
                request("mail_send", t);
            }
            default -> {
                if (id.startsWith("open:")) {
                    // Drops the five characters of "open:" to get the mail index.
                    int i = Integer.parseInt(id.substring(5));
                    if (i < mails.size()) {
                        reading = mails.get(i);
                        readScroll = 0;
                        // Only the first opening of an unread mail sends mail_read; later openings
                        // see the local flag already set.
                        if (!reading.getBoolean("read")) {
                            reading.putBoolean("read", true);
                            CompoundTag t = new CompoundTag();
                            t.putLong("id", reading.getLong("id"));
                            request("mail_read", t);
                        }
                        setMode(Mode.READ);
                    }
                }
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        if (mode == Mode.LIST) {
            // Each wheel event moves one row, whatever its size; a positive delta scrolls up. With
            // 10 mails, scroll stays within 0 to 3.
            scroll = Math.max(0, Math.min(Math.max(0, mails.size() - ROWS),
                    scroll - (int) Math.signum(delta)));
            return true;
        } else if (mode == Mode.READ) {
            // The body scroll has only a lower bound of 0.
            readScroll = Math.max(0, readScroll - (int) Math.signum(delta));
            return true;
        }
        return false;
    }
}
