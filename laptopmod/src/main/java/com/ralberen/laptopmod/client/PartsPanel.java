package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.item.SetupCheck;
import com.ralberen.laptopmod.menu.LaptopMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The build panel: the per-kind background behind the part slots, group
 * labels, dim placeholders over disabled empty part slots, and an info panel
 * with the parts checklist (one row per {@link SetupCheck.Row}).
 * Row colours follow {@link SetupCheck.State}:
 *  OK → green,
 *  FAIL → red,
 *  WARN → yellow,
 *  UNKNOWN → grey.
 */
public final class PartsPanel {
	/** Info panel origin (GUI-local). Right of the part grid. */
	public static final int INFO_X = 160;
	public static final int INFO_Y = 16;
	/** Info panel width. */
	public static final int INFO_W = 88;

	/** Peripheral row position, GUI-local. */
	public static final int DEVICE_X = 58;
	public static final int DEVICE_Y = 6;
	/** Server info band y, GUI-local. */
	public static final int SERVER_INFO_Y = 98;

	/** Device flag bits, in the order of {@link #DEVICE_NAMES}. */
	private static final int[] DEVICE_BITS = {1, 2, 4, 8};
	private static final String[] DEVICE_NAMES = {"keyboard", "mouse", "speaker", "printer"};

	/** Pips x offset within the server info band. */
	private static final int PIPS_X = 66;
	private static final int PIP = 7; // pitch = 5px bar + 2px gap
	private static final int VERDICT_H = 14; // verdict lines above the grid
	private static final int ROW_H = 7; // one grid line
	/** Grid column pitch. */
	private static final int COL_W = 44;

	// SetupCheck.State colours.
	private static final int GREEN = 0xFF55DD77;  // OK
	private static final int RED = 0xFFFF7070;    // FAIL
	private static final int YELLOW = 0xFFFFD040; // WARN
	private static final int GREY = 0xFF70747C;   // UNKNOWN

	private PartsPanel() {
	}

	/** The GUI background for this kind and screen tier. */
	public static ResourceLocation texture(ComputerKind kind, int screenTier) {
		// The file name is the kind's id and the screen tier, for example "<id>_2.png" for tier 2.
		return ResourceLocation.fromNamespaceAndPath("laptopmod",
				"textures/gui/" + kind.id + "_" + screenTier + ".png");
	}

	/** Texture width for {@link #texture}: 512 for the server, 256 otherwise. */
	public static int textureWidth(ComputerKind kind) {
		return kind == ComputerKind.SERVER ? 512 : 256;
	}

	/**
	 * Draw the build panel: the background from {@code topY} to
	 * {@code innerBottomY}, the group labels, dim placeholders over disabled
	 * empty part slots, then the info panel (or the server's compact band).
	 */
	public static void render(GuiGraphics g, LaptopMenu menu, int left, int top, int topY, int innerBottomY) {
		Font font = Minecraft.getInstance().font;
		// Background band, inset by 4px on each side.
		g.blit(texture(menu.kind(), menu.screenTier()), left + 4, top + topY,
				4.0F, topY, LaptopMenu.guiWidth(menu.kind()) - 8, innerBottomY - topY, textureWidth(menu.kind()), 256);

		int dim = 0xFFA8B0C0;
		label(g, font, Component.translatable("gui.laptopmod.group.board"), left + 9, top + 17, dim);
		label(g, font, Component.translatable("gui.laptopmod.group.gpu"), left + 9, top + 43, dim);
		label(g, font, Component.translatable("gui.laptopmod.group.power." + menu.kind().id), left + 9, top + 69, dim);
		label(g, font, Component.translatable("gui.laptopmod.ram"), left + 75, top + 17, dim);
		label(g, font, Component.translatable("gui.laptopmod.storage"), left + 75, top + 43, dim);
		if (menu.kind() == ComputerKind.DESKTOP) {
			label(g, font, Component.translatable("gui.laptopmod.m2"), left + 75, top + 69, dim);
		}
		if (menu.kind() != ComputerKind.LAPTOP) {
			label(g, font, Component.translatable("gui.laptopmod.group.cooling"), left + 119, top + 69, dim);
		}

		// Dim the part slots this layout has but the current setup doesn't enable.
		for (int i = 0; i < 22; i++) {
			if (menu.partSlotExists(i) && !menu.partSlotEnabled(i)
					&& menu.slots.get(i).getItem().isEmpty()) {
				int[] p = LaptopMenu.partPos(menu.kind(), i);
				int x = left + p[0], y = top + p[1];
				g.fill(x, y, x + 16, y + 16, 0xB0202020); // dim: not enabled
			}
		}

		// The server gets a compact band below its parts; the others the side panel.
		if (menu.kind() == ComputerKind.SERVER) {
			infoCompact(g, font, menu, left + 8, top + SERVER_INFO_Y);
		} else {
			info(g, font, menu, left + INFO_X, top + INFO_Y, top + innerBottomY - 2);
		}
	}

