/*
 * A guide book screen with a static chapter table, a scrollable contents list on the left, and
 * chapter pages built from language keys numbered 1, 2 and so on up to the first missing one.
 * layout() is the single place that rebuilds pages for the current chapter, clamps the page, sets
 * whether prev and next are active, and saves the position in static fields. Mouse clicks go to
 * pick(); the wheel scrolls the list or goes to turn(); the arrow and page keys go to turn(). Both
 * pick() and turn() then call layout(). init must create the two buttons before it calls layout(),
 * because layout() writes to them.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.PartSpec;
import com.ralberen.laptopmod.item.PartType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * In-game guide book: a chapter list on the left, paginated chapter text on
 * the right. Text is client-localized, so open() takes no payload.
 */
public class GuideScreen extends Screen {

    /** id = lang-key infix ("guide.laptopmod.<id>.title"/".<n>"); icon = item id. */
    public record Chapter(String id, String icon) {
        ItemStack iconStack() {
            // Builds a one-item stack from the icon id in the laptopmod namespace; it is used only
            // for drawing.
            return new ItemStack(BuiltInRegistries.ITEM
                    .get(ResourceLocation.fromNamespaceAndPath("laptopmod", icon)));
        }

        Component title() {
            return Component.translatable("guide.laptopmod." + id + ".title");
        }
    }

    /**
     * The list order is the contents order, and turn() follows it when crossing chapters. The
     * parts icon is taken from the first laptop motherboard spec rather than a fixed id.
     */
    public static final List<Chapter> CHAPTERS = List.of(
            new Chapter("start", "laptop_t1"),
            new Chapter("parts", PartSpec.line(ComputerKind.LAPTOP, PartType.MOTHERBOARD).get(0).id),
            new Chapter("heat", "fan_cooler_01"),
            new Chapter("screens", "monitor_gaming_t3"),
            new Chapter("power", "ups"),
            new Chapter("electronics", "multimeter"),
            new Chapter("desktop", "desktop_t1"),
            new Chapter("setup", "multimeter"),
            new Chapter("network", "router"),
            new Chapter("bank", "atm"),
            new Chapter("exchange", "asic_miner"),
            new Chapter("villagers", "villager_market"),
            new Chapter("smarthome", "smart_hub"),
            new Chapter("programming", "microcontroller"),
            new Chapter("security", "hardware_firewall"),
            new Chapter("datacenter", "datacenter_controller"),
            new Chapter("lights", "ceiling_panel_white"));

    private static final int PAPER = 0xFFF3ECD8;
    private static final int EDGE = 0xFF5A4630;
    private static final int LIST = 0xFFE6DCC2;
    private static final int PICKED = 0xFFCDBF9C;
    private static final int HOVER = 0xFFDCD0B2;
    private static final int INK = 0xFF3A2E1E;
    private static final int FAINT = 0xFF8A7A60;

    private static final int LIST_W = 104;
    private static final int ROW = 12;
    private static final int LINE = 10;

    // Reopen where the player last left off.
    private static int lastChapter;
    /**
     * These are static, so the position outlives the screen instance. The constructor reads them
     * back, and the page is only clamped later in layout(), once the page count is known.
     */
    private static int lastPage;

    private int left, top, w, h;
    private int listScroll;
    private int chapter;
    private int page;
    /**
     * layout() always replaces this with at least one page, so pages.get(page) in render is in
     * range after init.
     */
    private List<List<FormattedCharSequence>> pages = List.of();
    private Button prev;
    private Button next;

    public GuideScreen() {
        super(Component.translatable("guide.laptopmod.title"));
        // Clamped so a saved index cannot point past the chapter list.
        this.chapter = Mth.clamp(lastChapter, 0, CHAPTERS.size() - 1);
        this.page = lastPage;
    }

    public static void open() {
        Minecraft.getInstance().setScreen(new GuideScreen());
    }

    @Override
    protected void init() {
        // The panel is at most 340 by 232 and shrinks on small screens to leave an 8 px margin on
        // each side.
        w = Math.min(this.width - 16, 340);
        h = Math.min(this.height - 16, 232);
        left = (this.width - w) / 2;
        top = (this.height - h) / 2;
        // The buttons are kept in fields so layout() can switch them on and off.
        prev = addRenderableWidget(Button.builder(Component.literal("<"), b -> turn(-1))
                .bounds(left + LIST_W + 8, top + h - 22, 20, 16).build());
        next = addRenderableWidget(Button.builder(Component.literal(">"), b -> turn(1))
                .bounds(left + w - 28, top + h - 22, 20, 16).build());
        // Running layout() here also re-wraps the text for the new width after a resize.
        layout();
    }

    private int textLeft() {
        return left + LIST_W + 12;
    }

    private int textWidth() {
        return w - LIST_W - 22;
    }

    private int linesPerPage() {
        // At least 4 lines per page. With h = 232 this gives (232 - 64) / 10 = 16.
        return Math.max(4, (h - 30 - 34) / LINE);
    }

