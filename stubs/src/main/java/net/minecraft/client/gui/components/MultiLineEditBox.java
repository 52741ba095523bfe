// Stand-in for Minecraft's MultiLineEditBox (net.minecraft.client.gui.components): a multi-line text area with cursor, limit and listener.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * A text area that keeps one string and one cursor index, with no selection; inserts and deletions
 * are cut to the character limit and call the listener after each change. Unlike the game's box,
 * which also handles arrow up and down, shift selection and the clipboard shortcuts, this stub
 * reacts only to the keys listed in keyPressed.
 */
public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int cursor;
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = s -> { };
    private double scrollAmount;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int limit) {
        this.characterLimit = limit;
    }

    public void setValueListener(Consumer<String> listener) {
        this.valueListener = listener;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        valueListener.accept(value);
    }

    private void insert(String text) {
        int room = characterLimit - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        value = value.substring(0, cursor) + text + value.substring(cursor);
        cursor += text.length();
        valueListener.accept(value);
    }

    private void delete(int count) {
        int target = Math.max(0, Math.min(value.length(), cursor + count));
        int a = Math.min(target, cursor), b = Math.max(target, cursor);
        if (a == b) return;
        value = value.substring(0, a) + value.substring(b);
        cursor = a;
        valueListener.accept(value);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !visible) return false;
        switch (keyCode) {
            case 257, 335 -> insert("\n"); // enter
            case 259 -> delete(-1); // backspace
            case 261 -> delete(1); // delete
            case 262 -> cursor = Math.min(value.length(), cursor + 1); // right
            case 263 -> cursor = Math.max(0, cursor - 1); // left
            case 268 -> cursor = value.lastIndexOf('\n', Math.max(0, cursor - 1)) + 1; // home: line start
            case 269 -> { // end: line end
                int e = value.indexOf('\n', cursor);
                cursor = e < 0 ? value.length() : e;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!isFocused() || !visible || !active) return false;
        if (c == '\u00a7' || c < ' ' || c == 127) return false;
        insert(Character.toString(c));
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // A click puts the cursor at the end of the text, while the game's box moves it to the
        // clicked point.
        cursor = value.length();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        scrollAmount = Math.max(0, scrollAmount - scrollY * font.lineHeight / 2.0);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        g.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        g.enableScissor(x + 1, y + 1, x + width - 1, y + height - 1);
        if (value.isEmpty() && !isFocused()) {
            g.drawWordWrap(font, placeholder, x + 4, y + 4, width - 8, 0xCCE0E0E0);
        } else {
            String shown = isFocused() ? value.substring(0, cursor) + "|" + value.substring(cursor) : value;
            List<FormattedCharSequence> lines = font.split(FormattedText.of(shown), width - 8);
            int ty = y + 4 - (int) scrollAmount;
            for (FormattedCharSequence line : lines) {
                g.drawString(font, line, x + 4, ty, 0xFFE0E0E0, true);
                ty += font.lineHeight;
            }
        }
        g.disableScissor();
    }
}