	/** The server info band: state line, pips, PSU load, heat and capacity
	 *  in two columns. */
	private static void infoCompact(GuiGraphics g, Font font, LaptopMenu menu, int x, int y) {
		int w = 148;
		int col = 72;   // left/right half split
		g.fill(x - 3, y - 2, x + w, y + 36, 0x90101218);
		List<SetupCheck.Row> rows = rows(menu);
		SetupCheck.Row fail = SetupCheck.firstFailure(rows);
		int status = menu.status();

		// One state line; the full checklist is the hover tooltip.
		Component state = status == 0
				? Component.translatable(menu.booted() ? "gui.laptopmod.info.running" : "gui.laptopmod.info.starting")
				: fail != null
						? Component.literal("✘ ").append(fail.label())
						: Component.translatable("gui.laptopmod.check.ready");
		// Red only when the machine is not running and a row fails. Running, starting and ready
		// are all green.
		small(g, font, state, x, y,
				status != 0 && fail != null ? RED : GREEN,
				Math.min(0.75f, 62f / Math.max(1, font.width(state))));
		pips(g, rows, x + PIPS_X, y);

		int ly = y + 9;
		// Left half: load.
		if (menu.psuRating() > 0) {
			// Load is measured against 80% of the PSU rating, so 1.0 means 80% of the rating in
			// use. For example, 300 W on a 500 W unit gives 30000 / 40000 = 0.75. Above 1.0 the
			// text and bar turn red.
			float load = menu.watts() * 100f / (menu.psuRating() * 80);
			Component t = Component.translatable("gui.laptopmod.psu", menu.watts(), menu.psuRating());
			small(g, font, t, x, ly, load > 1f ? RED : 0xFFE0E0E0,
					Math.min(0.75f, (col - 6f) / Math.max(1, font.width(t))));
			bar(g, x, ly + 8, col - 8, load, load > 1f ? 0xFFE05050 : load > 0.75f ? 0xFFE0A030 : 0xFF35D06A);
		} else {
			small(g, font, Component.translatable("gui.laptopmod.battery_none"), x, ly, 0xFF9AA0AA, 0.6f);
		}

		// Right half: heat.
		int heat = menu.heat(), cooling = menu.cooling();
		boolean bad = cooling <= 0 || heat > cooling;
		Component h = Component.translatable("gui.laptopmod.heat", heat, cooling);
		small(g, font, h, x + col, ly, bad ? RED : 0xFFE0E0E0,
				Math.min(0.75f, (col - 6f) / Math.max(1, font.width(h))));
		// With no cooling there is nothing to divide by, so the bar is full if there is any heat
		// and empty if there is none.
		float f = cooling <= 0 ? (heat > 0 ? 1f : 0f) : heat / (float) cooling;
		bar(g, x + col, ly + 8, col - 8, f, bad ? 0xFFE05050 : f > 0.8f ? 0xFFE0A030 : 0xFF35A8D0);

		if (menu.mbTier() > 0) { // capacity only with a motherboard
			Component c = Component.translatable("gui.laptopmod.info.capacity_used", menu.usedItems(), menu.capacity());
			// Capacity spans the full band width minus 4px, not one half.
			small(g, font, c, x, y + 27, 0xFFE0E0E0, Math.min(0.75f, (float) (w - 4) / Math.max(1, font.width(c))));
		}
	}

