/*
 * Draws the parts panel of the computer screen each frame, reading every value fresh from
 * LaptopMenu and keeping no state of its own beyond constant tables. render copies a strip of the
 * kind-specific sheet, labels the bays and darkens empty locked bays, then hands off to either the
 * compact server readout or the side readout. tooltips first explains a hovered locked bay and
 * returns; only otherwise does it show the capacity breakdown over the readout area. devices and
 * devicesTooltip decode the same peripheral bitmask from the menu. All scaled text goes through
 * small, which isolates each scale change on the pose stack.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.LaptopMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the parts panel of the computer GUI: the bay labels, the overlay on locked bays and the
 * status readout (power/heat/battery gauges and capacity), plus its tooltips.
 */
public final class PartsPanel {
    // Position and width of the status readout on the laptop and desktop sheets.
    public static final int INFO_X = 160;
    public static final int INFO_Y = 16;
    public static final int INFO_W = 88;

    /**
     * Parallel tables: index i pairs a mask bit with a translation key fragment, so both arrays
     * must keep the same length, since the loops are bounded by DEVICE_BITS.length only.
     */
    private static final int[] DEVICE_BITS = {1, 2, 4, 8};
    private static final String[] DEVICE_NAMES = {"keyboard", "mouse", "speaker", "printer"};
    // Top-left corner of the peripheral indicator row on the title strip.
    public static final int DEVICE_X = 58;
    public static final int DEVICE_Y = 6;

    // Vertical offset of the compact readout on the server sheet.
    public static final int SERVER_INFO_Y = 98;

    private PartsPanel() {}

    /**
     * The path is built from the kind's id and the screen tier, so a kind with id X at tier 2
     * loads textures/gui/X_2.png; each kind and tier pair needs its own sheet.
     */
    public static ResourceLocation texture(ComputerKind kind, int screenTier) {
        return ResourceLocation.fromNamespaceAndPath(
                "laptopmod", "textures/gui/" + kind.id + "_" + screenTier + ".png");
    }

    /** The source sheet width; only the server sheet is wider. */
    public static int textureWidth(ComputerKind kind) {
        // Passed to blit as the sheet width so texture coordinates map one pixel to one pixel; the
        // sheet height is 256 in both cases.
        return kind == ComputerKind.SERVER ? 512 : 256;
    }

    public static void render(GuiGraphics g, LaptopMenu menu, int left, int top, int y0, int y1) {
        Font font = Minecraft.getInstance().font;
        // Copy the strip between y0 and y1 from the sheet at 1:1 scale.
        g.blit(texture(menu.kind(), menu.screenTier()), left + 4, top + y0, 4.0F, y0,
                LaptopMenu.guiWidth(menu.kind()) - 8, y1 - y0,
                textureWidth(menu.kind()), 256);

        // Opaque ARGB grey shared by every bay label below.
        int dim = 0xFFA8B0C0;
        label(g, font, Component.translatable("gui.laptopmod.group.board"), left + 9, top + 17, dim);
        label(g, font, Component.translatable("gui.laptopmod.group.gpu"), left + 9, top + 43, dim);
        label(g, font, Component.translatable("gui.laptopmod.group.power." + menu.kind().id),
                left + 9, top + 69, dim);
        label(g, font, Component.translatable("gui.laptopmod.ram"), left + 75, top + 17, dim);
        label(g, font, Component.translatable("gui.laptopmod.storage"), left + 75, top + 43, dim);
        // Only the desktop labels an M.2 row, and both the desktop and the server label a cooling
        // row, since laptops show neither.
        if (menu.kind() == ComputerKind.DESKTOP) label(g, font, Component.literal("M.2"), left + 75, top + 69, dim);
        if (menu.kind() != ComputerKind.LAPTOP) {
            label(g, font, Component.translatable("gui.laptopmod.group.cooling"), left + 119, top + 69, dim);
        }
        // Darken empty bays that the current board does not enable.
        for (int i = 0; i < 22; i++) {
            // A bay is skipped when this kind lacks it, when the board enables it, or when it
            // still holds an item, so a part left in a bay the board no longer enables is drawn
            // undimmed. The bound of 22 matches the index < 22 check in tooltips.
            if (!menu.partSlotExists(i) || menu.partSlotEnabled(i)
                    || !menu.slots.get(i).getItem().isEmpty()) continue;
            int[] p = LaptopMenu.partPos(menu.kind(), i);
            int x = left + p[0], y = top + p[1];
            g.fill(x, y, x + 16, y + 16, 0xB0202020);
        }

        if (menu.kind() == ComputerKind.SERVER) {
            // The server gets a compact readout below its part bays.
            infoCompact(g, font, menu, left + 8, top + SERVER_INFO_Y);
        } else {
            // Readout panel on the right side of the sheet.
            info(g, font, menu, left + INFO_X, top + INFO_Y, top + y1 - 2);
        }
    }

