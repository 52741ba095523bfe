// Stand-in for Minecraft's Button (net.minecraft.client.gui.components): a labelled widget that runs its OnPress when clicked.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Clicking the button, or pressing Enter, Space or keypad Enter while it is focused, active and
 * visible, runs the OnPress callback.
 */
public class Button extends AbstractWidget {
    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible || !isFocused()) return false;
        if (keyCode == InputConstants.KEY_RETURN || keyCode == 32 || keyCode == InputConstants.KEY_NUMPADENTER) {
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        // Flat fills and an outline replace the game's button sprites. A label too wide for the
        // button is clipped by the scissor rather than scrolled.
        int bg = !active ? 0xFF2C2C2C : isHoveredOrFocused() ? 0xFF7E88BF : 0xFF6F6F6F;
        g.fill(x, y, x + width, y + height, bg);
        g.renderOutline(x, y, width, height, isHoveredOrFocused() && active ? 0xFFFFFFFF : 0xFF000000);
        var font = Minecraft.getInstance().font;
        Component msg = getMessage();
        int tw = font.width(msg);
        int color = active ? 0xFFFFFF : 0xA0A0A0;
        g.enableScissor(x + 1, y + 1, x + width - 1, y + height - 1);
        g.drawString(font, msg, x + Math.max(2, (width - tw) / 2), y + (height - 8) / 2, color, true);
        g.disableScissor();
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder bounds(int x, int y, int width, int height) {
            return pos(x, y).size(width, height);
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            Button b = new Button(x, y, width, height, message, onPress);
            b.setTooltip(tooltip);
            return b;
        }
    }
}