	// ---- checklist -----------------------------------------------------------

	/** This machine's readiness rows from {@link SetupCheck#rows}. Power is
	 *  unknown (-1) on laptops; otherwise 1 while running, the block's grid
	 *  state (0 none, 2 starved) on status 9, and -1 for any other status. */
	public static List<SetupCheck.Row> rows(LaptopMenu menu) {
		int st = menu.status();
		// Power is 1 while running (status 0), the grid state on status 9, and -1 (unknown)
		// otherwise. Laptops are always -1.
		int power = menu.kind() == ComputerKind.LAPTOP ? SetupCheck.POWER_UNKNOWN
				: st == ComputerStatus.OK ? SetupCheck.POWER_OK
				: st == ComputerStatus.NO_POWER ? menu.grid() : SetupCheck.POWER_UNKNOWN;
		MonitorSpecs.Monitor ext = menu.extMonitor();
		return SetupCheck.rows(menu.kind(), menu.installedParts(),
				ext == null ? 0 : ext.tier(), menu.dcCooling(), power);
	}

	private static int color(SetupCheck.State s) {
		return switch (s) {
			case OK -> GREEN;
			case FAIL -> RED;
			case WARN -> YELLOW;
			case UNKNOWN -> GREY;
		};
	}

	private static String glyph(SetupCheck.State s) {
		return switch (s) {
			case OK -> "✔";
			case FAIL -> "✘";
			case WARN -> "!";
			case UNKNOWN -> "-";
		};
	}

	/** The headline: running/starting while status is 0, otherwise the first
	 *  failing row's detail (or label), wrapped to at most two lines, or
	 *  "ready" when nothing fails. */
	private static void verdict(GuiGraphics g, Font font, LaptopMenu menu, List<SetupCheck.Row> rows, int x, int y) {
		int status = menu.status();
		SetupCheck.Row fail = SetupCheck.firstFailure(rows);
		if (status == 0) {
			line(g, font, Component.translatable(menu.booted() ? "gui.laptopmod.info.running" : "gui.laptopmod.info.starting"), x, y, GREEN);
			return;
		}
		if (fail != null) {
			// Wrap the cause; only two lines fit above the grid.
			Component why = fail.detail() != null ? fail.detail() : fail.label();
			int ty = y;
			// 129px at 0.65 scale is about 84px on screen. This matches the 84px fit used by
			// line().
			for (FormattedCharSequence l : font.split(why, 129)) {
				// Lines may start only at y and y + ROW_H, which gives at most two lines. Anything
				// past that is dropped and can be read in the hover tooltip.
				if (ty > y + ROW_H) {
					break;
				}
				g.pose().pushPose();
				g.pose().translate(x, ty, 0);
				g.pose().scale(0.65f, 0.65f, 1f);
				g.drawString(font, l, 0, 0, 0xFFFF8080, false);
				g.pose().popPose();
				ty += ROW_H;
			}
			return;
		}
		line(g, font, Component.translatable("gui.laptopmod.check.ready"), x, y, GREEN);
	}