    /** Compact status block for the server: status line, power and heat gauges side by side,
     *  and used capacity. */
    private static void infoCompact(GuiGraphics g, Font font, LaptopMenu menu, int x, int y) {
        int w = 148;            // total strip width
        int col = 72;           // each gauge column's width
        g.fill(x - 3, y - 2, x + w, y + 36, 0x90101218);
        // Status 0 means no fault and shows running or starting; any other value picks the key
        // gui.laptopmod.status.<n>.
        int st = menu.status();
        Component state = st == 0
                ? Component.translatable(menu.booted() ? "gui.laptopmod.info.running" : "gui.laptopmod.info.starting")
                : Component.translatable("gui.laptopmod.status." + st);
        // Scale is capped at 0.75 and shrunk to fit w - 4 px; a 200 px string gives 144 / 200 =
        // 0.72. Math.max(1, ...) avoids division by zero on empty text.
        small(g, font, state, x, y, st == 0 ? 0xFF55DD77 : 0xFFFF8080,
                Math.min(0.75F, (float) (w - 4) / Math.max(1, font.width(state))));

        // Power gauge.
        int ly = y + 9;
        if (menu.psuRating() > 0) {
            // Load is watts over 80 percent of the rating: 240 W on a 400 W unit gives 24000 /
            // 32000 = 0.75, still green because amber needs more than 0.75, while 400 W gives 1.25
            // and turns red.
            float load = menu.watts() * 100.0F / (menu.psuRating() * 80);
            Component t = Component.translatable("gui.laptopmod.psu", menu.watts(), menu.psuRating());
            small(g, font, t, x, ly, load > 1 ? 0xFFFF7070 : 0xFFE0E0E0,
                    Math.min(0.75F, (float) (col - 6) / Math.max(1, font.width(t))));
            bar(g, x, ly + 8, col - 8, load,
                    load > 1 ? 0xFFE05050 : load > 0.75F ? 0xFFE0A030 : 0xFF35D06A);
        } else {
            // With no PSU rating the power column shows only the battery_none text and no bar.
            small(g, font, Component.translatable("gui.laptopmod.battery_none"), x, ly, 0xFF9AA0AA, 0.6F);
        }
        // Heat gauge.
        int heat = menu.heat(), cooling = menu.cooling();
        // No cooling at all counts as overheated, as does heat above the cooling rating.
        boolean bad = cooling <= 0 || heat > cooling;
        Component h = Component.translatable("gui.laptopmod.heat", heat, cooling);
        small(g, font, h, x + col, ly, bad ? 0xFFFF7070 : 0xFFE0E0E0,
                Math.min(0.75F, (float) (col - 6) / Math.max(1, font.width(h))));
        // Zero cooling yields a full bar if there is any heat and an empty one otherwise, avoiding
        // division by zero; heat 90 with cooling 100 gives 0.9, drawn amber.
        float f = cooling <= 0 ? (heat > 0 ? 1 : 0) : (float) heat / cooling;
        bar(g, x + col, ly + 8, col - 8, f,
                bad ? 0xFFE05050 : f > 0.8F ? 0xFFE0A030 : 0xFF35A8D0);
        // Used capacity.
        if (menu.mbTier() > 0) {
            // Capacity only means something with a board present, so the line is skipped when
            // mbTier is 0.
            Component c = Component.translatable("gui.laptopmod.info.capacity_used",
                    menu.usedItems(), menu.capacity());
            small(g, font, c, x, y + 27, 0xFFE0E0E0,
                    Math.min(0.75F, (float) (w - 4) / Math.max(1, font.width(c))));
        }
    }

