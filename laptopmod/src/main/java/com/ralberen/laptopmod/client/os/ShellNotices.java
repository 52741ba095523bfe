package com.ralberen.laptopmod.client.os;

import com.ralberen.laptopmod.client.NoticeList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * The shell's notification panel under the tray bell, plus toasts for newly
 * arrived notices.
 */
final class ShellNotices {

    /** Panel size and position in logical pixels, relative to the shell. */
    static final int W = 172;
    static final int H = 102;
    static final int HEAD = 13;
    static final int X = 77;
    static final int Y = 20;

    /** Calls to {@link #pollDue} between notification polls. */
    private static final int POLL = 40;

    private final OsShell shell;
    private final NoticeList list = new NoticeList();

    /** Keys seen in the last list; only unseen unread notices toast. */
    private Set<String> known = new HashSet<>();
    /**
     * False until the first list arrives, so notices already unread at startup never toast.
     */
    private boolean loaded;

    private boolean open;
    private int poll;
    /**
     * Starts far left so the bell cannot be hit before setBell records its real position.
     */
    private int bellRx = -100;

    ShellNotices(OsShell shell) {
        this.shell = shell;
    }

    boolean isOpen() {
        return open;
    }

    void close() {
        open = false;
    }

    int unread() {
        return list.unread();
    }

    /** Asks the server for the notice list. */
    void refresh() {
        shell.request("notif_list", new CompoundTag());
    }

    /** Counts one call; true when the poll is due, rearming the counter. */
    boolean pollDue() {
        // With POLL at 40, this returns true on every 40th call.
        if (++poll < POLL) return false;
        poll = 0;
        return true;
    }

    /**
     * Applies a polled list and toasts the newest notice that is unread and was
     * not in the previous list. The first list received never toasts.
     */
    void read(CompoundTag data) {
        // A reply without "list" leaves the panel and the seen-key set unchanged.
        if (!data.contains("list")) return;
        List<NoticeList.Notice> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        NoticeList.Notice fresh = null;
        // 10 is the NBT compound tag type, so each entry is cast to CompoundTag.
        for (Tag t : data.getList("list", 10)) {
            NoticeList.Notice n = NoticeList.Notice.read((CompoundTag) t, shell::parse);
            items.add(n);
            seen.add(n.key());
            // Picks the newest such notice by time. When times are equal, the earlier entry in the
            // list wins.
            if (loaded && !n.read() && !known.contains(n.key())
                    && (fresh == null || n.time() > fresh.time()))
                fresh = n;
        }
        // Replaced, not merged. A notice that drops out of the list and later returns counts as
        // new again.
        known = seen;
        loaded = true;
        list.set(items);
        // Only severity 0 toasts as ok; any other severity toasts as a failure.
        if (fresh != null) shell.toast(fresh.text(), fresh.severity() == 0);
    }

    /** Opens the panel. */
    void openPanel() {
        open = true;
        // Refresh on open so the list is current.
        shell.refreshNotices();
    }

    /** Whether a point (relative to the shell) lies inside the open panel. */
    boolean inside(double rx, double ry) {
        return open && rx >= X && rx < X + W && ry >= Y && ry < Y + H;
    }

    /** Records the bell's draw x for hit-testing. */
    void setBell(int rx) {
        bellRx = rx;
    }

    /** Whether a point is on the bell icon. */
    boolean overBell(double rx, double ry) {
        // Ignored while the menu is locked. Only points at or below ry 124 can hit the bell.
        return !shell.menu().locked() && ry >= 124 && rx >= bellRx && rx < bellRx + 11;
    }

    void scrolled(double delta) {
        // The viewport height, 102 − 13 − 1 = 88, matches the list height used in render.
        list.scrolled(delta, H - HEAD - 1);
    }

    /**
     * Handles a click inside the open panel: the header buttons, or a row of the
     * notice list — marked read, and its app opened if it is installed.
     */
    void click(double mx, double my, double rx, double ry) {
        if (ry < Y + HEAD) {
            // The rightmost 44 px is "clear", and the 46 px left of it is "read all". This matches
            // the highlight split in render.
            if (rx >= X + W - 44) {
                shell.request("notif_clear", new CompoundTag());
            } else if (rx >= X + W - 90) {
                shell.request("notif_read_all", new CompoundTag());
            }
            return;
        }
        // Row hit-testing uses absolute screen coordinates, unlike the relative header test above.
        NoticeList.Notice n = list.at(shell.left() + X, shell.top() + Y + HEAD,
                W, H - HEAD - 1, mx, my);
        if (n == null) return;
        CompoundTag t = new CompoundTag();
        t.putString("scope", n.scope());
        t.putLong("id", n.id());
        shell.request("notif_read", t);
        // A notice whose app is unknown is only marked read.
        OsShell.AppInfo a = shell.info(n.app());
        if (a == null) return;
        if (a.shown().test(shell)) {
            shell.open(a);
        } else {
            shell.toast(Component.translatable("os.laptopmod.store.not_installed"), false);
        }
    }

    /** Draws the panel above the shell's content. */
    void render(GuiGraphics g, int mx, int my) {
        int x0 = shell.left() + X, y0 = shell.top() + Y;
        g.pose().pushPose();
        // Z offset 400 lifts the panel above the app content and item icons drawn beneath it.
        g.pose().translate(0, 0, 400);
        g.fill(x0, y0, x0 + W, y0 + H, 0xFF000000);
        // Top keyline and header divider.
        g.fill(x0, y0, x0 + W, y0 + 1, 0x60FFFFFF);
        g.fill(x0, y0 + HEAD - 1, x0 + W, y0 + HEAD, 0x30FFFFFF);
        ShellText.fit(g, Component.translatable("os.laptopmod.notify.title", list.unread()),
                x0 + 4, y0 + 3, 72, 0xFFFFFFFF);
        // Header buttons are highlighted under the pointer.
        int bx = x0 + W - 90;
        // The highlight spans only the header's inner rows, between the top keyline and the
        // divider.
        boolean overRead = mx >= bx && mx < bx + 46 && my >= y0 + 1 && my < y0 + HEAD - 1;
        boolean overClear = mx >= bx + 46 && mx < x0 + W && my >= y0 + 1 && my < y0 + HEAD - 1;
        if (overRead) g.fill(bx, y0 + 1, bx + 46, y0 + HEAD - 1, OsApp.ACCENT);
        if (overClear) g.fill(bx + 46, y0 + 1, x0 + W, y0 + HEAD - 1, OsApp.ACCENT);
        ShellText.fit(g, Component.translatable("os.laptopmod.notify.read_all"),
                bx + 3, y0 + 3, 40, 0xFFD0D8E8);
        ShellText.fit(g, Component.translatable("os.laptopmod.notify.clear"),
                bx + 49, y0 + 3, 38, 0xFFD0D8E8);
        if (list.items().isEmpty())
            ShellText.scaled(g, Component.translatable("os.laptopmod.notify.empty"),
                    x0 + W / 2, y0 + 40, OsApp.DIM, 0.9f, true);
        list.render(g, OsFont.get(), x0, y0 + HEAD, W, H - HEAD - 1, mx, my, false);
        g.pose().popPose();
    }

}