	/** Rows flow down the left column, then down the right column, half
	 *  (rounded up) per column. Each cell is the state glyph in its colour
	 *  plus a scaled label; UNKNOWN labels are grey. Returns the y below the
	 *  grid. */
	private static int grid(GuiGraphics g, Font font, List<SetupCheck.Row> rows, int x, int y) {
		// Rows per column, rounded up. For example, 7 rows give 4 on the left and 3 on the right.
		// With no rows, per is 0 and the loop never runs, so i / per is never evaluated.
		int per = (rows.size() + 1) / 2;
		for (int i = 0; i < rows.size(); i++) {
			SetupCheck.Row r = rows.get(i);
			int cx = x + (i / per) * COL_W, cy = y + (i % per) * ROW_H;
			// The mark in its state colour (✘/✔/!/- carry the state for the
			// colour-blind), then the plain label.
			small(g, font, Component.literal(glyph(r.state())), cx, cy, color(r.state()), 0.65f);
			Component label = r.label();
			small(g, font, label, cx + 7, cy,
					r.state() == SetupCheck.State.UNKNOWN ? GREY : 0xFFE0E0E0,
					Math.min(0.6f, 35f / Math.max(1, font.width(label))));
		}
		// The returned y is based on the taller (left) column.
		return y + per * ROW_H + 3; // small gap below the grid
	}

	/** One 5×5 mark per row, in its state colour. */
	private static void pips(GuiGraphics g, List<SetupCheck.Row> rows, int x, int y) {
		for (int i = 0; i < rows.size(); i++) {
			int c = color(rows.get(i).state());
			// Each pip is 5×5, and PIP leaves a 2px gap before the next one.
			g.fill(x + i * PIP, y + 1, x + i * PIP + PIP - 2, y + 6, c);
		}
	}

	/** The row details as plain text — hover the panel to read past the grid. */
	private static List<Component> checklistTooltip(List<SetupCheck.Row> rows) {
		List<Component> lines = new ArrayList<>();
		lines.add(Component.translatable("gui.laptopmod.check.title").withStyle(ChatFormatting.WHITE));
		for (SetupCheck.Row r : rows) {
			ChatFormatting f = switch (r.state()) {
				case OK -> ChatFormatting.GREEN;
				case FAIL -> ChatFormatting.RED;
				case WARN -> ChatFormatting.YELLOW;
				case UNKNOWN -> ChatFormatting.GRAY;
			};
			MutableComponent line = Component.literal(glyph(r.state()) + " ").append(r.label()).withStyle(f);
			if (r.detail() != null) {
				line.append(Component.literal(": ").append(r.detail())
						.withStyle(r.state() == SetupCheck.State.OK ? ChatFormatting.GRAY : f));
			}
			lines.add(line);
		}
		return lines;
	}

	// ---- helpers --------------------------------------------------------------

	private static void label(GuiGraphics g, Font font, Component text, int x, int y, int color) {
		small(g, font, text, x, y, color, 0.6f);
	}

	private static void line(GuiGraphics g, Font font, Component text, int x, int y, int color) {
		float s = Math.min(0.75f, 84f / Math.max(1, font.width(text)));
		small(g, font, text, x, y, color, s);
	}

	/** Draw text at the given scale, anchored at its top-left corner. */
	private static void small(GuiGraphics g, Font font, Component text, int x, int y, int color, float scale) {
		g.pose().pushPose();
		g.pose().translate(x, y, 0);
		g.pose().scale(scale, scale, 1f);
		g.drawString(font, text, 0, 0, color, false);
		g.pose().popPose();
	}

	private static void bar(GuiGraphics g, int x, int y, int w, float f, int color) {
		g.fill(x - 1, y - 1, x + w + 1, y + 4, 0xFF3A3E4A);
		g.fill(x, y, x + w, y + 3, 0xFF1C1E26);
		// The fill is clamped to 0..1, so an overloaded or negative value never draws outside the
		// frame. The frame sits 1px outside the track.
		g.fill(x, y, x + Math.round(w * Math.max(0f, Math.min(1f, f))), y + 3, color);
	}

