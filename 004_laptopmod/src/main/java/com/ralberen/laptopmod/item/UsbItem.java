/*
 * Implements a storage stick that moves items between itself and a running laptop block entity
 * through a ComputerItemHandler. The stick's contents live in the STACKS data component as a list
 * of StoredStack. An empty stick pulls the computer's storage in, and a filled stick pushes its
 * contents back. Whatever fails to fit stays on the stick. The tooltip reads the same component to
 * show the fill level and the first entries.
 */
package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.block.ComputerItemHandler;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.registry.ModComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** USB Stick: stores items across computers.
 *  Right-click a running computer with an empty stick to pull its storage into the stick,
 *  right-click with a filled stick to push the contents back. */
public class UsbItem extends Item {

    /**
     * Limits the total item count summed over all stored entries, not the number of entries.
     */
    public static final int CAPACITY = 256;

    public UsbItem(Properties properties) {
        // A stack size of one keeps each stick's component tied to a single item.
        super(properties.stacksTo(1));
    }

    /** The data view of a USB stick's contents. */
    public static List<StoredStack> contents(ItemStack usb) {
        // An absent component yields an empty list, which useOn treats as an empty stick to fill.
        return usb.getOrDefault(ModComponents.STACKS.get(), List.of());
    }

    public static int count(ItemStack usb) {
        return contents(usb).stream().mapToInt(StoredStack::count).sum();
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        if (!(level.getBlockEntity(ctx.getClickedPos()) instanceof LaptopBlockEntity be)) return InteractionResult.PASS;
        // Only the server moves items. The client just reports success so the use animation plays.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        Player player = ctx.getPlayer();
        ItemStack usb = ctx.getItemInHand();
        if (be.inUse() || !be.isRunning()) {
            if (player != null) player.displayClientMessage(Component.translatable("message.laptopmod.usb_busy"), true);
            return InteractionResult.CONSUME;
        }

        ComputerItemHandler files = new ComputerItemHandler(be);
        // Copied into an ArrayList because the component value or List.of() default may not accept
        // add.
        List<StoredStack> stored = new ArrayList<>(contents(usb));
        int moved = 0;
        if (stored.isEmpty()) {
            // Pull the computer's storage into the stick, up to capacity.
            // A slot is only left once it yields nothing more.
            int space = CAPACITY;
            int slot = 0;
            while (slot < files.getSlots() && space > 0) {
                // Asks for at most the remaining space, so the total never exceeds CAPACITY.
                ItemStack ex = files.extractItem(slot, space, false);
                // The loop stays on the same slot until it returns nothing. This drains a slot
                // that one extract call does not empty.
                if (ex.isEmpty()) {
                    slot++;
                    continue;
                }
                stored.add(StoredStack.of(ex));
                space -= ex.getCount();
                moved += ex.getCount();
            }
        } else {
            // Push the stick's contents into the computer; keep what doesn't fit.
            List<StoredStack> leftover = new ArrayList<>();
            for (StoredStack s : stored) {
                ItemStack rem = ItemStack.EMPTY;
                ItemStack stack = s.toStack();
                while (!stack.isEmpty()) {
                    // Splits off at most one max-size stack per insert. For example, 100 stone
                    // becomes a part of 64, then a part of 36.
                    ItemStack part = stack.split(Math.min(stack.getCount(), stack.getMaxStackSize()));
                    ItemStack back = files.insertItem(0, part, false);
                    moved += part.getCount() - back.getCount();
                    if (!back.isEmpty()) {
                        // The refused part plus the unsplit rest is kept. If 20 of the first 64
                        // come back, 20 + 36 = 56 stay on the stick.
                        rem = back.copyWithCount(back.getCount() + stack.getCount());
                        stack = ItemStack.EMPTY;
                    }
                }
                if (!rem.isEmpty()) leftover.add(StoredStack.of(rem));
            }
            stored = leftover;
        }
        // Removing the component when nothing is left makes the next use pull instead of push.
        if (stored.isEmpty()) usb.remove(ModComponents.STACKS.get());
        else usb.set(ModComponents.STACKS.get(), stored);

        level.playSound(null, ctx.getClickedPos(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.6f, 1.6f);
        if (player != null) player.displayClientMessage(Component.translatable(
                moved > 0 ? "message.laptopmod.usb_moved" : "message.laptopmod.usb_nothing", moved), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.usb.capacity", count(stack), CAPACITY)
                .withStyle(ChatFormatting.GRAY));
        // Lists at most five entries, while the capacity line still counts every entry.
        for (StoredStack s : contents(stack).stream().limit(5).toList()) {
            tooltip.add(Component.literal(" " + s.count() + "x ").append(s.item().getHoverName())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.translatable("tooltip.laptopmod.usb.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
