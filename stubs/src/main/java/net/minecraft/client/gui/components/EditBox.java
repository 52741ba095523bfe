// Stand-in for Minecraft's EditBox (net.minecraft.client.gui.components): a one-line text field with cursor, selection, limit, filter and responder.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * One-line text field. Each edit passes through the filter and the length limit and then notifies
 * the responder. cursorPos and highlightPos mark the selection. displayPos is the first character
 * shown, and scrollTo keeps it near whichever of the two moved last.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int cursorPos;
    private int highlightPos;
    private int displayPos;
    private int textColor = 0xE0E0E0;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private BiFunction<String, Integer, FormattedCharSequence> formatter =
            (s, pos) -> FormattedCharSequence.forward(s, Style.EMPTY);
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) setValue(previous.getValue());
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    private static boolean allowedChar(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private static String filterText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) if (allowedChar(c)) sb.append(c);
        return sb.toString();
    }

    /** Replaces the selection with text, within the length limit, if the filter accepts the result. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String add = filterText(text);
        if (add.length() > room) add = add.substring(0, Math.max(0, room));
        String next = new StringBuilder(value).replace(start, end, add).toString();
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(start + add.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    /** Deletes count characters from the cursor (negative: backwards), or the selection if there is one. */
    public void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos), end = Math.max(target, cursorPos);
        if (start == end) return;
        String next = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(cursorPos);
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        setCursorPosition(pos);
        if (!extendSelection) setHighlightPos(cursorPos);
    }

    public void moveCursor(int delta, boolean extendSelection) {
        moveCursorTo(cursorPos + delta, extendSelection);
    }

    public void moveCursorToStart(boolean extendSelection) {
        moveCursorTo(0, extendSelection);
    }

    public void moveCursorToEnd(boolean extendSelection) {
        moveCursorTo(value.length(), extendSelection);
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(highlightPos);
    }

    private void scrollTo(int pos) {
        int chars = Math.max(1, getInnerWidth() / Font.CHAR_WIDTH);
        displayPos = Math.min(displayPos, value.length());
        if (pos < displayPos) displayPos = pos;
        else if (pos > displayPos + chars) displayPos = pos - chars;
        displayPos = Math.max(0, displayPos);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused();
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = Screen.hasShiftDown() || (modifiers & 1) != 0;
        boolean ctrl = Screen.hasControlDown() || (modifiers & 2) != 0;
        // Only select-all, backspace, delete, the arrows, Home and End are handled. Clipboard
        // copy, cut and paste and Ctrl word moves are missing, unlike the game's text field.
        if (ctrl && keyCode == 65) { // Ctrl+A
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        switch (keyCode) {
            case 259 -> deleteChars(-1); // backspace
            case 261 -> deleteChars(1); // delete
            case 262 -> moveCursor(shift || highlightPos == cursorPos ? 1 : 0, shift); // right
            case 263 -> moveCursor(shift || highlightPos == cursorPos ? -1 : 0, shift); // left
            case 268 -> moveCursorToStart(shift); // home
            case 269 -> moveCursorToEnd(shift); // end
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (allowedChar(c)) {
            insertText(Character.toString(c));
            return true;
        }
        return false;
    }

    /** A click moves the cursor to the clicked character. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        // Every character is taken as Font.CHAR_WIDTH wide, where the game measures the real glyph
        // widths of the shown text.
        int rel = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        moveCursorTo(displayPos + Math.max(0, (rel + Font.CHAR_WIDTH / 2) / Font.CHAR_WIDTH), Screen.hasShiftDown());
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        int x = getX(), y = getY();
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int color = textColor;
        int tx = bordered ? x + 4 : x, ty = bordered ? y + (height - 8) / 2 : y;
        int chars = Math.max(0, getInnerWidth() / Font.CHAR_WIDTH);
        String shown = value.substring(Math.min(displayPos, value.length()),
                Math.min(value.length(), displayPos + chars));
        if (!shown.isEmpty()) g.drawString(font, formatter.apply(shown, displayPos), tx, ty, color, true);
        if (value.isEmpty() && hint != null && !isFocused()) g.drawString(font, hint, tx, ty, color, true);
        if (highlightPos != cursorPos) {
            int a = Math.max(0, Math.min(cursorPos, highlightPos) - displayPos);
            int b = Math.min(shown.length(), Math.max(cursorPos, highlightPos) - displayPos);
            if (b > a) g.fill(tx + a * Font.CHAR_WIDTH, ty - 1, tx + b * Font.CHAR_WIDTH, ty + 9, 0x800000FF);
        }
        // The cursor is drawn on every frame with no blinking, unlike the game.
        if (isFocused()) {
            int cx = tx + (cursorPos - displayPos) * Font.CHAR_WIDTH;
            if (cursorPos < value.length() || value.length() >= maxLength) g.fill(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
            else g.drawString(font, "_", cx, ty, color, true);
        }
    }
}