	/**
	 * The side info panel ({@link #INFO_W} wide, down to {@code bottom}):
	 * verdict, parts checklist, battery or PSU line with a bar, power saver,
	 * heat bar and capacity summary.
	 */
	private static void info(GuiGraphics g, Font font, LaptopMenu menu, int x, int y, int bottom) {
		// The panel background starts 3px left of and 2px above the text origin. The tooltip hit
		// areas use the same edges.
		g.fill(x - 3, y - 2, x + INFO_W - 2, bottom, 0x90101218);

		int tx = x, ty = y;

		// headline + root cause (or ready)
		List<SetupCheck.Row> rows = rows(menu);
		verdict(g, font, menu, rows, tx, ty);
		ty += VERDICT_H;
		ty = grid(g, font, rows, tx, ty);

		// battery charge, else PSU load, else "no battery"
		ItemStack battery = menu.batteryStack();
		int w = 80;
		if (battery.getItem() instanceof BatteryItem b) {
			int pct = LaptopStorage.batteryPercent(battery);
			// At 15% or less the battery line and bar turn red.
			line(g, font, Component.translatable("gui.laptopmod.info.battery", pct, menu.watts()), tx, ty, pct <= 15 ? RED : 0xFFE0E0E0);
			// The bar uses raw charge over max charge rather than the rounded percent. Math.max
			// guards against a zero max charge.
			bar(g, tx, ty + 8, w, (float) BatteryItem.getCharge(battery) / Math.max(1, b.maxCharge()), pct <= 15 ? 0xFFE05050 : 0xFF35D06A);
			ty += VERDICT_H;
		} else if (menu.psuRating() > 0) {
			float load = menu.watts() * 100f / (menu.psuRating() * 80);
			line(g, font, Component.translatable("gui.laptopmod.psu", menu.watts(), menu.psuRating()), tx, ty, load > 1f ? RED : 0xFFE0E0E0);
			bar(g, tx, ty + 8, w, load, load > 1f ? 0xFFE05050 : load > 0.75f ? 0xFFE0A030 : 0xFF35D06A);
			ty += VERDICT_H;
		} else {
			line(g, font, Component.translatable("gui.laptopmod.battery_none"), tx, ty, 0xFF9AA0AA);
			ty += ROW_H + 2;
		}

		// what the power saver sheds (only drawn while one is engaged and there is room)
		if (menu.saverPercent() > 0 && ty < bottom - 8) {
			line(g, font, Component.translatable("gui.laptopmod.info.saver",
					menu.saverPercent(), menu.rawWatts() - menu.watts()), tx, ty, 0xFF7FD0FF);
			ty += ROW_H + 1;
		}

		// heat (not on laptops)
		if (menu.kind() != ComputerKind.LAPTOP) {
			int heat = menu.heat(), cooling = menu.cooling();
			boolean bad = cooling <= 0 || heat > cooling; // no cooling at all counts as overheating
			line(g, font, Component.translatable("gui.laptopmod.heat", heat, cooling), tx, ty, bad ? RED : 0xFFE0E0E0);
			float f = cooling <= 0 ? (heat > 0 ? 1f : 0f) : heat / (float) cooling;
			bar(g, tx, ty + 8, w, f, bad ? 0xFFE05050 : f > 0.8f ? 0xFFE0A030 : 0xFF35A8D0);
			ty += VERDICT_H;
		}

		// capacity, with a note when the CPU or RAM limit is below the storage capacity
		if (menu.mbTier() > 0) {
			line(g, font, Component.translatable("gui.laptopmod.info.capacity", menu.capacity()), tx, ty, 0xFFE0E0E0);
			ty += ROW_H + 1;
			int limit = menu.cpuLimit();
			// A negative CPU limit means no CPU, so that case never counts as CPU-capped. When the
			// CPU and RAM limits are equal, the CPU is named. For example, storage 64, RAM 32 and
			// CPU 32 give cpuCapped.
			boolean cpuCapped = limit >= 0 && limit < menu.storageCapacity() && limit <= menu.ramLimit();
			boolean ramCapped = menu.ramLimit() < menu.storageCapacity()
					&& (limit < 0 || menu.ramLimit() < limit);
			// Both this note and the power saver line are skipped when fewer than 8px remain above
			// the bottom.
			if (ty < bottom - 8 && (cpuCapped || ramCapped)) {
				line(g, font, Component.translatable(cpuCapped ? "gui.laptopmod.capacity.capped" : "gui.laptopmod.capacity.ram_capped"), tx, ty, 0xFFFFB040);
			}
		}
	}

