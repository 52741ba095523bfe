/*
 * Mail client screen that switches among four modes: a list of received mail, a single opened
 * message, a compose form, and a picker for the item to attach. Server data is fetched with
 * request calls, and the replies with matching action names are handled in onData. Clicks arrive
 * in clicked as the string ids that the render methods register through button and area. Every
 * mode change goes through setMode, which rebuilds widgets, so the compose edit boxes exist only
 * in COMPOSE. Draft text lives in plain fields so that it survives each rebuild.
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
import net.minecraft.world.item.ItemStack;

/** List, read, compose, and attach items. */
public class MailApp extends NetApp {
    /**
     * ROWS is the number of visible mail rows, and ROW is each row's height in pixels; both also
     * size the list background and scroll bar.
     */
    private static final int ROWS = 7;
    private static final int ROW = 12;
    /**
     * Caps how many items one mail can carry, even when the chosen file holds more.
     */
    private static final int MAX_ATTACH = 64;

    /**
     * Back from PICK returns to COMPOSE, and back from any other non-LIST mode returns to LIST.
     */
    private enum Mode { LIST, READ, COMPOSE, PICK }

    private Mode mode = Mode.LIST;
    private final List<CompoundTag> mails = new ArrayList<>();
    private int scroll;
    private int readScroll;
    /**
     * Holds the same tag instance as the entry in mails, so flags written here (read, taken) also
     * show in the list.
     */
    private CompoundTag reading;