    private static void label(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        small(g, font, text, x, y, color, 0.6f);
    }

    /**
     * Push and pop keep the translate and scale local to this one string, which is drawn at the
     * translated origin without shadow.
     */
    private static void small(GuiGraphics g, Font font, Component text, int x, int y, int color, float scale) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    private static void line(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        // Fits the text into 84 px with the scale capped at 0.75; a 140 px string draws at 0.6.
        float s = Math.min(0.75f, 84f / Math.max(1, font.width(text)));
        small(g, font, text, x, y, color, s);
    }

    /**
     * A 1 px frame and a 3 px dark track come first, then the fill clamped to 0..1, so an overload
     * such as 1.25 shows a full bar instead of spilling past the frame; w 80 at f 0.5 fills 40 px.
     */
    private static void bar(GuiGraphics g, int x, int y, int w, float f, int color) {
        g.fill(x - 1, y - 1, x + w + 1, y + 4, 0xFF3A3E4A);
        g.fill(x, y, x + w, y + 3, 0xFF1C1E26);
        g.fill(x, y, x + Math.round(w * Math.max(0, Math.min(1, f))), y + 3, color);
    }

    private static void info(GuiGraphics g, Font font, LaptopMenu menu, int x, int y, int bottom) {
        // The background runs down to the bottom the caller passes, which is two pixels above the
        // copied strip's end.
        g.fill(x - 3, y - 2, x + INFO_W - 2, bottom, 0x90101218);
        int st = menu.status();                     // status line first
        int tx = x, ty = y;
        if (st != 0) {
            // Wrapping at 120 px and drawing at 0.7 scale gives about 84 px on screen. The ty
            // check runs before each draw, so at most five lines appear, at offsets 0, 7, 14, 21
            // and 28.
            for (FormattedCharSequence l : font.split(FormattedText.of(Component.translatable("gui.laptopmod.status." + st).getString()), 120)) {
                if (ty > y + 30) break;
                g.pose().pushPose();
                g.pose().translate(tx, ty, 0); g.pose().scale(0.7f, 0.7f, 1);
                g.drawString(font, l, 0, 0, 0xFFFF8080, false);
                g.pose().popPose();
                ty += 7;
            }
            ty += 2;
        } else {
            line(g, font, Component.translatable(menu.booted() ? "gui.laptopmod.info.running" : "gui.laptopmod.info.starting"), tx, ty, 0xFF55DD77);
            ty += 9;
        }
        // A BatteryItem in the battery stack takes precedence, so its charge is shown even when a
        // PSU rating also exists.
        ItemStack battery = menu.batteryStack();    // battery-powered: charge and draw
        int w = 80;                                 // both gauge bars draw this many px wide
        if (battery.getItem() instanceof BatteryItem b) {
            // The text colour follows the rounded percentage, with 15 or less shown red. The bar
            // uses raw charge over maxCharge, and Math.max(1, ...) guards a zero capacity.
            int pct = LaptopStorage.batteryPercent(battery);
            line(g, font, Component.translatable("gui.laptopmod.info.battery", pct, menu.watts()),
                    tx, ty, pct <= 15 ? 0xFFFF7070 : 0xFFE0E0E0);
            bar(g, tx, ty + 8, w, (float) BatteryItem.getCharge(battery) / Math.max(1, b.maxCharge()),
                    pct <= 15 ? 0xFFE05050 : 0xFF35D06A);
            ty += 14;
        } else if (menu.psuRating() > 0) {          // plugged in: the rated PSU limit is the gauge
            // Same 80 percent load rule as the compact readout.
            float load = menu.watts() * 100.0F / (menu.psuRating() * 80);
            line(g, font, Component.translatable("gui.laptopmod.psu", menu.watts(), menu.psuRating()),
                    tx, ty, load > 1 ? 0xFFFF7070 : 0xFFE0E0E0);
            bar(g, tx, ty + 8, w, load, load > 1 ? 0xFFE05050 : load > 0.75F ? 0xFFE0A030 : 0xFF35D06A);
            ty += 14;
        } else {                    // no power source
            line(g, font, Component.translatable("gui.laptopmod.battery_none"), tx, ty, 0xFF9AA0AA);
            ty += 9;
        }
        if (menu.saverPercent() > 0) {
            // The saved wattage shown is rawWatts minus watts.
            line(g, font, Component.translatable("gui.laptopmod.info.saver", menu.saverPercent(), menu.rawWatts() - menu.watts()),
                    tx, ty, 0xFF7FD0FF);
            ty += 8;
        }
        if (menu.kind() != ComputerKind.LAPTOP) {   // desktop and server only: heat vs cooling
            int heat = menu.heat(), cooling = menu.cooling();
            boolean bad = cooling <= 0 || heat > cooling;
            line(g, font, Component.translatable("gui.laptopmod.heat", heat, cooling),
                    tx, ty, bad ? 0xFFFF7070 : 0xFFE0E0E0);
            float f = cooling <= 0 ? (heat > 0 ? 1.0F : 0.0F) : (float) heat / cooling;
            bar(g, tx, ty + 8, w, f, bad ? 0xFFE05050 : f > 0.8F ? 0xFFE0A030 : 0xFF35A8D0);
            ty += 14;
        }
        if (menu.mbTier() > 0) {                    // capacity, plus a note on which part limits it
            line(g, font, Component.translatable("gui.laptopmod.info.capacity", menu.capacity()),
                    tx, ty, 0xFFE0E0E0);
            ty += 8;
            // A negative cpuLimit means no CPU. cpuCapped needs the CPU limit below drive capacity
            // and not above the RAM limit, so ties go to the CPU: RAM 64, storage 128, CPU 64
            // gives cpuCapped true and ramCapped false.
            int limit = menu.cpuLimit();
            boolean cpuCapped = limit >= 0 && limit < menu.storageCapacity() && limit <= menu.ramLimit();
            boolean ramCapped = menu.ramLimit() < menu.storageCapacity()
                    && (limit < 0 || menu.ramLimit() < limit);
            // The note is drawn only while at least 8 px remain above the panel bottom.
            if (ty < bottom - 8 && (cpuCapped || ramCapped)) {
                line(g, font, Component.translatable(cpuCapped ? "gui.laptopmod.capacity.capped"
                        : "gui.laptopmod.capacity.ram_capped"), tx, ty, 0xFFFFB040);
            }
        }
    }

