/*
 * Draws a calculator window over one CalcPad and turns mouse clicks and keyboard input into the
 * string key ids that CalcPad.press takes. Each frame, render reads the pad's mode, memory,
 * display, error and history, and lays out mode tabs, a memory row, a display, the key grid and,
 * in standard mode only, a history panel. While drawing it registers clickable ids with the
 * prefixes "mode:", "k:" and "h:". clicked decodes those prefixes, and keyPressed maps GLFW key
 * codes onto the same ids. The pad field holds all calculator state, so nothing here is cached
 * between frames.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.os.CalcPad;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class CalcApp extends OsApp {
    /**
     * Each string is both the id sent to pad.press and the lookup key for label(). render takes
     * its column count from row 0, so every row in a grid must have the same length. Standard is 6
     * rows of 4 keys.
     */
    private static final String[][] STD = {
            {"pct", "ce", "clr", "bs"},
            {"inv", "sqr", "sqrt", "/"},
            {"7", "8", "9", "*"},
            {"4", "5", "6", "-"},
            {"1", "2", "3", "+"},
            {"neg", "0", ".", "="}
    };

    /**
     * Scientific layout, 6 rows of 8 keys, with the digit block in the right four columns.
     */
    private static final String[][] SCI = {
            {"deg", "invt", "pi", "e", "(", ")", "clr", "bs"},
            {"sin", "cos", "tan", "fact", "inv", "sqr", "sqrt", "/"},
            {"log", "ln", "pow10", "exp", "7", "8", "9", "*"},
            {"abs", "cbrt", "pow", "mod", "4", "5", "6", "-"},
            {"sinh", "cosh", "tanh", "ceil", "1", "2", "3", "+"},
            {"floor", "round", "ans", "ce", "neg", "0", ".", "="}
    };

    /**
     * Empty strings are gaps that render skips, so no button or click area is made for them. "A"
     * to "F" are hex digits.
     */
    private static final String[][] PROG = {
            {"hex", "dec", "oct", "bin", "mod", "ce", "clr", "bs"},
            {"A", "B", "lsh", "rsh", "neg", "word", "not", "/"},
            {"C", "D", "and", "or", "7", "8", "9", "*"},
            {"E", "F", "xor", "", "4", "5", "6", "-"},
            {"", "", "", "", "1", "2", "3", "+"},
            {"", "", "", "", ".", "0", "", "="}
    };

    /**
     * Ids missing here, such as the digits, "+", "-", "(", ")" and "sin", show the id itself
     * through getOrDefault. Map.ofEntries throws at class load if a key appears twice.
     */
    private static final Map<String, String> LABEL = Map.ofEntries(
            Map.entry("pct", "%"), Map.entry("ce", "CE"), Map.entry("clr", "C"), Map.entry("bs", "<"),
            Map.entry("inv", "1/x"), Map.entry("sqr", "x2"), Map.entry("sqrt", "√"), Map.entry("/", "/"),
            Map.entry("*", "x"), Map.entry("neg", "+/-"),
            Map.entry("deg", "DEG"), Map.entry("invt", "INV"), Map.entry("pi", "pi"), Map.entry("fact", "n!"),
            Map.entry("pow10", "10^x"), Map.entry("exp", "e^x"), Map.entry("pow", "x^y"), Map.entry("cbrt", "3√"),
            Map.entry("mod", "Mod"), Map.entry("abs", "|x|"), Map.entry("ceil", "ceil"), Map.entry("floor", "floor"),
            Map.entry("round", "round"), Map.entry("ans", "Ans"),
            Map.entry("lsh", "<<"), Map.entry("rsh", ">>"), Map.entry("and", "AND"), Map.entry("or", "OR"),
            Map.entry("xor", "XOR"), Map.entry("not", "NOT"), Map.entry("word", "WORD"),
            Map.entry("hex", "HEX"), Map.entry("dec", "DEC"), Map.entry("oct", "OCT"), Map.entry("bin", "BIN")
    );

    /**
     * Matched by index with MEMORY_LABEL. render disables indexes 0 and 1 (MC, MR) while the pad
     * holds no memory.
     */
    private static final String[] MEMORY = {"mc", "mr", "mp", "mm", "ms"};
    private static final String[] MEMORY_LABEL = {"MC", "MR", "M+", "M-", "MS"};

    /**
     * Layout sizes in GUI pixels. Keys are KEY_H tall, with one pixel between rows and GAP between
     * columns.
     */
    private static final int GAP = 2;
    private static final int KEY_H = 10;
    private static final int DISPLAY_H = 21;
    /**
     * Three mode tabs of 38 plus a one-pixel gap each span 116 pixels from the left edge.
     */
    private static final int MODE_W = 38;
    /**
     * Key and display width in standard mode. The rest of the window width goes to the history
     * panel.
     */
    private static final int STD_W = 150;

    private final CalcPad pad = new CalcPad();

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.calc");
    }

    @Override
    public boolean wantsKeys() {
        return true;
    }

    @Override
    public void opened() {}

    /**
     * A switch expression over the enum without a default, so adding a Mode constant will not
     * compile until it gets a grid here.
     */
    private String[][] grid() {
        return switch (pad.mode()) {
            case STANDARD -> STD;
            case SCIENTIFIC -> SCI;
            case PROGRAMMER -> PROG;
        };
    }

    /**
     * Captions that depend on pad state. The id stays the same, so in inverse mode "log" still
     * sends "log" even though it reads "10^x", and the pad decides what to compute.
     */
    private String label(String key) {
        if (key.equals("deg")) {
            return Component.translatable("os.laptopmod.calc.angle." + pad.angle()).getString();
        }
        if (key.equals("word")) {
            return pad.bits() + "b";
        }
        if ((key.equals("sin") || key.equals("cos") || key.equals("tan")) && pad.inverse()) {
            return key + "-1";
        }
        if (key.equals("log")) {
            return pad.inverse() ? "10^x" : "log";
        }
        if (key.equals("ln")) {
            return pad.inverse() ? "e^x" : "ln";
        }
        return LABEL.getOrDefault(key, key);
    }

    /**
     * Right-aligns t so that it ends at x = right and shrinks it to fit maxW, never going above
     * scale. For example, tw=100, maxW=110 and scale=1.5 give s=1.1, so the text starts at
     * right-110. The tw==0 test avoids dividing by zero on an empty string, and push/pop keeps the
     * transform from leaking into later drawing.
     */
    private void big(GuiGraphics g, String t, int right, int ty, int maxW, int color, float scale) {
        int tw = font.width(t);
        float s = Math.min(scale, tw == 0 ? scale : (float) maxW / tw);
        g.pose().pushPose();
        g.pose().translate(right - tw * s, ty, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(font, t, 0, 0, color, false);
        g.pose().popPose();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        boolean std = pad.mode() == CalcPad.Mode.STANDARD;
        // Standard mode uses a fixed narrow key block. The other modes use the full width w.
        int keysW = std ? STD_W : w;

        // Mode switch (Standard / Scientific / Programmer)
        for (CalcPad.Mode m : CalcPad.Mode.values()) {
            // Tabs sit 39 pixels apart by ordinal: 0, 39 and 78.
            int bx = x + m.ordinal() * (MODE_W + 1);
            String name = Component.translatable("os.laptopmod.calc.mode." + m.name().toLowerCase()).getString();
            // The current mode is drawn as a plain filled box with no click area, so clicking it
            // does nothing.
            if (m == pad.mode()) {
                g.fill(bx, y, bx + MODE_W, y + KEY_H, ACCENT);
                fit(g, Component.literal(name), bx + 2, y + 1, MODE_W - 4, 0xFFE6E6E6);
            } else {
                button(g, "mode:" + m.name(), bx, y, MODE_W, KEY_H, Component.literal(name), mx, my);
            }
        }

        // Memory row (MC MR M+ M- MS)
        int mw = 20;
        for (int i = 0; i < MEMORY.length; i++) {
            // M+, M- and MS are always usable. MC and MR are usable only when memory is set.
            boolean usable = i >= 2 || pad.hasMemory();
            // The row is right-aligned: for i=4 the start is x+w-21-1+2 = x+w-20, so with width 20
            // the last button ends exactly at x+w.
            button(g, "k:" + MEMORY[i], x + w - (MEMORY.length - i) * (mw + 1) - 1 + 2, y, mw, KEY_H,
                    Component.literal(MEMORY_LABEL[i]), mx, my, usable);
        }

        // Display
        int dy = y + KEY_H + 2;
        g.fill(x, dy, x + keysW, dy + DISPLAY_H, 0xC0101218);
        String line = pad.line();
        // In programmer mode with no pending expression, the secondary line shows the current
        // value in hex, octal and binary.
        if (pad.mode() == CalcPad.Mode.PROGRAMMER && line.isEmpty()) {
            // Cast to long so the base conversions get a whole number.
            long v = pad.value() == 0 ? 0 : (long) pad.value();
            line = "HEX " + pad.asBase(v, CalcPad.Base.HEX) + "  OCT " + pad.asBase(v, CalcPad.Base.OCT)
                    + "  BIN " + pad.asBase(v, CalcPad.Base.BIN);
        }
        if (!line.isEmpty()) {
            small(g, Component.literal(line), x + 3, dy + 2, 0xFF9AA0AA, 0.7f, keysW - 8);
        }
        if (pad.hasMemory()) {
            small(g, Component.literal("M"), x + 3, dy + 14, ACCENT, 0.8f);
        }
        // A non-empty error replaces the number with a translated message, using the error string
        // as the key suffix, and turns the text BAD-coloured.
        String shown = pad.error().isEmpty() ? pad.display()
                : Component.translatable("os.laptopmod.calc.error." + pad.error()).getString();
        big(g, shown, x + keysW - 4, dy + 11, keysW - 20, pad.error().isEmpty() ? 0xFFE6E6E6 : BAD, 1.5f);
        if (pad.mode() == CalcPad.Mode.PROGRAMMER) {
            small(g, Component.literal(pad.base().name() + " " + pad.bits()), x + 14, dy + 14, ACCENT, 0.7f);
        }

        // Keys
        String[][] grid = grid();
        int cols = grid[0].length;
        // Integer division: in standard mode (150-3*2)/4 = 36, and the remainder is left blank on
        // the right.
        int kw = (keysW - (cols - 1) * GAP) / cols;
        int ky = dy + DISPLAY_H + GAP;
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < cols; c++) {
                String k = grid[r][c];
                if (k.isEmpty()) {
                    continue;
                }
                int bx = x + c * (kw + GAP);
                int by = ky + r * (KEY_H + 1);
                // Any single character with a hex value counts as a digit. Character.digit also
                // accepts a-f, so the scientific "e" key is checked by digitUsable as well.
                boolean digit = k.length() == 1 && Character.digit(k.charAt(0), 16) >= 0;
                boolean ok = !digit || pad.digitUsable(k);

                // Toggles (INV and the base selectors) are highlighted when on but still register
                // a click area, so they stay pressable.
                boolean active = isActive(k);
                if (active) {
                    g.fill(bx, by, bx + kw, by + KEY_H, ACCENT);
                    fit(g, Component.literal(label(k)), bx + 2, by + 1, kw - 3, 0xFFE6E6E6);
                    area("k:" + k, bx, by, kw, KEY_H);
                } else if (k.equals("=")) {
                    button(g, "k:" + k, bx, by, kw, KEY_H, Component.literal("="), mx, my);
                    // A one-pixel accent bar along the bottom edge marks the equals key.
                    g.fill(bx, by + KEY_H - 1, bx + kw, by + KEY_H, ACCENT);
                } else {
                    button(g, "k:" + k, bx, by, kw, KEY_H, Component.literal(label(k)), mx, my, ok);
                }
            }
        }

        // History panel (standard mode)
        if (std) {
            // The panel starts 6 pixels right of the key block and runs to the window's right
            // edge.
            int hx = x + STD_W + 6;
            int hw = x + w - hx;
            g.fill(hx, y + KEY_H + 2, x + w, y + h, 0xC0101218);
            text(g, Component.translatable("os.laptopmod.calc.history"), hx + 3, y + KEY_H + 4, 0xFF9AA0AA);
            List<String> hist = pad.history();
            if (hist.isEmpty()) {
                wrap(g, Component.translatable("os.laptopmod.calc.history_empty"), hx + 3, y + KEY_H + 16, hw - 6, 0xFF9AA0AA, 3);
            }
            // Shows at most 7 entries. Each is split at its last "= " into a small expression line
            // and a result line. If "= " is missing, cut is -1, the expression part is empty and
            // the result starts at index 1.
            for (int i = 0; i < Math.min(hist.size(), 7); i++) {
                String h = hist.get(i);
                int cut = h.lastIndexOf("= ");
                int hy = y + KEY_H + 15 + i * 11;
                small(g, Component.literal(h.substring(0, Math.max(0, cut))), hx + 3, hy, 0xFF9AA0AA, 0.6f, hw - 6);
                fit(g, Component.literal(h.substring(cut + 2)), hx + 3, hy + 4, hw - 6, 0xFFE6E6E6);
                // The index in "h:" is the history list index that clicked reads back.
                area("h:" + i, hx, hy - 1, hw, 11);
            }
        }
    }

    private boolean isActive(String k) {
        return switch (k) {
            case "invt" -> pad.inverse();
            case "hex" -> pad.base() == CalcPad.Base.HEX;
            case "dec" -> pad.base() == CalcPad.Base.DEC;
            case "oct" -> pad.base() == CalcPad.Base.OCT;
            case "bin" -> pad.base() == CalcPad.Base.BIN;
            default -> false;
        };
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        if (id.startsWith("mode:")) {
            // The id holds Mode.name() exactly as render wrote it, and 5 is the length of "mode:".
            pad.setMode(CalcPad.Mode.valueOf(id.substring(5)));
        } else if (id.startsWith("h:")) {
            // Re-enters a past result by clearing and pressing its characters in order. "-12.5"
            // becomes clr, neg, 1, 2, ., 5.
            String h = pad.history().get(Integer.parseInt(id.substring(2)));
            String result = h.substring(h.lastIndexOf("= ") + 2);
            pad.press("clr");
            for (char c : result.toCharArray()) {
                pad.press(c == '-' ? "neg" : String.valueOf(c));
            }
        } else if (id.startsWith("k:")) {
            pad.press(id.substring(2));
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Shift tells apart keys that share a code on a US layout, such as 8 and *, = and +, or 9
        // and (.
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        String k = null;
        // GLFW codes for 0–9 and A–Z equal their ASCII characters, so a plain cast gives the key
        // id.
        if (key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9 && !shift) {
            k = String.valueOf((char) key);
        } else if (key >= GLFW.GLFW_KEY_KP_0 && key <= GLFW.GLFW_KEY_KP_9) {
            k = String.valueOf((char) ('0' + key - GLFW.GLFW_KEY_KP_0));
        } else if (key >= GLFW.GLFW_KEY_A && key <= GLFW.GLFW_KEY_F && pad.mode() == CalcPad.Mode.PROGRAMMER) {
            k = String.valueOf((char) key);
        } else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || (key == GLFW.GLFW_KEY_EQUAL && !shift)) {
            k = "=";
        } else if (key == GLFW.GLFW_KEY_EQUAL || key == GLFW.GLFW_KEY_KP_ADD) {
            k = "+";
        } else if (key == GLFW.GLFW_KEY_MINUS || key == GLFW.GLFW_KEY_KP_SUBTRACT) {
            k = "-";
        } else if (key == GLFW.GLFW_KEY_KP_MULTIPLY || (key == GLFW.GLFW_KEY_8 && shift)) {
            k = "*";
        } else if (key == GLFW.GLFW_KEY_SLASH || key == GLFW.GLFW_KEY_KP_DIVIDE) {
            k = "/";
        } else if (key == GLFW.GLFW_KEY_PERIOD || key == GLFW.GLFW_KEY_KP_DECIMAL || key == GLFW.GLFW_KEY_COMMA) {
            k = ".";
        } else if (key == GLFW.GLFW_KEY_BACKSPACE) {
            k = "bs";
        } else if (key == GLFW.GLFW_KEY_DELETE) {
            k = "ce";
        } else if (key == GLFW.GLFW_KEY_5 && shift) {
            // Shift+5 gives percent in standard mode and modulo in the other two, since only the
            // standard grid has "pct".
            k = pad.mode() == CalcPad.Mode.STANDARD ? "pct" : "mod";
        } else if (key == GLFW.GLFW_KEY_9 && shift) {
            k = "(";
        } else if (key == GLFW.GLFW_KEY_0 && shift) {
            k = ")";
        } else if (key == GLFW.GLFW_KEY_6 && shift || key == 94) { // 94 is the '^' code
            k = "pow";
        } else if (key == GLFW.GLFW_KEY_1 && shift) {
            k = "fact";
        }
        // Unmapped keys are reported as not consumed. Mapped ids are sent even when the current
        // grid has no such key.
        if (k == null) {
            return false;
        }
        pad.press(k);
        return true;
    }
}
