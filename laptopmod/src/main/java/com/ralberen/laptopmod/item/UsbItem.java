/*
 * Turns a stick into a portable store of up to CAPACITY items, held as a list of StoredStack in
 * the STACKS data component. Right-clicking a running computer block that nobody is using moves
 * items in one direction, chosen by the stick's contents: an empty stick fills up from the
 * computer's files, and a stick holding anything unloads into them. The tooltip shows the stored
 * total and the first few entries.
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

public class UsbItem extends Item {
    public UsbItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    /** Full capacity: 256 individual items. */
    public static final int CAPACITY = 256;

    /**
     * With no component this gives an empty, unmodifiable list, which is why onItemUseFirst copies it
     * before editing.
     */
    public static List<StoredStack> contents(ItemStack usb) {
        return usb.getOrDefault(ModComponents.STACKS.get(), List.of());
    }

    /**
     * Sums the entry counts, so one entry of 150 and one of 40 give 190; a stick without the
     * component gives 0.
     */
    public static int count(ItemStack usb) {
        int n = 0;
        for (StoredStack s : contents(usb)) n += s.count();
        return n;
    }

    /** Runs before the computer's own use, so a click moves files instead of opening it. */
    @Override
    public InteractionResult onItemUseFirst(ItemStack held, UseOnContext context) {
        Level level = context.getLevel();
        if (!(level.getBlockEntity(context.getClickedPos()) instanceof LaptopBlockEntity be)) return InteractionResult.PASS;
        if (level.isClientSide) return InteractionResult.SUCCESS;

        Player player = context.getPlayer();
        ItemStack usb = context.getItemInHand();
        // Returning CONSUME rather than PASS here ends the click, so a busy or stopped computer
        // does not go on to open.
        if (be.inUse() || !be.isRunning()) {
            if (player != null) player.displayClientMessage(Component.translatable("message.laptopmod.usb_busy"), true);
            return InteractionResult.CONSUME;
        }
        ComputerItemHandler files = new ComputerItemHandler(be);

        List<StoredStack> stored = new java.util.ArrayList<>(contents(usb));
        int moved = 0;
        if (stored.isEmpty()) {
            // Empty USB: load up from the computer's files.
            int room = CAPACITY;
            int slot = 0;
            // A slot is drained until empty before moving to the next one.
            while (slot < files.getSlots() && room > 0) {
                // Asks for at most the remaining room, so the total taken never passes CAPACITY: a
                // slot of 64 with room 256 gives 64 and leaves room 192.
                ItemStack out = files.extractItem(slot, room, false);
                // An empty result means this slot has nothing more to give, so the loop moves on;
                // it stops when the slots run out or room reaches zero.
                if (out.isEmpty()) { slot++; continue; }
                stored.add(StoredStack.of(out));
                room -= out.getCount();
                moved += out.getCount();
            }
        } else {
            // Dump to the computer's files; anything that doesn't fit stays on the USB.
            List<StoredStack> left = new java.util.ArrayList<>();
            for (StoredStack s : stored) {
                ItemStack rest = ItemStack.EMPTY;
                ItemStack stack = s.toStack();
                // Insert in stack-size chunks so items the files can't take stay here.
                while (!stack.isEmpty()) {
                    // Feeds the entry in pieces no larger than one stack, so 150 stone goes in as
                    // 64, 64 and 22.
                    ItemStack part = stack.split(Math.min(stack.getCount(), stack.getMaxStackSize()));
                    ItemStack back = files.insertItem(0, part, false);
                    moved += part.getCount() - back.getCount();
                    // A partly refused piece ends this entry, and the refused part is joined with
                    // what was never sent: 30 refused from the second 64 plus the unsent 22 leaves
                    // 52 on the stick.
                    if (!back.isEmpty()) { rest = back.copyWithCount(back.getCount() + stack.getCount()); stack = ItemStack.EMPTY; }
                }
                if (!rest.isEmpty()) left.add(StoredStack.of(rest));
            }
            stored = left;
        }
        // Dropping the component once empty makes contents return the empty default, so the next
        // click loads from the computer again.
        if (stored.isEmpty()) usb.remove(ModComponents.STACKS.get());
        else usb.set(ModComponents.STACKS.get(), stored);

        level.playSound(null, context.getClickedPos(), SoundEvents.UI_BUTTON_CLICK.value(),
                SoundSource.BLOCKS, 0.6F, 1.6F);
        if (player != null)
            player.displayClientMessage(Component.translatable(
                    moved > 0 ? "message.laptopmod.usb_moved" : "message.laptopmod.usb_nothing", moved), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.usb.capacity", count(stack), CAPACITY)
                .withStyle(ChatFormatting.GRAY));
        // Only the first five entries are listed, while the capacity line above counts them all.
        for (StoredStack s : contents(stack).stream().limit(5).toList())
            tooltip.add(Component.literal(" " + s.count() + "x ").append(s.item().getHoverName())
                    .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("tooltip.laptopmod.usb.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
