/*
 * Client screen for the laptop and server menus. Each call to view() picks one of five views from
 * menu state, and rendering, tooltips and input are routed to match. In the desktop view most
 * drawing and input go to OsShell, which adds and removes its widgets through this screen's hook
 * methods. Otherwise the screen draws the parts panel, a boot bar, or the scrollable file grid
 * with its search box. Scrolling reaches the server as container button ids 100 + row, and search
 * text is sent as a SearchPayload on each edit. containerTick moves between the desktop and the
 * other views from the power, boot and lock state, then refreshes widget visibility.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.client.os.OsShell;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.net.SearchPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import yalter.mousetweaks.api.MouseTweaksDisableWheelTweak;

/**
 * The laptop screen: shows the parts view, a boot progress bar, a searchable file grid
 * once booted, or the OS desktop driven by {@link OsShell}.
 */
@MouseTweaksDisableWheelTweak
public class LaptopScreen extends AbstractContainerScreen<LaptopMenu> {
    /** Files-view backgrounds, per computer kind and screen tier. */
    private static final net.minecraft.resources.ResourceLocation[][] FILES_BG = new net.minecraft.resources.ResourceLocation[ComputerKind.values().length][6];
    static {
        // Builds one path per kind and tier, "textures/gui/<id>_<tier>_files.png", for tiers 0 to
        // 5; renderBg indexes this table with menu.screenTier(), so the tier must stay within
        // 0..5.
        for (ComputerKind k : ComputerKind.values())
            for (int t = 0; t <= 5; t++)
                FILES_BG[k.ordinal()][t] = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                        "laptopmod", "textures/gui/" + k.id + "_" + t + "_files.png");
    }

    /**
     * The grid is 9 columns by 6 rows of 18 px cells, which gives 162 by 108 px.
     */
    private static final int GRID_W = 9 * 18;
    private static final int GRID_H = 6 * 18;
    /**
     * Width in pixels of the scrollbar track drawn to the right of the grid.
     */
    private static final int SCROLL_W = 4;
    /**
     * SIDE_X and SIDE_W bound the capacity sidebar of the files view, both for drawing and for
     * filesTooltip's hover test.
     */
    private static final int SIDE_X = 8;
    private static final int SIDE_W = 68;
    /**
     * Inner screen rectangle in GUI coordinates, used for the black boot background and the server
     * desktop backdrop.
     */
    private static final int SCREEN_X0 = 4;
    private static final int SCREEN_Y0 = 4;
    private static final int SCREEN_X1 = 252;
    private static final int SCREEN_Y1 = 136;

    private enum View { PARTS, BOOT, FILES, DESKTOP, SERVER }

    /**
     * searchText outlives the EditBox, so that init, which rebuilds widgets on every resize, can
     * restore the typed query.
     */
    private EditBox search;
    private String searchText = "";
    private final OsShell shell;
    private Button desktopButton;
    /**
     * Whether the automatic jump to the desktop after boot has already happened during this power
     * cycle; it is cleared when power drops, so the next boot enters the desktop again.
     */
    private boolean desktopShown;
    /** Tooltip set by the home desktop this frame; shown instead of the parts hints. */
    private net.minecraft.network.chat.Component osTooltip;

    /**
     * Set by a click on the scrollbar track and cleared by any mouse release.
     */
    private boolean dragging;
    /** Last row requested, so a drag doesn't resend the same row. */
    private int lastScrollSent = -1;

    /**
     * Hooks the menu's OS data stream into the shell; removed() unhooks it. The title is pushed to
     * x = -1000 so that the vanilla label pass never shows it.
     */
    public LaptopScreen(LaptopMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.shell = new OsShell(this, menu);
        menu.setOsListener(shell::onData);
        this.imageWidth = LaptopMenu.guiWidth(menu.kind());
        this.imageHeight = 236;
        this.titleLabelX = -1000;
        this.inventoryLabelX = LaptopMenu.invX(menu.kind());
        this.inventoryLabelY = 143;
    }

    /**
     * Priority order: osView wins, then a server is always SERVER whether booted or not, then
     * powered-but-unbooted is BOOT. Example: a powered, booted laptop with osView false gives
     * FILES.
     */
    private View view() {
        if (menu.osView) return View.DESKTOP;
        if (server()) return View.SERVER;
        if (menu.powered() && !menu.booted()) return View.BOOT;
        return menu.booted() ? View.FILES : View.PARTS;
    }

    private boolean server() {
        return menu.kind() == ComputerKind.SERVER;
    }

    private int gridX() {
        return LaptopMenu.gridX(menu.kind());
    }

    /** True when the file grid + scrollbar are on screen (laptop files view, or server booted). */
    private boolean gridShown() {
        // && binds tighter than ||, so this reads as FILES, or SERVER and booted.
        return view() == View.FILES || view() == View.SERVER && menu.booted();
    }

    @Override
    protected void init() {
        super.init();
        search = new EditBox(this.font, leftPos + gridX(), topPos + 5, GRID_W - 16, 13,
                Component.translatable("gui.laptopmod.search"));
        search.setHint(Component.translatable("gui.laptopmod.search").withStyle(ChatFormatting.DARK_GRAY));
        search.setMaxLength(64);
        search.setValue(searchText);
        search.setResponder(text -> {
            searchText = text;
            PacketDistributor.sendToServer(new SearchPayload(menu.containerId, text));
        });
        addRenderableWidget(search);
        desktopButton = addRenderableWidget(Button.builder(Component.literal("⌂"), b -> shell.enter())
                .bounds(leftPos + gridX() + GRID_W - 14, topPos + 5, 14, 13)
                .tooltip(Tooltip.create(Component.translatable("os.laptopmod.to_desktop"))).build());
        // The shell rebuilds its own widgets first; osViewChanged then sets visibility on the
        // freshly built ones.
        shell.reinit();
        osViewChanged();
    }

    /** Hook into {@code OsShell}: the desk's content area, per kind. */
    public int guiLeft() { return leftPos + LaptopMenu.deskOffset(menu.kind()); }
    public int guiTop() { return topPos; }

    /**
     * Exposes the protected addRenderableWidget to the shell and returns the same widget so
     * callers can keep a typed reference.
     */
    public <T extends net.minecraft.client.gui.components.AbstractWidget> T addOsWidget(T widget) {
        return addRenderableWidget(widget);
    }

    public void removeOsWidget(net.minecraft.client.gui.components.AbstractWidget widget) {
        removeWidget(widget);
    }

    public void setFocusedWidget(net.minecraft.client.gui.components.events.GuiEventListener widget) {
        setFocused(widget);
    }

    /** The widget holding keyboard focus, or null. */
    public net.minecraft.client.gui.components.events.GuiEventListener osFocused() {
        return getFocused();
    }

    /** A notice arrived: the shell refreshes its tray instead of a banner popping up. */
    public void noticesChanged() {
        shell.refreshNotices();
    }

    /**
     * Filled in during shell.render (called from renderBg); render() clears it at the start of
     * each frame and reads it after drawing.
     */
    public void osTooltip(net.minecraft.network.chat.Component text) {
        osTooltip = text;
    }

    /**
     * The search box shows in FILES and in SERVER, including an unbooted server. The desktop
     * button shows in FILES, and on a local server only once it is booted or locked. Focus is
     * dropped from a hidden search box so that keys stop going to it.
     */
    public void osViewChanged() {
        View v = view();
        boolean files = v == View.FILES || v == View.SERVER;
        if (search != null) search.visible = files;
        if (desktopButton != null) desktopButton.visible = v == View.FILES
                || v == View.SERVER && !menu.remote() && (menu.booted() || menu.locked());
        if (!files && search != null && getFocused() == search) setFocused(null);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        boolean powered = menu.powered();
        boolean booted = menu.booted();
        boolean delaying = powered && !booted; // still booting
        if (server()) {
            // leave the desktop while booting, or when power is lost and it isn't locked
            if (menu.osView && (delaying || !powered && !menu.locked())) shell.leave();
            osViewChanged();
            if (menu.osView) shell.tick();
            return;
        }
        if (menu.osView) {
            // leave the desktop while booting, or when power is lost and it isn't locked
            if (delaying || !powered && !menu.locked()) { shell.leave(); desktopShown = false; }
        } else if (menu.locked() && !delaying) {
            shell.enter(); // a locked machine goes straight back to the desktop
        } else if (booted && !desktopShown) {
            desktopShown = true;
            shell.enter(); // the OS boots to its desktop, not the file explorer
        }
        if (!powered) desktopShown = false;
        osViewChanged();
        // Ticks the shell only after the enter/leave decisions above, so it never ticks a desktop
        // that was just left.
        if (menu.osView) shell.tick();
    }

    @Override
    public void onClose() {
        // Closes the apps while the menu is still open, so what each app's removed() sends (autosave,
        // scores) still reaches the server.
        shell.leave();
        super.onClose();
    }

    @Override
    public void removed() {
        // Closes the apps still open when the server closed the menu (power lost, block broken); their
        // requests no longer reach it, but each app's removed() runs (textures).
        shell.leave();
        // Unhooks the listener so menu data arriving after close no longer reaches this shell.
        menu.setOsListener(null);
        super.removed();
    }

    /**
     * X of the scrollbar track: SCROLL_W - 1 px past the grid's right edge.
     */
    private int trackX() {
        return leftPos + gridX() + GRID_W + SCROLL_W - 1;
    }

    /** Proportional handle height: 6 rows are always visible. */
    private int handleHeight() {
        int rows = Math.max(1, menu.rows());
        return Math.max(12, Math.round(GRID_H * 6f / Math.max(rows, 6)));
    }

    /**
     * Hit area covering the grid and the scrollbar with its 1 px slack, from 20 px below the top
     * for GRID_H pixels.
     */
    private boolean overFiles(double mx, double my) {
        return mx >= leftPos + gridX() && mx < trackX() + SCROLL_W + 1
                && my >= topPos + 20 && my < topPos + 20 + GRID_H;
    }

    /**
     * Clamps to 0..maxScroll, then sends container button id 100 + row; row 3 sends 103. Repeating
     * the current row or the last one sent is skipped, because during a drag the menu's scroll
     * lags behind the requests.
     */
    private void scrollTo(int row) {
        row = Math.max(0, Math.min(menu.maxScroll(), row));
        if (row == menu.scroll() || row == lastScrollSent) return;
        lastScrollSent = row;
        press(100 + row);
    }

    /**
     * Places the handle's center under the cursor. Example: 12 rows gives a 54 px handle and a 54
     * px range; with maxScroll 6 and the cursor 54 px below the grid top, f = (54 - 27) / 54 =
     * 0.5, giving row 3. It returns early when the handle fills the track or there is nothing to
     * scroll.
     */
    private void dragTo(double my) {
        int range = GRID_H - handleHeight();
        if (range <= 0 || menu.maxScroll() <= 0) return;
        double f = (my - (topPos + 20) - handleHeight() / 2.0) / range;
        scrollTo((int) Math.round(Math.max(0, Math.min(1, f)) * menu.maxScroll()));
    }

    /**
     * On the desktop the shell gets the wheel first. Over the grid, lastScrollSent is cleared so
     * every notch is sent, and a positive scrollY (wheel up) moves one row up.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (menu.osView) {
            return shell.mouseScrolled(mx, my, scrollY) || super.mouseScrolled(mx, my, scrollX, scrollY);
        }
        if (gridShown() && overFiles(mx, my) && menu.maxScroll() > 0) {
            lastScrollSent = -1;
            scrollTo(menu.scroll() + (scrollY > 0 ? -1 : 1));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (menu.osView) {
            // A click outside every overlay closes the Start menu, context menu and notices.
            shell.dismissOverlays(mx, my);
            // widgets first (unless a shell overlay covers them); then the desktop takes the click,
            // unless it lands on a slot below index 22 or from 112 on, which goes to vanilla slot handling
            java.util.Optional<net.minecraft.client.gui.components.events.GuiEventListener> hit = getChildAt(mx, my);
            Slot slot = findSlotUnder(mx, my);
            boolean realSlot = slot != null && (slot.index < 22 || slot.index >= 112);
            // If the shell declines the click, it falls through to vanilla handling below.
            if ((hit.isEmpty() || shell.overlayAt(mx, my)) && !realSlot && shell.mouseClicked(mx, my, button)) {
                // The shell drops widget focus itself, then keeps any box it focuses (Start search, rename).
                return true;
            }
            return super.mouseClicked(mx, my, button);
        }
        // A left click on the track, with 1 px of slack on each side, starts a drag and jumps the
        // handle to the cursor at once.
        if (button == 0 && gridShown() && menu.maxScroll() > 0
                && mx >= trackX() - 1 && mx < trackX() + SCROLL_W + 1
                && my >= topPos + 20 && my < topPos + 20 + GRID_H) {
            dragging = true;
            lastScrollSent = -1;
            dragTo(my);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Returns the first active slot whose 16x16 box holds the point; isHovering takes slot
     * coordinates relative to leftPos/topPos.
     */
    private Slot findSlotUnder(double mx, double my) {
        for (Slot s : menu.slots)
            if (s.isActive() && isHovering(s.x, s.y, 16, 16, mx, my)) return s;
        return null;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // A scrollbar drag takes every drag event, whatever the view, until release.
        if (dragging) { dragTo(my); return true; }
        // On the desktop, drags go to the shell: icon moves and the front app's strokes.
        if (menu.osView && shell.mouseDragged(mx, my, button, dx, dy)) return true;
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Cleared first, so that a release anywhere ends a scrollbar drag even when the shell then
        // takes the event.
        dragging = false;
        // The shell launches a pressed icon, or drops a dragged one, on release.
        if (menu.osView && shell.mouseReleased(mx, my, button)) return true;
        return super.mouseReleased(mx, my, button);
    }

    /**
     * Sends a container button click for this menu to the server; it does nothing if the client or
     * its game mode is not set.
     */
    private void press(int id) {
        if (minecraft != null && minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape first offers the shell a chance to consume it; otherwise the screen closes
        // through onClose, so the open apps are closed first.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && minecraft != null && minecraft.player != null) {
            if (menu.osView && shell.escape()) return true; // the shell consumed Escape
            onClose();
            return true;
        }
        if (menu.osView) {
            // Shell hot-keys (Tab, Ctrl+Tab, Ctrl+Space/W/D/F) run before any box or app.
            if (shell.hotkey(keyCode, scanCode, modifiers)) return true;
            net.minecraft.client.gui.components.events.GuiEventListener focused = getFocused();
            // canConsumeInput holds only for a visible, active, focused box.
            if (focused instanceof EditBox box && box.canConsumeInput()) {
                if (box.keyPressed(keyCode, scanCode, modifiers)) return true;
                shell.keyPressed(keyCode, scanCode, modifiers); // keys the box ignored go to the shell
                return true;
            }
            if (focused instanceof net.minecraft.client.gui.components.MultiLineEditBox box && box.isFocused()) {
                box.keyPressed(keyCode, scanCode, modifiers); // a focused multi-line box swallows all keys
                return true;
            }
            if (shell.keyPressed(keyCode, scanCode, modifiers)) return true;
            // an app that wants keyboard input keeps every key
            if (shell.appWantsKeys()) return true;
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (view() == View.FILES || view() == View.SERVER) {
            // While the search box can take input it swallows every key, so typed letters such as
            // the inventory key never reach super, where they could close the screen.
            if (search.keyPressed(keyCode, scanCode, modifiers) || search.canConsumeInput()) return true;
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Cleared before super.render, because that call runs renderBg and with it shell.render,
        // which may set a new tooltip for this frame.
        osTooltip = null;
        super.render(g, mouseX, mouseY, partialTick);
        // The vanilla item tooltip is drawn first; the view-specific tooltips below are drawn
        // after it.
        renderTooltip(g, mouseX, mouseY);
        switch (view()) {
            case PARTS -> {
                PartsPanel.tooltips(g, menu, hoveredSlot, leftPos, topPos, mouseX, mouseY);
                PartsPanel.devicesTooltip(g, menu, leftPos, topPos, mouseX, mouseY);
            }
            case FILES -> filesTooltip(g, mouseX, mouseY);
            case DESKTOP -> {
                if (osTooltip != null) g.renderTooltip(font, osTooltip, mouseX, mouseY);
                else if (menu.showParts) PartsPanel.tooltips(g, menu, hoveredSlot, leftPos, topPos, mouseX, mouseY);
            }
            case SERVER -> {
                PartsPanel.tooltips(g, menu, hoveredSlot, leftPos, topPos, mouseX, mouseY);
                PartsPanel.devicesTooltip(g, menu, leftPos, topPos, mouseX, mouseY);
            }
            default -> {}
        }
    }

    /**
     * Shown only while the cursor is over the sidebar, x 8..75 and y 18..69 relative to the GUI.
     * The app-space line appears only when there is app space, and a negative CPU limit shows a
     * red no-CPU line in place of the limit.
     */
    private void filesTooltip(GuiGraphics g, int mouseX, int mouseY) {
        int rx = mouseX - leftPos, ry = mouseY - topPos;
        if (rx < SIDE_X || rx >= SIDE_X + SIDE_W || ry < 18 || ry >= 70) return;
        int ram = menu.ramLimit(), drives = menu.storageCapacity(), limit = menu.cpuLimit();
        List<Component> lines = new java.util.ArrayList<>();
        lines.add(Component.translatable("gui.laptopmod.capacity.used", menu.usedItems(), menu.fileCapacity())
                .withStyle(ChatFormatting.WHITE));
        if (menu.appSpace() > 0)
            lines.add(Component.translatable("gui.laptopmod.capacity.apps", menu.appSpace()).withStyle(ChatFormatting.AQUA));
        lines.add(Component.translatable("gui.laptopmod.capacity.ram", ram).withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("gui.laptopmod.capacity.storage", drives).withStyle(ChatFormatting.GRAY));
        lines.add(limit < 0
                ? Component.translatable("gui.laptopmod.capacity.no_cpu").withStyle(ChatFormatting.RED)
                : Component.translatable("gui.laptopmod.capacity.cpu", limit).withStyle(ChatFormatting.GRAY));
        g.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    /**
     * The slot overlay shows an abbreviated count, so storage slots add the exact count with
     * separators; 12345 reads "12,345".
     */
    @Override
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        List<Component> tip = super.getTooltipFromContainerItem(stack);
        if (hoveredSlot != null && isStorageSlot(hoveredSlot) && stack.getCount() > 1)
            tip.add(Component.translatable("gui.laptopmod.stored", String.format(Locale.ROOT, "%,d", stack.getCount()))
                    .withStyle(ChatFormatting.GRAY));
        return tip;
    }

    /**
     * Indices 22..75 are 54 slots, one per cell of the 9x6 grid.
     */
    private boolean isStorageSlot(Slot slot) {
        return slot.index >= 22 && slot.index < 76;
    }

    /** Storage slots render a single icon with an abbreviated count overlay; everything
     * else uses the default renderer. */
    @Override
    protected void renderSlotContents(GuiGraphics g, ItemStack stack, Slot slot, String countString) {
        // The decorations are drawn from a count-1 copy so that vanilla draws no count of its own;
        // the abbreviated count replaces it. The seed slot.x + slot.y * imageWidth differs from
        // slot to slot.
        if (isStorageSlot(slot) && !stack.isEmpty()) {
            g.renderItem(stack, slot.x, slot.y, slot.x + slot.y * imageWidth);
            g.renderItemDecorations(font, stack.copyWithCount(1), slot.x, slot.y, "");
            if (stack.getCount() > 1) drawCount(g, shortCount(stack.getCount()), slot.x + 17, slot.y + 17);
        } else {
            super.renderSlotContents(g, stack, slot, countString);
        }
    }

    /** "874" / "1.2k" / "900k" / "1.2M" */
    static String shortCount(int n) {
        if (n < 1000) return Integer.toString(n);
        if (n < 10_000) return String.format(Locale.ROOT, "%.1fk", n / 1000.0).replace(".0k", "k");
        if (n < 1_000_000) return n / 1000 + "k";
        return String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0).replace(".0M", "M");
    }

    /**
     * Right-aligns the text at (x, y), 0.6 scale, z 200 so it sits above the item. Drawing at -w
     * ends the string at the anchor, and -lineHeight + 1 sets its bottom there.
     */
    private void drawCount(GuiGraphics g, String text, int x, int y) {
        int w = font.width(text);
        g.pose().pushPose();
        g.pose().translate(x, y, 200);
        g.pose().scale(0.6f, 0.6f, 1f);
        g.drawString(font, text, -w, -font.lineHeight + 1, 0xFFFFFFFF, true);
        g.pose().popPose();
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        View view = view();
        ResourceLocation bg = view == View.FILES
                ? FILES_BG[menu.kind().ordinal()][menu.screenTier()]
                : PartsPanel.texture(menu.kind(), menu.screenTier());
        int texW = view == View.FILES ? 256 : PartsPanel.textureWidth(menu.kind());
        g.blit(bg, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, texW, 256);
        switch (view) {
            case PARTS -> PartsPanel.render(g, menu, leftPos, topPos, SCREEN_Y0, SCREEN_Y1);
            case BOOT -> renderBoot(g);
            case FILES -> renderFiles(g);
            case DESKTOP -> {
                if (server()) // dark backdrop behind the server desktop
                    g.fill(leftPos + SCREEN_X0, topPos + SCREEN_Y0, leftPos + imageWidth - 4,
                            topPos + SCREEN_Y1, 0xFF0C0D10);
                shell.render(g, mouseX, mouseY, partialTick);
            }
            case SERVER -> {
                // parts always; the file grid only once booted
                PartsPanel.render(g, menu, leftPos, topPos, SCREEN_Y0, SCREEN_Y1);
                if (menu.booted()) renderGrid(g);
                else renderServerOff(g);
            }
            default -> {}
        }
    }

    /**
     * The total is clamped to at least 1 against division by zero, and progress is capped at 1.
     * Example: bootProgress 30 of 60 gives 0.5, a 60 px fill of the 120 px bar and "50". The bar
     * sits 6 px below the screen center, with the logo 34 px above it.
     */
    private void renderBoot(GuiGraphics g) {
        int x0 = leftPos + SCREEN_X0, y0 = topPos + SCREEN_Y0;
        int x1 = leftPos + SCREEN_X1, y1 = topPos + SCREEN_Y1;
        g.fill(x0, y0, x1, y1, 0xFF000000);
        int total = Math.max(1, menu.bootTotal());
        float progress = Math.min(1f, menu.bootProgress() / (float) total);
        int cx = (x0 + x1) / 2;
        int bw = 120, bx = cx - bw / 2, by = (y0 + y1) / 2 + 6;
        // four-square logo above the bar
        int lx = cx - 9, ly = by - 34;
        g.fill(lx, ly, lx + 8, ly + 8, 0xFF4A9AE0);
        g.fill(lx + 10, ly, lx + 18, ly + 8, 0xFF55DD77);
        g.fill(lx, ly + 10, lx + 8, ly + 18, 0xFFF0C040);
        g.fill(lx + 10, ly + 10, lx + 18, ly + 18, 0xFFFF7070);
        g.fill(bx - 1, by - 1, bx + bw + 1, by + 5, 0xFF2A2C34);
        g.fill(bx, by, bx + bw, by + 4, 0xFF0E0E12);
        g.fill(bx, by, bx + Math.round(bw * progress), by + 4, 0xFFE6E6E6);
        g.drawCenteredString(font, Component.translatable("gui.laptopmod.loading",
                Math.round(progress * 100)), cx, by + 10, 0xFF9AA0AA);
    }

    /** Server view before boot: a loading bar while powered, otherwise the wrapped status text. */
    private void renderServerOff(GuiGraphics g) {
        // The black box covers the grid plus the scrollbar track. Unpowered, the status text comes
        // from key "gui.laptopmod.status." + status, is wrapped to 146 px, and is drawn in 10 px
        // lines starting 10 px above center.
        int gx = leftPos + gridX(), gy = topPos + 20;
        g.fill(gx - 1, gy - 1, gx + GRID_W + 1 + SCROLL_W + 3, gy + GRID_H + 1, 0xFF000000);
        int cx = gx + GRID_W / 2;
        if (menu.powered()) {
            float progress = Math.min(1f, menu.bootProgress() / (float) Math.max(1, menu.bootTotal()));
            int bw = 120, bx = cx - bw / 2, by = gy + GRID_H / 2;
            g.fill(bx - 1, by - 1, bx + bw + 1, by + 5, 0xFF2A2C34);
            g.fill(bx, by, bx + bw, by + 4, 0xFF0E0E12);
            g.fill(bx, by, bx + Math.round(bw * progress), by + 4, 0xFFE6E6E6);
            g.drawCenteredString(font, Component.translatable("gui.laptopmod.loading",
                    Math.round(progress * 100)), cx, by + 10, 0xFF9AA0AA);
        } else {
            int y = gy + GRID_H / 2 - 10;
            for (FormattedCharSequence line : font.split(FormattedText.of(
                    Component.translatable("gui.laptopmod.status." + menu.status()).getString()), GRID_W - 16)) {
                g.drawCenteredString(font, line, cx, y, 0xFFFF8080);
                y += 10;
            }
        }
    }

    /**
     * base is the storage index of the first cell shown. Cells at or past visibleSlots get a pale
     * cover. Example: visible 20, scroll 1 gives base 9, so cells 11..53 are covered.
     */
    private void renderGrid(GuiGraphics g) {
        int gx = leftPos + gridX(), gy = topPos + 20;
        int visible = menu.visibleSlots();
        int base = menu.scroll() * 9;
        for (int k = 0; k < 54; k++)
            if (base + k >= visible) {
                int x = gx + (k % 9) * 18, y = gy + (k / 9) * 18;
                g.fill(x, y, x + 16, y + 16, 0xE6FFFFFF);
            }
        // scrollbar: 6 rows are visible, the handle shows the share seen
        int tx = trackX(), ty = topPos + 20;
        g.fill(tx, ty, tx + SCROLL_W, ty + GRID_H, 0xFF101014);
        int hh = handleHeight();
        // The handle's top moves in proportion to scroll / maxScroll. Without scrolling it sits at
        // the top in a dim color, and it is lighter while dragged.
        int hy = menu.maxScroll() <= 0 ? ty
                : ty + Math.round((GRID_H - hh) * (menu.scroll() / (float) menu.maxScroll()));
        int color = menu.maxScroll() <= 0 ? 0xFF3A3C46 : dragging ? 0xFFB8C8E8 : 0xFF8090B0;
        g.fill(tx, hy, tx + SCROLL_W, hy + hh, color);
        g.fill(tx, hy, tx + 1, hy + hh, 0x40FFFFFF);
    }

    /**
     * Both bars are fractions of capacity(), while the color comes from the fill percent of
     * fileCapacity(): 95 and above is red, 75 and above amber, otherwise blue. When used and app
     * space together pass the bar width, the app fill is drawn over the used fill.
     */
    private void renderFiles(GuiGraphics g) {
        renderGrid(g);
        int fx = leftPos + SIDE_X, fy = topPos + 44, fw = SIDE_W;
        g.fill(fx - 1, fy - 1, fx + fw + 1, fy + 7, 0xFF141418);
        g.fill(fx, fy, fx + fw, fy + 6, 0xFF262830);
        int capacity = Math.max(1, menu.capacity());
        int used = Math.round(fw * Math.min(1f, menu.usedItems() / (float) capacity));
        int app = Math.round(fw * Math.min(1f, menu.appSpace() / (float) capacity));
        int percent = LaptopStorage.fillPercent(menu.usedItems(), menu.fileCapacity());
        int color = percent >= 95 ? 0xFFE05050 : percent >= 75 ? 0xFFE0A030 : 0xFF4A9AE0;
        g.fill(fx, fy, fx + used, fy + 6, color);
        // app space is drawn from the right end of the bar
        g.fill(fx + fw - app, fy, fx + fw, fy + 6, 0xFF7FD0FF);
        g.fill(fx, fy, fx + fw, fy + 2, 0x30FFFFFF); // top gloss
    }

    /** Draws text, scaled down to fit maxW when it is wider. */
    private void drawFit(GuiGraphics g, Component text, int x, int y, int maxW, int color) {
        int w = font.width(text);
        if (w <= maxW) {
            g.drawString(font, text, x, y, color, false);
            return;
        }
        float s = maxW / (float) w;
        g.pose().pushPose();
        g.pose().translate(x, y + font.lineHeight * (1f - s) / 2f, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        super.renderLabels(g, mouseX, mouseY);
        int light = 0xE0E0E0, dim = 0x9AA0AA;
        switch (view()) {
            case PARTS -> {
                g.drawString(font, Component.translatable("gui.laptopmod.parts"), 9, 6, light, false);
                PartsPanel.devices(g, menu, 0, 0);
            }
            case FILES -> {
                g.drawString(font, Component.translatable("os.laptopmod.app.files"), SIDE_X, 8, light, false);
                drawFit(g, Component.translatable("gui.laptopmod.capacity"), SIDE_X, 22, SIDE_W, dim);
                int percent = LaptopStorage.fillPercent(menu.usedItems(), menu.fileCapacity());
                int effective = menu.cpuLimit();
                boolean capped = effective >= 0 && Math.min(effective, menu.ramLimit()) < menu.storageCapacity();
                g.drawString(font, Component.literal(percent + "%"), SIDE_X, 32, capped ? 0xFFB040 : light, false);
                drawFit(g, Component.literal(String.format(Locale.ROOT, "%,d / %,d", menu.usedItems(), menu.fileCapacity())),
                        SIDE_X, 54, SIDE_W, dim);
                if (menu.appSpace() > 0)
                    drawFit(g, Component.translatable("gui.laptopmod.capacity.apps", menu.appSpace()),
                            SIDE_X, 64, SIDE_W, 0x7FD0FF);
                if (menu.filesReadOnly()) {
                    int y = 80;
                    for (FormattedCharSequence line : font.split(FormattedText.of(
                            Component.translatable("gui.laptopmod.files_read_only").getString()), SIDE_W + 29)) {
                        if (y > 128) break;
                        g.pose().pushPose();
                        g.pose().translate(SIDE_X, y, 0);
                        g.pose().scale(0.7f, 0.7f, 1f);
                        g.drawString(font, line, 0, 0, dim, false);
                        g.pose().popPose();
                        y += 7;
                    }
                }
            }
            case SERVER -> {
                g.drawString(font, Component.translatable("gui.laptopmod.parts"), 9, 6, light, false);
                PartsPanel.devices(g, menu, 0, 0);
                // read-only notice below the grid, scaled to fit
                net.minecraft.network.chat.Component note = Component.translatable("gui.laptopmod.files_read_only");
                // The scale never exceeds 0.6 and shrinks so the line fits 168 px: a note 400 px
                // wide gives 0.42.
                float s = Math.min(0.6f, 168f / Math.max(1, font.width(note)));
                g.pose().pushPose();
                g.pose().translate(gridX(), 130, 0);
                g.pose().scale(s, s, 1f);
                g.drawString(font, note, 0, 0, dim, false);
                g.pose().popPose();
            }
            default -> {}
        }
    }
}