	/**
	 * Tooltips: why the carried item can't go into the hovered part slot, why
	 * an empty part slot is locked, the checklist details over the checklist,
	 * and the capacity breakdown over the info panel.
	 * Hit areas are in GUI-local coordinates ({@code rx = mouseX - left},
	 * {@code ry = mouseY - top}).
	 */
	public static void tooltips(GuiGraphics g, LaptopMenu menu, Slot hovered, int left, int top, int mouseX, int mouseY) {
		Font font = Minecraft.getInstance().font;
		// a part that can't go where it's held reads its reason
		ItemStack carried = menu.getCarried();
		if (hovered != null && hovered.index < 22
				&& hovered.isActive() && !carried.isEmpty()) {
			// A null reason means the item may go in this slot, so the slot falls through to the
			// locked-slot and panel tooltips.
			Component why = menu.placeReason(hovered.index, carried);
			if (why != null) {
				g.renderTooltip(font, why.copy().withStyle(ChatFormatting.RED), mouseX, mouseY);
				return;
			}
		}
		// A locked slot reads why it can't be filled (no board, or the board
		// has no room for that many parts of that kind).
		if (hovered != null && hovered.index < 22
				&& hovered.getItem().isEmpty() && hovered.isActive() && !menu.partSlotEnabled(hovered.index)) {
			int i = hovered.index;
			Component tip;
			// The checks run in order. Slot 0, or any slot while there is no board, reads no_board
			// first. Any index that storageOrdinal maps is reported as storage before the fixed
			// ranges are tested. Indices left over fall through to RAM.
			if (i == 0 || menu.mbTier() == 0) {
				tip = Component.translatable("gui.laptopmod.locked.no_board");
			} else if (i >= 1 && i < 3) {
				tip = Component.translatable("gui.laptopmod.locked.cpu", menu.boardCpuSlots());
			} else if (LaptopStorage.storageOrdinal(i) >= 0) {
				tip = Component.translatable("gui.laptopmod.locked.storage", menu.boardStorageSlots());
			} else if (i == 20) {
				tip = Component.translatable("gui.laptopmod.locked.psu", menu.boardPsuSlots());
			} else if (i >= 16 && i < 18) {
				tip = Component.translatable("gui.laptopmod.locked.cooler", menu.boardCoolerSlots());
			} else if (i >= 14 && i < 16) {
				tip = Component.translatable("gui.laptopmod.locked.m2", menu.boardM2Slots());
			} else if (i >= 11 && i < 14) {
				tip = Component.translatable("gui.laptopmod.locked.gpu", menu.boardGpuSlots());
			} else {
				tip = Component.translatable("gui.laptopmod.locked.ram", menu.boardRamSlots());
			}
			g.renderTooltip(font, tip, mouseX, mouseY);
			return;
		}

		int rx = mouseX - left, ry = mouseY - top;
		// These rectangles mirror the panel fills. The server band is drawn at x - 3 .. x + 148
		// with x = 8, and y - 2 .. y + 36 with y = SERVER_INFO_Y, which gives 5..156 by 96..134.
		boolean overInfo = menu.kind() == ComputerKind.SERVER
				? (rx >= 5 && rx < 156 && ry >= 96 && ry < 134)
				: (rx >= INFO_X - 3 && rx < INFO_X + INFO_W - 2 && ry >= INFO_Y
						&& ry < 120);
		// The server's list area starts at the pips (8 + PIPS_X = 74). The side panel's list
		// covers the verdict and the grid. This is tested before overInfo, so the checklist wins
		// where the two overlap.
		boolean overList = menu.kind() == ComputerKind.SERVER
				? (rx >= 74 && rx < 158 && ry >= 96 && ry < 106)
				: (rx >= INFO_X - 3 && rx < INFO_X + INFO_W - 2 && ry >= INFO_Y - 2 && ry < 75);
		if (overList) {
			g.renderComponentTooltip(font, checklistTooltip(rows(menu)), mouseX, mouseY);
			return;
		}
		if (overInfo && menu.mbTier() > 0) {
			int ram = menu.ramLimit(), drives = menu.storageCapacity(), limit = menu.cpuLimit();
			List<Component> lines = new ArrayList<>();
			// The used figure here includes app space as well as items.
			lines.add(Component.translatable("gui.laptopmod.capacity.used", menu.usedItems() + menu.appSpace(), menu.capacity()).withStyle(ChatFormatting.WHITE));
			lines.add(Component.translatable("gui.laptopmod.capacity.ram", ram).withStyle(ChatFormatting.GRAY));
			lines.add(Component.translatable("gui.laptopmod.capacity.storage", drives).withStyle(ChatFormatting.GRAY));
			lines.add(limit < 0
					? Component.translatable("gui.laptopmod.capacity.no_cpu").withStyle(ChatFormatting.RED)
					: Component.translatable("gui.laptopmod.capacity.cpu", limit).withStyle(ChatFormatting.GRAY));
			if (menu.kind() != ComputerKind.LAPTOP) {
				lines.add(Component.translatable("gui.laptopmod.heat.tip", menu.heat(), menu.cooling()).withStyle(ChatFormatting.GRAY));
			}
			g.renderComponentTooltip(font, lines, mouseX, mouseY);
		}
	}