    /** Word-wraps the chapter's numbered sections and splits them into pages. */
    private void layout() {
        String base = "guide.laptopmod." + CHAPTERS.get(chapter).id() + ".";
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Sections are read from base + 1, base + 2, and so on, stopping at the first key that
        // does not exist, so any key after a missing number is never shown.
        for (int n = 1; I18n.exists(base + n); n++) {
            if (!lines.isEmpty()) lines.add(FormattedCharSequence.EMPTY); // blank gap between sections
            lines.addAll(font.split(Component.translatable(base + n), textWidth()));
        }
        List<List<FormattedCharSequence>> out = new ArrayList<>();
        int per = linesPerPage();
        // The wrapped lines are cut into fixed-size chunks: 35 lines at 16 per page give pages of
        // 16, 16 and 3 lines.
        for (int i = 0; i < lines.size(); i += per) {
            List<FormattedCharSequence> p = new ArrayList<>(lines.subList(i, Math.min(lines.size(), i + per)));
            // a gap must never open a page
            while (!p.isEmpty() && p.get(0) == FormattedCharSequence.EMPTY) p.remove(0);
            // A chunk that held only gaps is dropped rather than kept as an empty page.
            if (!p.isEmpty()) out.add(p);
        }
        // A chapter with no text still gets one empty page, so page indexing and the page counter
        // stay valid.
        if (out.isEmpty()) out.add(List.of());
        pages = out;
        page = Mth.clamp(page, 0, pages.size() - 1);
        // On the first page, prev stays active if an earlier chapter exists; the same holds for
        // next on the last page.
        prev.active = page > 0 || chapter > 0;
        next.active = page < pages.size() - 1 || chapter < CHAPTERS.size() - 1;
        // Saving here means every chapter or page change is remembered for the next time the
        // screen opens.
        lastChapter = chapter;
        lastPage = page;
    }

    /** Turns a page, crossing into the neighbouring chapter at either end. */
    private void turn(int dir) {
        // Turning moves within the chapter first and only crosses into the next or previous
        // chapter at an end. At the very first or last page nothing changes, and layout() still
        // runs.
        if (dir > 0 && page < pages.size() - 1) page++;
        else if (dir < 0 && page > 0) page--;
        else if (dir > 0 && chapter < CHAPTERS.size() - 1) { chapter++; page = 0; }
        else if (dir < 0 && chapter > 0) { chapter--; page = Integer.MAX_VALUE; }
        layout(); // clamps Integer.MAX_VALUE to the new last page
    }

    private void pick(int c) {
        // Picking the current chapter again keeps the current page.
        if (c == chapter) return;
        chapter = c;
        page = 0;
        layout();
    }

    private int visibleRows() {
        // With h = 232 this gives 202 / 12 = 16 rows, one fewer than the 17 chapters, so the list
        // can scroll one row.
        return (h - 30) / ROW;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        g.fill(left - 2, top - 2, left + w + 2, top + h + 2, EDGE);
        g.fill(left, top, left + w, top + h, PAPER);
        g.fill(left + 4, top + 22, left + LIST_W, top + h - 4, LIST); // list paper under the strip
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick); // children + tooltips
        g.drawString(font, title, left + 8, top + 8, INK, false);

        // Contents list.
        int rows = visibleRows();
        // The list scroll is clamped every frame because the number of visible rows can change
        // after a resize.
        listScroll = Mth.clamp(listScroll, 0, Math.max(0, CHAPTERS.size() - rows));
        for (int i = 0; i < rows && i + listScroll < CHAPTERS.size(); i++) {
            int c = i + listScroll;
            int y = top + 24 + i * ROW;
            // The hover band covers the list column and the row's 12 px height.
            boolean hover = mouseX >= left + 4 && mouseX < left + LIST_W
                    && mouseY >= y && mouseY < y + ROW;
            if (c == chapter) g.fill(left + 4, y, left + LIST_W, y + ROW, PICKED);
            else if (hover) g.fill(left + 4, y, left + LIST_W, y + ROW, HOVER);
            Component t = CHAPTERS.get(c).title();
            // Long chapter titles are cut to fit the list column.
            String s = font.plainSubstrByWidth(t.getString(), LIST_W - 12);
            g.drawString(font, s, left + 8, y + 2, INK, false);
        }

        // Current chapter: title with its icon item, a rule, then the paginated text.
        Chapter ch = CHAPTERS.get(chapter);
        // The icon sits at the left of the text column, and the bold title starts 20 px to its
        // right.
        g.renderItem(ch.iconStack(), textLeft(), top + 6);
        g.drawString(font, ch.title().copy().withStyle(s -> s.withBold(true)),
                textLeft() + 20, top + 10, INK, false);
        g.fill(textLeft(), top + 26, textLeft() + textWidth(), top + 27, FAINT);

        List<FormattedCharSequence> lines = pages.get(page);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(font, lines.get(i), textLeft(), top + 32 + i * LINE, INK, false);
        }
        Component count = Component.translatable("guide.laptopmod.page", page + 1, pages.size());
        // The page counter is centered in the text column.
        g.drawString(font, count, left + LIST_W + 12 + (textWidth() - font.width(count)) / 2,
                top + h - 18, FAINT, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && mouseX >= left + 4 && mouseX < left + LIST_W && mouseY >= top + 24) {
            // Row index from the click height: a click at top + 50 gives i = 2. Clicks past the
            // last chapter or below the visible rows fall through to super, so the buttons still
            // work.
            int i = (int) ((mouseY - top - 24) / ROW);
            if (i < visibleRows() && i + listScroll < CHAPTERS.size()) {
                pick(i + listScroll);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Over the list column, the wheel scrolls the list one row per notch; elsewhere any
        // vertical scroll turns one page.
        if (mouseX < left + LIST_W) {
            listScroll = Mth.clamp(listScroll - (int) Math.signum(scrollY), 0,
                    Math.max(0, CHAPTERS.size() - visibleRows()));
        } else if (scrollY != 0) {
            turn(scrollY > 0 ? -1 : 1); // wheel down = next page
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Left and page up go back a page, while right and page down go forward; other keys, such
        // as Escape, reach super.
        if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            turn(-1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            turn(1);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