    /** Tooltips: the locked-slot reason, then the capacity breakdown over the readout. */
    public static void tooltips(GuiGraphics g, LaptopMenu menu, Slot hovered, int left, int top, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        // Only an empty, active part bay that the board has not enabled gets the reason tooltip,
        // and the early return keeps the capacity tooltip from also showing.
        if (hovered != null && hovered.index < 22 && hovered.getItem().isEmpty()
                && hovered.isActive() && !menu.partSlotEnabled(hovered.index)) {
            int i = hovered.index;
            Component tip;
            // Order matters: bay 0 or a missing board wins first, and the storage check runs
            // before the fixed ranges, so any index LaptopStorage maps to a storage ordinal gets
            // the storage message. Indices matching nothing else fall through to RAM.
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
        // Hit boxes are relative to the GUI origin. The side box matches the readout background
        // horizontally but uses a fixed 16 to 120 vertical span, and the server box spans x 5..155
        // and y 96..133.
        int rx = mouseX - left, ry = mouseY - top;
        boolean overInfo = menu.kind() == ComputerKind.SERVER
                ? (rx >= 5 && rx < 156 && ry >= SERVER_INFO_Y - 2 && ry < 134)
                : (rx >= INFO_X - 3 && rx < INFO_X + INFO_W - 2 && ry >= INFO_Y && ry < 120);
        if (overInfo && menu.mbTier() > 0) {
            int ram = menu.ramLimit(), drives = menu.storageCapacity(), limit = menu.cpuLimit();
            List<Component> lines = new ArrayList<>();
            // The used figure adds appSpace to usedItems, unlike the compact readout, which shows
            // usedItems alone.
            lines.add(Component.translatable("gui.laptopmod.capacity.used",
                    menu.usedItems() + menu.appSpace(), menu.capacity()).withStyle(ChatFormatting.WHITE));
            lines.add(Component.translatable("gui.laptopmod.capacity.ram", ram).withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("gui.laptopmod.capacity.storage", drives).withStyle(ChatFormatting.GRAY));
            lines.add(limit < 0
                    ? Component.translatable("gui.laptopmod.capacity.no_cpu").withStyle(ChatFormatting.RED)
                    : Component.translatable("gui.laptopmod.capacity.cpu", limit).withStyle(ChatFormatting.GRAY));
            if (menu.kind() != ComputerKind.LAPTOP) {   // laptops have no cooling rating
                lines.add(Component.translatable("gui.laptopmod.heat.tip", menu.heat(), menu.cooling())
                        .withStyle(ChatFormatting.GRAY));
            }
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    /**
     * Peripheral indicators on the title strip: one short label per device, lit when the device
     * is connected.
     */
    public static void devices(GuiGraphics g, LaptopMenu menu, int left, int top) {
        // Not shown while the computer is held as an item.
        if (menu.isHeld()) return;
        Font font = Minecraft.getInstance().font;
        // Bitmask of connected peripherals; bits are tested against DEVICE_BITS in order.
        int found = menu.devices();
        for (int i = 0; i < DEVICE_BITS.length; i++) {
            boolean on = (found & DEVICE_BITS[i]) != 0;
            // Labels sit 10 px apart, which the tooltip hit box in devicesTooltip mirrors with
            // DEVICE_BITS.length * 10.
            g.drawString(font, Component.translatable("gui.laptopmod.dev." + DEVICE_NAMES[i] + ".short"),
                    left + DEVICE_X + i * 10, top + DEVICE_Y,
                    on ? 0xFF55FF77 : 0xFF50545C, false);
        }
    }

    /** Hover over the indicator row: full device names, coloured by presence, plus the cable status. */
    public static void devicesTooltip(GuiGraphics g, LaptopMenu menu, int left, int top, int mouseX, int mouseY) {
        int rx = mouseX - left, ry = mouseY - top;
        // The box is inclusive, from DEVICE_X - 2 to DEVICE_X + 40 and from DEVICE_Y - 2 to
        // DEVICE_Y + 9; like devices, nothing shows while the computer is held.
        if (menu.isHeld()
                || rx < DEVICE_X - 2 || rx > DEVICE_X + DEVICE_BITS.length * 10 || ry < DEVICE_Y - 2 || ry > DEVICE_Y + 9) {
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
        // Bit 0x10, outside DEVICE_BITS, carries the cable state, so it gets its own line rather
        // than a device entry.
        lines.add(Component.translatable((found & 0x10) != 0
                        ? "gui.laptopmod.dev.cable" : "gui.laptopmod.dev.no_cable")
                .withStyle(ChatFormatting.GRAY));
        g.renderComponentTooltip(Minecraft.getInstance().font, lines, mouseX, mouseY);
    }
}