	/**
	 * The peripheral row: one short label per device, lit when the device is
	 * found. Not drawn while the computer is held.
	 */
	public static void devices(GuiGraphics g, LaptopMenu menu, int left, int top) {
		if (menu.isHeld()) {
			return;
		}
		Font font = Minecraft.getInstance().font;
		int found = menu.devices();
		for (int i = 0; i < DEVICE_BITS.length; i++) {
			// Bits 1, 2, 4 and 8 light the four labels. Bit 0x10 is the cable flag, shown only in
			// the tooltip.
			boolean on = (found & DEVICE_BITS[i]) != 0;
			g.drawString(font, Component.translatable("gui.laptopmod.dev." + DEVICE_NAMES[i] + ".short"),
					left + DEVICE_X + i * 10, top + DEVICE_Y, on ? 0xFF55FF77 : 0xFF50545C, false);
		}
	}

	/** The peripheral row's hover detail: one line per device (lit / dim) in
	 *  {@link #DEVICE_BITS} order, then the cable state. */
	public static void devicesTooltip(GuiGraphics g, LaptopMenu menu, int left, int top, int mouseX, int mouseY) {
		int rx = mouseX - left, ry = mouseY - top;
		// The hit box spans the four 10px-spaced labels plus a 2px margin, and it is 11px tall.
		// Nothing shows while the computer is held, the same as devices().
		if (menu.isHeld() || rx < DEVICE_X - 2 || rx > DEVICE_X + DEVICE_BITS.length * 10
				|| ry < DEVICE_Y - 2 || ry > DEVICE_Y + 9) {
			return;
		}
		List<Component> lines = new ArrayList<>();
		lines.add(Component.translatable("gui.laptopmod.dev.title").withStyle(ChatFormatting.WHITE));
		int found = menu.devices();
		for (int i = 0; i < DEVICE_BITS.length; i++) {
			boolean on = (found & DEVICE_BITS[i]) != 0;
			lines.add(Component.translatable("gui.laptopmod.dev." + DEVICE_NAMES[i])
					.withStyle(on ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
		}
		// 0x10 is not part of DEVICE_BITS. It reports the cable separately from the four devices.
		lines.add(Component.translatable((found & 0x10) != 0 ? "gui.laptopmod.dev.cable" : "gui.laptopmod.dev.no_cable")
				.withStyle(ChatFormatting.GRAY));
		g.renderComponentTooltip(Minecraft.getInstance().font, lines, mouseX, mouseY);
	}
}
