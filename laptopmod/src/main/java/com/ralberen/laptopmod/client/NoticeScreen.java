/*
 * A notification center screen that asks the server for the notice list when it initialises and
 * fills its NoticeList when received() is handed the reply. The buttons and row clicks send
 * NoticePayload actions: "read_all", "clear", and "read" with the notice's scope, id, pos and dim.
 * Only received() replaces the rows, so read or cleared state shows once a new list arrives. The
 * screen does not pause the game.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.net.NoticePayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The notification center: notices fetched from the server, scrollable,
 * opened without a laptop.
 */
public final class NoticeScreen extends Screen {

    private static final int W = 230;
    private static final int H = 176;
    private static final int HEAD = 22;
    private static final int FOOT = 26;

    private final NoticeList list = new NoticeList();
    private int left;
    private int top;
    /**
     * Separates "no reply yet" from an empty reply, so the empty message is not shown while
     * waiting.
     */
    private boolean loaded;

    public NoticeScreen() {
        super(Component.translatable("gui.laptopmod.notices"));
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        // The buttons sit 4 px inside the 26 px footer.
        int by = top + H - FOOT + 4;
        addRenderableWidget(Button.builder(
                        Component.translatable("os.laptopmod.notify.read_all"),
                        b -> send("read_all", new CompoundTag()))
                .bounds(left + 6, by, 70, 18).build());
        addRenderableWidget(Button.builder(
                        Component.translatable("os.laptopmod.notify.clear"),
                        b -> send("clear", new CompoundTag()))
                .bounds(left + 80, by, 70, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + W - 76, by, 70, 18).build());
        // init() also runs when the window is resized, so every resize requests the list again.
        refresh();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public void refresh() {
        send("list", new CompoundTag());
    }

    private void send(String action, CompoundTag data) {
        PacketDistributor.sendToServer(new NoticePayload(action, data));
    }

    public void received(CompoundTag data) {
        List<NoticeList.Notice> out = new ArrayList<>();
        // Reads a "list" tag of compounds. A missing or differently typed tag gives no entries, so
        // an empty list is shown.
        for (Tag t : data.getList("list", Tag.TAG_COMPOUND)) {
            out.add(NoticeList.Notice.read((CompoundTag) t, this::parse));
        }
        list.set(out);
        loaded = true;
    }

    private Component parse(String json) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level, or when the serializer returns null, the notice text becomes empty
        // rather than null.
        Component c = level == null ? null
                : Component.Serializer.fromJson(json, level.registryAccess());
        return c == null ? Component.empty() : c;
    }

    private int listY() {
        return top + HEAD;
    }

    private int listH() {
        // 176 - 22 - 26 leaves a 128 px list area.
        return H - HEAD - FOOT;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets are checked first, so the footer buttons win over rows.
        if (super.mouseClicked(mx, my, button)) return true;
        // Only the left button picks a row, using the same viewport that render() draws.
        NoticeList.Notice n = button == 0
                ? list.at(left + 4, listY(), W - 8, listH(), mx, my) : null;
        if (n == null) return false;
        // Clicking a row that is already read sends nothing, but the click is still consumed.
        if (!n.read()) {
            CompoundTag t = new CompoundTag();
            t.putString("scope", n.scope());
            t.putLong("id", n.id());
            t.putLong("pos", n.pos());
            t.putString("dim", n.dim());
            send("read", t);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // The list gets the wheel first, and the event passes to super only when the list is
        // already at its limit.
        return list.scrolled(scrollY, listH()) || super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partialTick) {
        super.renderBackground(g, mx, my, partialTick);
        // The panel is drawn here, so the background is drawn once and the buttons lie on top.
        g.fill(left - 2, top - 2, left + W + 2, top + H + 2, 0xFF15161B);
        g.fill(left, top, left + W, top + H, 0xFF20242E);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // super.render draws renderBackground, including the panel, and then the buttons; the
        // title and list go on top.
        super.render(g, mx, my, partialTick);
        g.drawString(font, title, left + 6, top + 7, 0xFFFFFFFF, false);
        Component unread = Component.translatable("os.laptopmod.notify.unread", list.unread());
        g.drawString(font, unread, left + W - 6 - font.width(unread), top + 7, 0xFF9AA0AA, false);

        if (loaded && list.items().isEmpty()) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.notify.empty"),
                    left + W / 2, top + HEAD + 20, 0xFF9AA0AA);
        }
        // showSource is true here, so a notice's source comes before its age.
        list.render(g, font, left + 4, listY(), W - 8, listH(), mx, my, true);
    }
}
