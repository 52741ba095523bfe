package com.ralberen.laptopmod.security;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

/**
 * A master key bound by data: {@link #bind} stamps a key id onto the stack's custom data
 * along with the name of the computer it was made for. Checks compare that id, not the
 * item, so each key matches only the computer holding the same id ({@code sec.keyId}).
 *
 * Bound keys glint like enchanted ones.
 */
public class EncryptionKeyItem extends Item {
    public EncryptionKeyItem(Properties p) {
        // Stack size is forced to 1 whatever properties the caller passes.
        super(p.stacksTo(1));
    }

    /** The id stamped on this key, or 0 if it is unbound or not a key at all. */
    public static long keyId(ItemStack stack) {
        if (!(stack.getItem() instanceof EncryptionKeyItem)) {
            return 0L;
        }
        CustomData d = stack.get(DataComponents.CUSTOM_DATA);
        // A missing fscKey reads as 0, which is why 0 means unbound.
        return d == null ? 0L : d.copyTag().getLong("fscKey");
    }

    /** Stamps the id and the computer's name (cut to 40 chars) onto the stack's custom data. */
    public static void bind(ItemStack stack, long id, String computer) {
        // Starts from a copy of the existing custom data so other entries survive, then sets a new
        // component back on the stack.
        CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        t.putLong("fscKey", id);
        t.putString("fscKeyFor", computer.length() > 40 ? computer.substring(0, 40) : computer);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
    }

    /** Does this player carry a key with the given id in the main inventory or offhand? */
    public static boolean carries(Player player, long id) {
        // Id 0 is the unbound value. Without this check, an unbound key would match a computer
        // that has no key set.
        if (id == 0) {
            return false;
        }
        // Only the main inventory and offhand are searched; armor slots are skipped.
        for (ItemStack s : player.getInventory().items) {
            if (keyId(s) == id) return true;
        }
        for (ItemStack s : player.getInventory().offhand) {
            if (keyId(s) == id) return true;
        }
        return false;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return keyId(stack) != 0;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        long id = keyId(stack);
        if (id == 0) {
            tooltip.add(Component.translatable("tooltip.laptopmod.encryption_key").withStyle(ChatFormatting.GRAY));
            return;
        }
        CustomData d = stack.get(DataComponents.CUSTOM_DATA);
        String forName = d == null ? "" : d.copyTag().getString("fscKeyFor");
        tooltip.add(Component.translatable("tooltip.laptopmod.encryption_key.bound", forName,
                String.format("%04X", (int) (id & 0xFFFF))).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.laptopmod.encryption_key.use").withStyle(ChatFormatting.DARK_GRAY));
    }
}