    private String to = "";
    private String subject = "";
    private String body = "";
    private boolean sending;
    /**
     * An entry from files, whose "item" tag is drawn and sent; null means no attachment.
     * attachCount is kept between 1 and maxAttach().
     */
    private CompoundTag attach;
    private int attachCount;
    private int pickScroll;
    private final List<CompoundTag> files = new ArrayList<>();

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.mail");
    }

    @Override
    protected void connected() {
        request("mail_list");
    }

    /**
     * Builds widgets only in COMPOSE. Each box is seeded from its field and writes edits back
     * through its responder, so rebuilding through setMode keeps the draft.
     */
    @Override
    public void init() {
        if (mode != Mode.COMPOSE) return;
        EditBox toBox = widget(new EditBox(font, x + 36, y + 1, 100, 12, Component.translatable("os.laptopmod.mail.to")));
        toBox.setMaxLength(16);
        toBox.setValue(to);
        toBox.setResponder(t -> to = t);

        EditBox subjectBox = widget(new EditBox(font, x + 36, y + 15, w - 38, 12, Component.translatable("os.laptopmod.mail.subject")));
        subjectBox.setMaxLength(64);
        subjectBox.setValue(subject);
        subjectBox.setResponder(t -> subject = t);

        MultiLineEditBox bodyBox = widget(new MultiLineEditBox(font, x + 1, y + 30, w - 2, 60,
                Component.translatable("os.laptopmod.mail.body_hint"), Component.translatable("os.laptopmod.mail.body")));
        bodyBox.setCharacterLimit(2000);
        // With an attachment the body box shrinks from 60 to 48 pixels, leaving the strip drawn at
        // y + h - 28 in renderCompose visible.
        bodyBox.setHeight(attach == null ? 60 : 48); // leave room for the attachment strip
        bodyBox.setValue(body);
        bodyBox.setValueListener(t -> body = t);
    }

    /**
     * Clearing sending means a send still awaiting its reply when the app was left does not keep
     * the send button disabled on return.
     */
    @Override
    public void resumed() {
        sending = false;
        super.resumed();
    }

    @Override
    public boolean canGoBack() {
        return mode != Mode.LIST;
    }

    @Override
    public void back() {
        setMode(mode == Mode.PICK ? Mode.COMPOSE : Mode.LIST);
    }

    /**
     * The mode is set before init runs because init decides by mode. Old widgets are closed first
     * so that boxes are not stacked twice.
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
                for (Tag t : data.getList("mail", Tag.TAG_COMPOUND)) mails.add((CompoundTag) t);
                // Clamps scroll so the last page stays full, e.g. with 10 mails and scroll 5,
                // min(5, 10 - 7) gives 3; with 4 mails the negative bound is raised to 0.
                scroll = Math.max(0, Math.min(scroll, mails.size() - ROWS));
            }
            case "mail_files" -> {
                files.clear();
                for (Tag t : data.getList("files", Tag.TAG_COMPOUND)) files.add((CompoundTag) t);
            }
            case "mail_take", "mail_delete" -> toastAnswer(data);
            case "mail_send" -> {
                sending = false;
                // The draft is cleared and the list refetched only when toastAnswer reports
                // success; on failure the compose form stays as typed.
                if (toastAnswer(data)) {
                    attach = null;
                    body = "";
                    subject = "";
                    to = "";
                    setMode(Mode.LIST);
                    request("mail_list");
                }
            }
            default -> {}
        }
    }

    @Override
    protected void renderOnline(GuiGraphics g, int mx, int my, float partialTick) {
        switch (mode) {
            case LIST -> renderList(g, mx, my);
            case READ -> renderRead(g, mx, my);
            case COMPOSE -> renderCompose(g, mx, my);
            case PICK -> renderPick(g, mx, my);
        }
    }

    /**
     * Each visible row registers an "open:<index>" area using the absolute index scroll + r, which
     * clicked later resolves against mails.
     */
    private void renderList(GuiGraphics g, int mx, int my) {
        button(g, "new", x, y, 54, 12, Component.translatable("os.laptopmod.mail.new"), mx, my);
        button(g, "refresh", x + 56, y, 54, 12, Component.translatable("os.laptopmod.refresh"), mx, my);
        int unread = 0;
        // A mail counts as unread when its "read" flag is absent or false.
        for (CompoundTag m : mails) if (!m.getBoolean("read")) unread++;
        fit(g, Component.translatable("os.laptopmod.mail.count", mails.size(), unread), x + 114, y + 2, w - 116, 0xFF9AA0AA);

        int ly = y + 16;
        g.fill(x, ly - 1, x + w, ly + ROWS * ROW, 0xC0101218);
        if (mails.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.mail.empty_box"), x + w / 2, ly + 30, 0xFF9AA0AA);
        }
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= mails.size()) break;
            CompoundTag m = mails.get(i);
            int ry = ly + r * ROW;
            boolean over = inside(mx, my, x, ry, w - 4, ROW);
            if (over) g.fill(x, ry, x + w - 4, ry + ROW, ROW_SELECTED);
            boolean unreadMail = !m.getBoolean("read");
            if (unreadMail) g.fill(x + 2, ry + 4, x + 5, ry + 7, ACCENT);
            Component from = Component.literal(m.getString("fromName"))
                    .withStyle(unreadMail ? ChatFormatting.BOLD : ChatFormatting.RESET);
            fit(g, from, x + 8, ry + 2, 64, unreadMail ? 0xFFE6E6E6 : 0xFF9AA0AA);
            fit(g, Component.literal(m.getString("subject")), x + 76, ry + 2, w - 120, unreadMail ? 0xFFE6E6E6 : 0xFF9AA0AA);
            small(g, Component.translatable("os.laptopmod.mail.day", m.getLong("day")), x + w - 40, ry + 3, 0xFF9AA0AA, 0.7f);
            area("open:" + i, x, ry, w - 4, ROW);
        }
        scrollBar(g, x + w - 3, ly, ROWS * ROW, scroll, ROWS, mails.size());
    }

    /**
     * A null message drops straight back to LIST without drawing. The mode is set directly, and
     * READ has no widgets to rebuild.
     */
    private void renderRead(GuiGraphics g, int mx, int my) {
        if (reading == null) {
            mode = Mode.LIST;
            return;
        }
        button(g, "back", x, y, 40, 12, Component.translatable("os.laptopmod.back"), mx, my);
        button(g, "reply", x + 42, y, 50, 12, Component.translatable("os.laptopmod.mail.reply"), mx, my);
        button(g, "delete", x + 94, y, 50, 12, Component.translatable("os.laptopmod.delete"), mx, my);

        int hy = y + 16;
        int tx = x + 2;
        // The face needs both the "face" flag and a sender UUID. The skin comes from the online
        // player list when the sender is present, otherwise the default skin for that UUID. The
        // header text then shifts 22 pixels right.
        if (reading.getBoolean("face") && reading.hasUUID("from")) {
            UUID from = reading.getUUID("from");
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            PlayerInfo info = conn == null ? null : conn.getPlayerInfo(from);
            PlayerFaceRenderer.draw(g,
                    info != null ? info.getSkin() : DefaultPlayerSkin.get(from), tx, hy, 18);
            tx += 22;
        }
        fit(g, Component.translatable("os.laptopmod.mail.from", reading.getString("fromName")), tx, hy, w - (tx - x) - 4, 0xFFE6E6E6);
        fit(g, Component.literal(reading.getString("subject")).withStyle(ChatFormatting.BOLD), tx, hy + 10, w - (tx - x) - 4, 0xFFE6E6E6);
        g.fill(x, hy + 21, x + w, hy + 22, 0x40FFFFFF);
        g.fill(x, hy + 23, x + w, y + h, 0xC0101218);

        // When an item is attached, the body clip stops 16 pixels short of the bottom, leaving
        // room for the item strip.
        int bottom = reading.contains("item") ? y + h - 16 : y + h;
        g.enableScissor(x, hy + 23, x + w, bottom);
        // Each scroll step moves the text up 9 pixels, the same line step used by wrapScrolled.
        wrapScrolled(g, reading.getString("body"), x + 3, hy + 25 - readScroll * 9, w - 8);
        g.disableScissor();

        if (reading.contains("item")) {
            ItemStack stack = readItem(reading.getCompound("item"));
            g.fill(x, y + h - 16, x + w, y + h, 0x60000000);
            item(g, stack, x + 2, y + h - 16);
            fit(g, Component.literal(reading.getInt("count") + " x ").append(stack.getHoverName()),
                    x + 20, y + h - 12, w - 80, 0xFFE6E6E6);
            // Once taken, the button shows the taken label and is disabled.
            boolean taken = reading.getBoolean("taken");
            button(g, "take", x + w - 56, y + h - 14, 54, 12,
                    Component.translatable(taken ? "os.laptopmod.mail.taken_label" : "os.laptopmod.mail.take"), mx, my, !taken);
        }
    }

    /**
     * Shows five 18-pixel file rows. The upper scroll bound is applied here because mouseScrolled
     * only stops pickScroll at zero; e.g. 7 files allow pickScroll up to 2.
     */
    private void renderPick(GuiGraphics g, int mx, int my) {
        button(g, "pick_cancel", x, y, 50, 12, Component.translatable("os.laptopmod.cancel"), mx, my);
        text(g, Component.translatable("os.laptopmod.mail.pick"), x + 54, y + 2, 0xFF9AA0AA);
        int ly = y + 15;
        int rows = 5;
        g.fill(x, ly, x + w, ly + rows * 18, 0xC0101218);
        if (files.isEmpty()) wrap(g, Component.translatable("os.laptopmod.mail.no_files"), x + 4, ly + 4, w - 8, 0xFF9AA0AA, 2);
        pickScroll = Math.max(0, Math.min(pickScroll, Math.max(0, files.size() - rows)));
        for (int r = 0; r < rows && pickScroll + r < files.size(); r++) {
            CompoundTag f = files.get(pickScroll + r);
            int ry = ly + r * 18;
            if (inside(mx, my, x, ry, w - 4, 18)) g.fill(x, ry, x + w - 4, ry + 18, ROW_SELECTED);
            ItemStack stack = readItem(f.getCompound("item"));
            item(g, stack, x + 2, ry + 1);
            fit(g, stack.getHoverName(), x + 22, ry + 5, w - 70, 0xFFE6E6E6);
            small(g, Component.literal("x" + f.getInt("count")), x + w - 44, ry + 6, 0xFF9AA0AA, 0.8f);
            area("pick:" + (pickScroll + r), x, ry, w - 4, 18);
        }
        scrollBar(g, x + w - 3, ly, rows * 18, pickScroll, rows, files.size());
    }

    /**
     * The -1 limit keeps trailing empty strings from split, so blank lines at the end of the body
     * are not dropped. Each wrapped line advances ty by 9.
     */
    private void wrapScrolled(GuiGraphics g, String text, int tx, int ty, int maxW) {
        for (String para : text.split("\n", -1)) {
            for (FormattedCharSequence line : font.split(Component.literal(para), maxW)) {
                g.drawString(font, line, tx, ty, 0xFFE6E6E6, false);
                ty += 9;
            }
        }
    }

    private void renderCompose(GuiGraphics g, int mx, int my) {
        text(g, Component.translatable("os.laptopmod.mail.to"), x, y + 3, 0xFF9AA0AA);
        text(g, Component.translatable("os.laptopmod.mail.subject"), x, y + 17, 0xFF9AA0AA);
        // Send stays disabled until the recipient has non-blank text and no earlier send is
        // awaiting its reply.
        boolean can = !to.isBlank() && !sending;
        button(g, "send", x + w - 108, y + h - 13, 52, 12, Component.translatable("os.laptopmod.mail.send"), mx, my, can);
        button(g, "cancel", x + w - 54, y + h - 13, 52, 12, Component.translatable("os.laptopmod.cancel"), mx, my);
        if (attach == null) {
            button(g, "attach", x + w - 166, y + h - 13, 56, 12, Component.translatable("os.laptopmod.mail.attach"), mx, my, !sending);
        } else {
            int ay = y + h - 28;
            ItemStack stack = readItem(attach.getCompound("item"));
            item(g, stack, x + 1, ay - 2);
            fit(g, Component.literal(attachCount + " x ").append(stack.getHoverName()), x + 19, ay + 2, w - 100, 0xFFE6E6E6);
            // Minus is disabled at 1, and plus is disabled once maxAttach() is reached.
            button(g, "att_minus", x + w - 78, ay, 12, 12, Component.literal("-"), mx, my, attachCount > 1);
            button(g, "att_plus", x + w - 64, ay, 12, 12, Component.literal("+"), mx, my, attachCount < maxAttach());
            button(g, "att_remove", x + w - 50, ay, 48, 12, Component.translatable("os.laptopmod.mail.detach"), mx, my);
        }
        if (menu.hasCard(ExpansionItem.Card.WEBCAM)) {
            small(g, Component.translatable("os.laptopmod.mail.webcam_on"), x + 2, y + h - 10, GOOD, 0.75f);
        }
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        switch (id) {
            case "new" -> setMode(Mode.COMPOSE);
            case "refresh" -> request("mail_list");
            case "back", "cancel" -> setMode(Mode.LIST);
            case "reply" -> {
                // Replies to the sender's name. "Re: " is added only if it is not already there.
                // Each body line is quoted with "> ", and the result is cut to 2000 characters to
                // match the body box limit set in init.
                to = reading.getString("fromName");
                String s = reading.getString("subject");
                subject = s.startsWith("Re: ") ? s : "Re: " + s;
                body = "\n\n> " + reading.getString("body").replace("\n", "\n> ");
                if (body.length() > 2000) body = body.substring(0, 2000);
                setMode(Mode.COMPOSE);
            }
            // Sends the message id for deletion, then clears reading before leaving so that
            // renderRead cannot draw it again.
            case "delete" -> {
                CompoundTag t = new CompoundTag();
                t.putLong("id", reading.getLong("id"));
                request("mail_delete", t);
                reading = null;
                setMode(Mode.LIST);
            }
            // Clears the old file list before asking for a fresh one, so the picker shows its
            // empty text until the "mail_files" reply arrives.
            case "attach" -> {
                files.clear();
                request("mail_files");
                setMode(Mode.PICK);
            }
            case "pick_cancel" -> setMode(Mode.COMPOSE);
            // Mouse button 1 steps by 10 instead of 1. Right-clicking minus at 5 gives max(1, -5)
            // = 1, and right-clicking plus at 15 with a cap of 64 gives 25.
            case "att_minus" -> attachCount = Math.max(1, attachCount - (mouseButton == 1 ? 10 : 1));
            case "att_plus" -> attachCount = Math.min(maxAttach(), attachCount + (mouseButton == 1 ? 10 : 1));
            case "att_remove" -> { attach = null; setMode(Mode.COMPOSE); }
            case "take" -> {
                CompoundTag t = new CompoundTag();
                t.putLong("id", reading.getLong("id"));
                request("mail_take", t);
                // The taken flag is set locally right away, so the take button disables before any
                // reply arrives.
                reading.putBoolean("taken", true);
            }
            // The item tag and count go out only when something is attached, and the recipient is
            // trimmed. Setting sending blocks another send until the "mail_send" reply or resumed
            // clears it.
            case "send" -> {
                CompoundTag t = new CompoundTag();
                if (attach != null) {
                    t.put("attach", attach.getCompound("item"));
                    t.putInt("count", attachCount);
                }
                t.putString("to", to.trim());
                t.putString("subject", subject);
                t.putString("body", body);
                sending = true;
                request("mail_send", t);
            }
            default -> {
                if (id.startsWith("pick:")) {
                    // The five characters of "pick:" are skipped to read the file index, and the
                    // count restarts at 1 for the new attachment.
                    attach = files.get(Integer.parseInt(id.substring(5)));
                    attachCount = 1;
                    setMode(Mode.COMPOSE);
                } else if (id.startsWith("open:")) {
                    int i = Integer.parseInt(id.substring(5));
                    // The index is checked against the current list, which may have been replaced
                    // by a "mail_list" reply since the row was drawn.
                    if (i < mails.size()) {
                        reading = mails.get(i);
                        readScroll = 0;
                        // The message is marked read locally, and "mail_read" is sent only on
                        // first opening, so reopening sends nothing.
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

    /**
     * Returns 0 with no attachment. Otherwise the file's count is clamped to 1..MAX_ATTACH, e.g.
     * 100 gives 64 and 0 gives 1.
     */
    private int maxAttach() {
        return attach == null ? 0 : Math.max(1, Math.min(MAX_ATTACH, attach.getInt("count")));
    }

    /**
     * A positive delta scrolls up by one step, since only its sign is used. LIST clamps both
     * bounds here, while PICK and READ clamp only at zero. COMPOSE returns false and leaves the
     * event unhandled.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        if (mode == Mode.PICK) {
            pickScroll = Math.max(0, pickScroll - (int) Math.signum(delta));
            return true;
        }
        if (mode == Mode.LIST) {
            scroll = Math.max(0, Math.min(Math.max(0, mails.size() - ROWS), scroll - (int) Math.signum(delta)));
            return true;
        }
        if (mode == Mode.READ) {
            readScroll = Math.max(0, readScroll - (int) Math.signum(delta));
            return true;
        }
        return false;
    }
}
