package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.net.AtmPinPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Four-digit PIN entry drawn over the world, for the ATM (a low panel near the bottom)
 * and for a bank card (a centered panel with a title).
 *
 * ATM: the typed digits are mirrored to the ATM animation; a wrong PIN clears the row and
 * shows in red how many tries remain. In setting mode the PIN is typed twice to confirm.
 */
public class PinScreen extends Screen {
    /**
     * Colours are packed ARGB; PANEL's 0xE0 alpha lets the world show faintly through the panel.
     */
    private static final int GOLD = 0xFFE2B33C;
    private static final int SOFT = 0xFFBFD7EE;
    private static final int RED = 0xFFFF6B6B;
    private static final int PANEL = 0xE00B2440;
    private static final int BOX = 0xFF12355B;

    private final boolean atm;
    private final boolean setting;
    private final int hand;

    private final StringBuilder typed = new StringBuilder();
    private String first;                    // setting mode: first entry, awaiting confirm
    private Component note = Component.empty();
    private int noteColor = SOFT;
    private boolean quiet; // closing after submission: no "cancelled" callback

    private PinScreen(boolean atm, boolean setting, int hand) {
        super(Component.translatable(atm ? "gui.laptopmod.pin.title_atm" : "gui.laptopmod.pin.title_card"));
        this.atm = atm;
        this.setting = setting;
        this.hand = hand;
    }

    /** ATM entry; {@code setting} → setting mode (type twice). */
    static PinScreen forAtm(boolean setting) {
        return new PinScreen(true, setting, 0);
    }

    static PinScreen forCard(boolean setting, int hand) {
        return new PinScreen(false, setting, hand);
    }

    private Component prompt() {
        if (setting) return Component.translatable(first == null ? "gui.laptopmod.pin.set" : "gui.laptopmod.pin.again");
        return Component.translatable(atm ? "gui.laptopmod.pin.enter" : "gui.laptopmod.pin.check");
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Top-row and keypad digits both map to 0..9 by their offset from the 0 key; any other key
        // gives -1.
        int digit = key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9 ? key - GLFW.GLFW_KEY_0
                : key >= GLFW.GLFW_KEY_KP_0 && key <= GLFW.GLFW_KEY_KP_9 ? key - GLFW.GLFW_KEY_KP_0 : -1;
        if (digit >= 0) {
            // A fifth digit is dropped, but the key is still consumed so it never reaches the
            // default handling.
            if (typed.length() < 4) {
                typed.append(digit);
                if (atm) AtmAnimation.localKey(digit);
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (typed.length() > 0) {
                typed.setLength(typed.length() - 1);
                if (atm) AtmAnimation.localKey(10); // erase key
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            confirm();
            return true;
        }
        // Everything else, Escape included, falls through to the default Screen handling, which
        // closes through onClose.
        return super.keyPressed(key, scanCode, modifiers);
    }

    private void confirm() {
        // With fewer than four digits, Enter does nothing, not even the ATM enter animation.
        if (typed.length() < 4) return;
        if (atm) AtmAnimation.localKey(11); // enter key
        String pin = typed.toString();
        // The row is cleared before branching, so every outcome starts the next entry empty.
        typed.setLength(0);

        if (setting && first == null) { // first of the two
            first = pin;
            note = Component.empty();
            return;
        }
        // first is non-null here because the branch above returns whenever it is null.
        if (setting && !first.equals(pin)) { // mismatch → start over, nothing set
            first = null;
            if (atm) AtmAnimation.localRestartSet();
            say(Component.translatable("gui.laptopmod.pin.mismatch"), RED);
            return;
        }
        // The ATM screen stays open; the verdict comes back through wrong() or closeQuietly().
        if (atm) {
            AtmAnimation.localPin(pin);
            say(Component.translatable("gui.laptopmod.pin.checking"), SOFT);
        } else { // card: send the PIN to the server and close
            // A card entry sends BlockPos.ZERO together with the hand index.
            PacketDistributor.sendToServer(new AtmPinPayload("issue", BlockPos.ZERO, pin, hand));
            closeQuietly();
        }
    }

    private void say(Component text, int color) {
        this.note = text;
        this.noteColor = color;
    }

    /** Server verdict: wrong PIN, n tries left — the keypad clears under a red note. */
    void wrong(int triesLeft) {
        typed.setLength(0);
        say(Component.translatable("gui.laptopmod.pin.wrong", triesLeft), RED);
    }

    void closeQuietly() {
        // The flag must be set before onClose, or the ATM would play its cancel animation after a
        // real submission.
        quiet = true;
        onClose();
    }

    @Override
    public void onClose() {
        // Any close without quiet counts as a cancel at the ATM.
        if (atm && !quiet) AtmAnimation.localCancel();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * ATM: no background is drawn, so the world and the ATM stay undimmed.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!atm) super.renderBackground(g, mouseX, mouseY, partialTick); // card: world dims a little
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int w = 220;
        int h = atm ? 62 : 96;
        int x = (width - w) / 2;
        // The ATM panel sits 34 px above the bottom edge; the card panel is centered.
        int y = atm ? height - h - 34 : (height - h) / 2;
        g.fill(x, y, x + w, y + h, PANEL);
        g.renderOutline(x, y, w, h, GOLD);

        int ty = y + 6;
        if (!atm) {
            g.drawCenteredString(font, title, width / 2, ty, GOLD);
            ty += 14;
        }
        g.drawCenteredString(font, prompt(), width / 2, ty, 0xFFFFFFFF);
        ty += 13;
        for (int i = 0; i < 4; i++) { // dot boxes, gold-edged where the cursor is
            // Four 18 px boxes on a 22 px pitch, centered. With width 320 they start at 118, 140,
            // 162 and 184, and the row ends at 202.
            int bx = width / 2 - 44 + i * 22 + 2;
            g.fill(bx, ty, bx + 18, ty + 16, BOX);
            // With all four digits typed, no box gets the gold edge.
            g.renderOutline(bx, ty, 18, 16, i == typed.length() ? GOLD : 0xFF2A62A8);
            if (i < typed.length()) g.drawCenteredString(font, "●", bx + 9, ty + 4, GOLD);
        }
        ty += 20;
        if (!note.getString().isEmpty()) {
            g.drawCenteredString(font, note, width / 2, ty, noteColor);
            ty += 11;
        }
        // The hint is pinned 11 px above the panel's bottom, whatever ty has reached.
        g.drawCenteredString(font, Component.translatable("gui.laptopmod.pin.hint"), width / 2, y + h - 11, 0xFF8E9BB0);
    }
}
