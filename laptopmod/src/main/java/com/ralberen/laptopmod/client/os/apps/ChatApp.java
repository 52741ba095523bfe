/*
 * Client chat window that keeps its view in step with the server by sending a chat_get request for
 * the current channel, both on connection and every POLL ticks while ready. Each chat_get reply
 * that carries a channel list replaces the channels, the current channel, the player's own name
 * and the messages wholesale. Pressing Enter joins the channel typed in the join box if that box
 * is focused, and otherwise sends the composer text as chat_send; replies to sends only raise a
 * toast. typed and joinTyped keep the text of both boxes so that init can rebuild the widgets
 * without losing it.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.os.ChatData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * LaptopOS — chat client. Lists the known channels, shows the messages of the
 * current one and lets you type the name of a channel that is not yet in your
 * list to join it.
 */
public class ChatApp extends NetApp {
    /**
     * Width of the channel column in pixels; the message view, composer and send button are laid
     * out to the right of it.
     */
    private static final int LIST_W = 62;
    private static final int ROW = 10;
    /**
     * Ticks between automatic refreshes.
     */
    private static final int POLL = 40;

    /**
     * Filled from chat_get replies; switchTo may also add a just-joined channel here before the
     * server confirms it.
     */
    private final List<String> channels = new ArrayList<>();
    private final List<CompoundTag> messages = new ArrayList<>();
    /**
     * Sent with every request and then overwritten by the "channel" value of each reply.
     */
    private String channel = "general";
    /**
     * Compared with each message's "from" so the player's own messages get the accent colour.
     */
    private String me = "";
    /**
     * Updated by the edit box responders, so the text survives init creating new boxes.
     */
    private String typed = "";
    private String joinTyped = "";
    private EditBox input;
    private EditBox join;
    private int poll;
    /**
     * Number of wrapped lines hidden below the newest one; 0 pins the view to the bottom.
     */
    private int scroll;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.chat");
    }

    @Override
    protected void connected() {
        refresh();
    }

    private void refresh() {
        CompoundTag t = new CompoundTag();
        t.putString("channel", channel);
        request("chat_get", t);
    }

    @Override
    public void init() {
        // The join box sits at the top of the channel column, sized to match the list background,
        // and accepts at most 16 characters.
        join = widget(new EditBox(font, x, y, LIST_W - 2, 11,
                Component.translatable("os.laptopmod.chat.join")));
        join.setHint(Component.translatable("os.laptopmod.chat.join"));
        join.setMaxLength(16);
        join.setValue(joinTyped);
        join.setResponder(t -> joinTyped = t);

        // The composer spans the bottom row and stops 40 pixels short of the right edge, which
        // leaves room for the 36-pixel send button.
        input = widget(new EditBox(font, x + LIST_W + 2, y + h - 12,
                w - LIST_W - 40, 12, Component.translatable("os.laptopmod.chat.message")));
        input.setMaxLength(200);
        input.setValue(typed);
        input.setResponder(t -> typed = t);
    }

    @Override
    public void tick() {
        super.tick();
        // The counter only advances while ready() is true; after 40 ready ticks it resets and one
        // refresh is sent.
        if (ready() && ++poll >= POLL) {
            poll = 0;
            refresh();
        }
    }

    @Override
    public void onData(String action, CompoundTag data) {
        if (action.equals("chat_send")) {
            toastAnswer(data);
            return;
        }
        // A reply without "channels" is ignored, so the previous view stays as it was.
        if (action.equals("chat_get") && data.contains("channels")) {
            channels.clear();
            for (Tag t : data.getList("channels", Tag.TAG_STRING))
                channels.add(t.getAsString());
            channel = data.getString("channel");
            me = data.getString("me");
            messages.clear();
            for (Tag t : data.getList("messages", Tag.TAG_COMPOUND))
                messages.add((CompoundTag) t);
        }
    }

    private void send() {
        // Blank text is never sent; the composer is cleared at once, without waiting for the
        // server's answer.
        if (typed.isBlank())
            return;
        CompoundTag t = new CompoundTag();
        t.putString("channel", channel);
        t.putString("text", typed);
        request("chat_send", t);
        typed = "";
        if (input != null)
            input.setValue("");
    }

    private void switchTo(String name) {
        var c = ChatData.channelName(name);
        // A null name from ChatData.channelName leaves the current channel and view unchanged.
        if (c == null)
            return;
        channel = c;
        scroll = 0;
        // For a channel not yet listed, the old channel's messages are cleared so they do not show
        // under the new name until the refresh reply arrives.
        if (!channels.contains(c)) {
            channels.add(c);
            messages.clear();
        }
        refresh();
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // GLFW codes for Enter and keypad Enter; every Enter press is consumed, while other keys
        // return false.
        if (key == 257 || key == 335) {
            if (join != null && join.isFocused() && !joinTyped.isBlank()) {
                switchTo(joinTyped);
                joinTyped = "";
                join.setValue("");
                return true;
            }
            send();
            return true;
        }
        return false;
    }

    @Override
    protected void renderOnline(GuiGraphics g, int mx, int my, float partialTick) {
        int ly = y + 13;
        // The channel list.
        g.fill(x, ly, x + LIST_W - 2, y + h, 0xC0101218);
        for (int i = 0; i < channels.size(); i++) {
            int ry = ly + i * ROW;
            // Channels whose row would overflow the bottom edge are neither drawn nor given a
            // click area.
            if (ry + ROW > y + h)
                break;
            String c = channels.get(i);
            if (c.equals(channel))
                g.fill(x, ry, x + LIST_W - 2, ry + ROW, ROW_SELECTED);
            else if (inside(mx, my, x, ry, LIST_W - 2, ROW))
                g.fill(x, ry, x + LIST_W - 2, ry + ROW, OsApp.ROW);
            fit(g, Component.literal("#" + c), x + 2, ry + 1, LIST_W - 6, 0xFFE6E6E6);
            // The click id carries the channel name; clicked strips the "ch:" prefix and passes
            // the rest to switchTo.
            area("ch:" + c, x, ry, LIST_W - 2, ROW);
        }
        // The message view.
        int mx0 = x + LIST_W + 2;
        int mw = w - LIST_W - 2;
        int top = y;
        int bottom = y + h - 14;
        g.fill(mx0, top, x + w, bottom, 0xC0101218);
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Every line gets the same base colour; the name and text colours come from the styles set
        // on the component.
        List<Integer> colors = new ArrayList<>(); // parallel to lines
        for (CompoundTag m : messages) {
            boolean mine = m.getString("from").equals(me);
            Component line = Component
                    .literal(m.getString("from") + ": ").withColor(mine ? ACCENT : 0xFFF0C040)
                    .append(Component.literal(m.getString("text")).withColor(0xFFE6E6E6));
            for (FormattedCharSequence s : font.split(line, mw - 6)) {
                lines.add(s);
                colors.add(0xFFE6E6E6);
            }
        }
        // Lines are 9 pixels tall; for example h = 100 gives bottom - top = 86 and (86 - 2) / 9 =
        // 9 visible rows.
        int rows = (bottom - top - 2) / 9;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() - rows)));
        int last = lines.size() - scroll;
        int first = Math.max(0, last - rows);
        for (int i = first; i < last; i++)
            g.drawString(font, lines.get(i), mx0 + 3, top + 2 + (i - first) * 9, colors.get(i), false);
        if (messages.isEmpty())
            wrap(g, Component.translatable("os.laptopmod.chat.empty", "#" + channel), mx0 + 4, top + 20, mw - 8,
                    0xFF9AA0AA, 3);
        // Send button beside the composer.
        button(g, "send", x + w - 36, y + h - 12, 36, 12,
                Component.translatable("os.laptopmod.chat.send"), mx, my, !typed.isBlank());
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        if (id.equals("send"))
            send();
        else if (id.startsWith("ch:"))
            switchTo(id.substring(3));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Each wheel notch moves two lines, and a positive delta reveals older lines; the upper
        // limit is applied by the clamp in renderOnline.
        scroll = Math.max(0, scroll + (int) Math.signum(delta) * 2);
        return true;
    }
}
