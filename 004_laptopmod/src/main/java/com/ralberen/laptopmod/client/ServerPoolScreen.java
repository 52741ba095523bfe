/*
 * Shows a pool-server screen whose left column lists servers from menu.servers() as usage bars and
 * whose right side shows a 9x9 window onto the menu's file slots, with the player inventory
 * beneath. The server list scrolls purely on the client through serverScroll, clamped every frame
 * in renderBg. File scrolling is not applied locally: wheel and scrollbar input are turned into a
 * menu button click and the display follows once menu.scroll() changes. Each edit of the search
 * box sends a SearchPayload with the current text.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.ServerPoolMenu;
import com.ralberen.laptopmod.net.SearchPayload;
import com.ralberen.laptopmod.net.ServerListPayload.Entry;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Pool-server management screen: a scrollable server list beside a scrollable file grid, with a
 * search box on top and the player inventory below.
 */
public class ServerPoolScreen extends AbstractContainerScreen<ServerPoolMenu> {
  private static final int LIGHT = 0xE0E0E0;
  private static final int DIM = 0x9AA0AA;

  /**
   * Files start at x 72: an 8 px margin, the 56 px server list, then another 8 px gap.
   */
  private static final int GRID_X = 8 + 56 + 8; // server-list window, then files
  private static final int GRID_Y = 18;
  private static final int GRID_W = 9 * 18; // 162
  private static final int GRID_H = 9 * 18; // 162
  private static final int SCROLL_W = 4;

  private static final int LIST_X = 8;
  private static final int LIST_W = 56;
  private static final int ROW_H = 12;
  private static final int BAR_H = 11;
  /**
   * Thirteen 12 px rows use 156 of the 162 px list height; the leftover 6 px at the bottom belongs
   * to no row.
   */
  private static final int ROWS = 13; // 13 * 12 = 156 px of rows

  private int serverScroll;
  private boolean dragging;

  private EditBox search;
  private String searchText = "";

  public ServerPoolScreen(ServerPoolMenu menu, Inventory inv, Component title) {
    // Labels are parked far off-screen; renderLabels below draws only the empty-list notice.
    super(menu, inv, title);
    this.imageWidth = 244;
    this.imageHeight = 282;
    this.inventoryLabelY = -1000;
    this.titleLabelX = -1000;
  }

  @Override
  protected void init() {
    super.init();
    // Title-bar search rail (top strip).
    search = new EditBox(this.font, leftPos + LIST_X, topPos + 3, imageWidth - 16, 13,
        Component.translatable("gui.laptopmod.search"));
    search.setHint(Component.translatable("gui.laptopmod.search").withStyle(ChatFormatting.DARK_GRAY));
    search.setMaxLength(64);
    // The value is restored before the responder is attached, so re-running init (for example on
    // resize) puts the old text back without sending another search to the server.
    search.setValue(searchText);
    search.setResponder(text -> {
      searchText = text;
      PacketDistributor.sendToServer(new SearchPayload(menu.containerId, text));
    });
    this.addRenderableWidget(search);
  }

