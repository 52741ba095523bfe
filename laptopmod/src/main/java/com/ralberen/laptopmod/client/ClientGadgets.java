package com.ralberen.laptopmod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

/** Client half of the gadget screens: opens what the server asked for. */
public final class ClientGadgets {

    /** Opens the screen named by the action. */
    public static void receive(String kind, CompoundTag data) {
        Minecraft mc = Minecraft.getInstance();
        // Every known kind replaces the current screen. Unknown kinds are ignored.
        switch (kind) {
            case "tablet_list" -> mc.setScreen(new TabletScreen(data));
            case "display_edit" -> mc.setScreen(new DisplayEditScreen(data));
            default -> {
            }
        }
    }

    private ClientGadgets() {
    }
}