  @Override
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    // Esc closes even while the search rail is focused.
    if (keyCode == GLFW.GLFW_KEY_ESCAPE && minecraft != null && minecraft.player != null) {
      minecraft.player.closeContainer();
      return true;
    }
    // While the search box is focused it swallows every key, so typed letters never reach the
    // container screen's own key handling, such as the inventory key closing the screen.
    return search.keyPressed(keyCode, scanCode, modifiers)
        || search.canConsumeInput()
        || super.keyPressed(keyCode, scanCode, modifiers);
  }

  // ---- input ----------------------------------------------------------------------------------

  private int maxServerScroll() {
    // Counts how many rows the list can move down; for example 20 servers leave 20 - 13 = 7, and
    // 13 or fewer leave 0.
    return Math.max(0, menu.servers().size() - ROWS);
  }

  private boolean overServerList(double mx, double my) {
    return mx >= leftPos + LIST_X
        && mx < leftPos + LIST_X + LIST_W
        && my >= topPos + GRID_Y
        && my < topPos + GRID_Y + GRID_H;
  }

  private int trackX() {
    // Places the file scrollbar 3 px right of the grid, at x 237, so its 4 px track ends at 241,
    // inside the 244 px panel.
    return leftPos + GRID_X + GRID_W + 3;
  }

  private int handleHeight() {
    // Thumb height is the visible share of 162 px, at least 12: with 27 rows it is round(9 * 162 /
    // 27) = 54, and with 9 or fewer rows it fills the whole track.
    int rows = Math.max(1, menu.rows());
    return Math.max(12, Math.round(9f * GRID_H / Math.max(rows, 9)));
  }

  /**
   * The hover area covers the grid and also its scrollbar, so the wheel works over either.
   */
  private boolean overFiles(double mx, double my) {
    return mx >= leftPos + GRID_X
        && mx < trackX() + SCROLL_W + 1
        && my >= topPos + GRID_Y
        && my < topPos + GRID_Y + GRID_H;
  }

  private void scrollTo(int row) {
    // Clamped locally; the scroll itself is requested from the server as a menu button click.
    row = Math.max(0, Math.min(menu.maxScroll(), row));
    if (row == menu.scroll()) return;
    if (minecraft != null && minecraft.gameMode != null) {
      // The target row travels as a button id offset by 100, so row 3 is sent as 103; nothing
      // changes locally until the menu's scroll value updates.
      minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 100 + row);
    }
  }

  private void dragTo(double my) {
    int range = GRID_H - handleHeight();
    if (range <= 0 || menu.maxScroll() <= 0) return;
    // Maps the pointer so the thumb's centre follows it: with a 54 px thumb (range 108) and
    // maxScroll 18, a pointer 81 px below the grid top gives (81 - 27) / 108 = 0.5, hence row 9.
    double t = (my - (topPos + GRID_Y) - handleHeight() / 2.0) / range;
    scrollTo((int) Math.round(Math.max(0, Math.min(1, t)) * menu.maxScroll()));
  }

  @Override
  public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
    if (overServerList(mx, my) && maxServerScroll() > 0) {
      // Moves one row per wheel notch whatever its size; scrolling up (positive) lowers the
      // offset.
      serverScroll = Math.max(0, Math.min(maxServerScroll(), serverScroll - (int) Math.signum(scrollY)));
      return true;
    }
    if (overFiles(mx, my) && menu.maxScroll() > 0) {
      scrollTo(menu.scroll() + (scrollY > 0 ? -1 : 1));
      return true;
    }
    return super.mouseScrolled(mx, my, scrollX, scrollY);
  }

  @Override
  public boolean mouseClicked(double mx, double my, int button) {
    // The hit area extends one pixel beyond each side of the track so the narrow bar is easier to
    // grab; clicks only start a drag when there is something to scroll.
    if (button == 0
        && menu.maxScroll() > 0
        && mx >= trackX() - 1
        && mx < trackX() + SCROLL_W + 1
        && my >= topPos + GRID_Y
        && my < topPos + GRID_Y + GRID_H) {
      dragging = true;
      dragTo(my);
      return true;
    }
    return super.mouseClicked(mx, my, button);
  }

  @Override
  public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
    if (dragging) {
      dragTo(my);
      return true;
    }
    return super.mouseDragged(mx, my, button, dx, dy);
  }

  @Override
  public boolean mouseReleased(double mx, double my, int button) {
    // Any button release ends a drag, not only the left button.
    dragging = false;
    return super.mouseReleased(mx, my, button);
  }

  // ---- rendering ------------------------------------------------------------------------------

  @Override
  public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    super.render(g, mouseX, mouseY, partialTick);
    renderTooltip(g, mouseX, mouseY);

    int rx = mouseX - leftPos;
    int ry = mouseY - topPos;
    // Coordinates are made panel-relative so the hover test matches the layout constants.
    if (rx < LIST_X || rx >= LIST_X + LIST_W || ry < GRID_Y || ry >= GRID_Y + GRID_H) return;
    int row = (ry - GRID_Y) / ROW_H;
    // Excludes the 6 px strip under the 13th row, where the row index would come out as 13.
    if (row >= ROWS) return;
    int i = serverScroll + row;
    List<Entry> servers = menu.servers();
    if (i >= servers.size()) return;
    Entry e = servers.get(i);
    // The tooltip gives the 1-based server number, used and capacity with comma grouping in the
    // fixed root locale, and the percentage; idle servers get an extra suffix.
    int pct = LaptopStorage.percent(e.used(), e.capacity());
    Component line =
        Component.translatable(
            "gui.laptopmod.server_pool.entry",
            i + 1,
            String.format(Locale.ROOT, "%,d", e.used()),
            String.format(Locale.ROOT, "%,d", e.capacity()),
            pct);
    // copy turns the component into a mutable one so the idle suffix can be appended without
    // changing the original.
    if (!e.running()) line = line.copy().append(Component.translatable("gui.laptopmod.terminal.server_idle"));
    g.renderTooltip(font, line, mouseX, mouseY);
  }

  @Override
  protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
    List<Component> tip = super.getTooltipFromContainerItem(stack);
    // Adds the full, comma-grouped count because the slot itself shows only the abbreviated one.
    if (stack.getCount() > 1) {
      tip.add(
          Component.translatable("gui.laptopmod.stored", String.format(Locale.ROOT, "%,d", stack.getCount()))
              .withStyle(ChatFormatting.GRAY));
    }
    return tip;
  }

  /** Stack count shown abbreviated (the real count is in the tooltip). */
  @Override
  protected void renderSlotContents(GuiGraphics g, ItemStack stack, Slot slot, String countString) {
    if (stack.isEmpty()) {
      super.renderSlotContents(g, stack, slot, countString);
      return;
    }
    // The seed passed is derived from the slot position.
    g.renderItem(stack, slot.x, slot.y, slot.x + slot.y * this.imageWidth);
    // Decorations are drawn for a one-item copy with empty text, so bars and overlays still appear
    // but the default count is suppressed in favour of drawCount.
    g.renderItemDecorations(this.font, stack.copyWithCount(1), slot.x, slot.y, "");
    // Abbreviated count at the bottom-right corner.
    if (stack.getCount() > 1) {
      drawCount(g, LaptopScreen.shortCount(stack.getCount()), slot.x + 17, slot.y + 17);
    }
  }

  private void drawCount(GuiGraphics g, String text, int x, int y) {
    int w = font.width(text);
    g.pose().pushPose();
    // Depth 200 lifts the text above the rendered item; it is then scaled to 60 percent.
    g.pose().translate(x, y, 200f);
    g.pose().scale(0.6f, 0.6f, 1f);
    // Drawing at -w and one line up right-aligns the text so it ends at the slot's bottom-right
    // corner.
    g.drawString(font, text, -w, -this.font.lineHeight + 1, 0xFFFFFFFF, true);
    g.pose().popPose();
  }

  private static void slotFrame(GuiGraphics g, int x, int y) {
    // A 18x18 bevelled frame: grey fill, dark top and left edges, white bottom and right edges.
    g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF8B8B8B);
    g.fill(x - 1, y - 1, x + 17, y, 0xFF373737);
    g.fill(x - 1, y - 1, x, y + 17, 0xFF373737);
    g.fill(x - 1, y + 16, x + 17, y + 17, 0xFFFFFFFF);
    g.fill(x + 16, y - 1, x + 17, y + 17, 0xFFFFFFFF);
  }

  @Override
  protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
    int x = leftPos;
    int y = topPos;
    g.fill(x - 2, y - 2, x + imageWidth + 2, y + imageHeight + 2, 0xFF2A2C34);
    g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF101218);
    g.fill(x, y + GRID_Y, x + imageWidth, y + GRID_Y + 1, 0xFF3A3E4A);

    // server-list window
    g.fill(x + LIST_X, y + GRID_Y - 1, x + LIST_X + LIST_W, y + GRID_Y + GRID_H, 0xFF181A20);
    List<Entry> servers = menu.servers();
    // Re-clamped each frame because the server list can shrink while the screen is open, which
    // would otherwise leave the offset past the end.
    serverScroll = Math.max(0, Math.min(maxServerScroll(), serverScroll));
    for (int row = 0; row < ROWS; row++) {
      int i = serverScroll + row;
      if (i >= servers.size()) break;
      Entry e = servers.get(i);
      int ry = y + GRID_Y + 1 + row * ROW_H;
      int pct = LaptopStorage.percent(e.used(), e.capacity());
      // Idle servers are grey; running ones turn red at 95 percent or more, amber from 75, and
      // blue below that.
      int barColor =
          !e.running()
              ? 0xFF50545C
              : pct >= 95
                  ? 0xFFE05050 // alarming red
                  : pct >= 75 ? 0xFFE0A030 : 0xFF35A8D0;
      int fillW =
          e.capacity() <= 0 ? 0 : Math.round((LIST_W - 2) * Math.min(1f, (float) e.used() / e.capacity()));
      g.fill(x + LIST_X + 1, ry, x + LIST_X + LIST_W - 1, ry + BAR_H, 0xFF20222A);
      // Keeps the colour's RGB but forces alpha to 0x50 so the fill stays translucent over the
      // dark row.
      g.fill(x + LIST_X + 1, ry, x + LIST_X + 1 + fillW, ry + BAR_H, (barColor & 0x00FFFFFF) | 0x50000000);
      Component label =
          Component.translatable("gui.laptopmod.server_pool.bar", i + 1, pct);
      // Labels are centred as if at most 50 px wide, so a longer label starts at the left inset
      // rather than going negative.
      int textW = Math.min(font.width(label), LIST_W - 6);
      g.drawString(font, label, x + LIST_X + (LIST_W - textW) / 2, ry + 2, e.running() ? LIGHT : DIM, true);
    }
    if (maxServerScroll() > 0) {
      int trackX = x + LIST_X + LIST_W - 3;
      g.fill(trackX, y + GRID_Y, trackX + 2, y + GRID_Y + GRID_H, 0xFF101218);
      // Thumb height is the visible share of the track, at least 6 px: 26 servers give 162 * 13 /
      // 26 = 81.
      int hh = Math.max(6, GRID_H * ROWS / Math.max(ROWS, servers.size()));
      int hy = y + GRID_Y + Math.round((GRID_H - hh) * ((float) serverScroll / maxServerScroll()));
      g.fill(trackX, hy, trackX + 2, hy + hh, 0xFF8090B0);
    }

    // file-pool grid
    for (int r = 0; r < 9; r++)
      for (int c = 0; c < 9; c++) slotFrame(g, x + GRID_X + c * 18, y + GRID_Y + r * 18);
    int visible = menu.visibleSlots();
    // The first visible file index is the scroll row times 9 columns.
    int base = menu.scroll() * 9;
    for (int k = 0; k < 81; k++) {
      // Cells whose file index reaches visibleSlots are shaded over; with 100 visible and scroll
      // 5, base is 45 and cells from k = 55 on are covered.
      if (base + k < visible) continue;
      int sx = x + GRID_X + (k % 9) * 18;
      int sy = y + GRID_Y + (k / 9) * 18;
      g.fill(sx, sy, sx + 16, sy + 16, 0xE6101218);
    }

    // scrollbar for the file pool
    int tx = trackX();
    int ty = y + GRID_Y;
    g.fill(tx, ty, tx + SCROLL_W, ty + GRID_H, 0xFF101014);
    int hh = handleHeight();
    // With nothing to scroll the thumb sits at the top in a dim colour; it brightens while being
    // dragged.
    int hy =
        menu.maxScroll() <= 0
            ? ty
            : ty + Math.round((GRID_H - hh) * ((float) menu.scroll() / menu.maxScroll()));
    int color = menu.maxScroll() <= 0 ? 0xFF3A3C46 : (dragging ? 0xFFB8C8E8 : 0xFF8090B0);
    g.fill(tx, hy, tx + SCROLL_W, hy + hh, color);
    g.fill(tx, hy, tx + 1, hy + hh, 0x40FFFFFF);

    // player inventory
    for (int r = 0; r < 3; r++)
      for (int c = 0; c < 9; c++) slotFrame(g, x + GRID_X + c * 18, y + 196 + r * 18);
    // The three inventory rows end at 250, leaving a 4 px gap above the hotbar at 254.
    for (int c = 0; c < 9; c++) slotFrame(g, x + GRID_X + c * 18, y + 254);
  }

  @Override
  protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
    if (menu.servers().isEmpty()) {
      // Coordinates here are panel-relative, so the notice sits near the top of the server-list
      // column.
      g.drawString(font, Component.translatable("gui.laptopmod.server_pool.none"), 10, GRID_Y + 4, DIM, false);
    }
  }
}
