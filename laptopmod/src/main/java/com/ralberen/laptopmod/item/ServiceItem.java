package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.block.LaptopBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** ─── service media ──────────────────────────────────────────────────────────
 *  Three consumables that look after worn parts ([PartHealth]): thermal paste
 *  for CPUs, a duster for coolers and a repair kit for the most worn part.
 *  Use one on a computer block to service its installed parts, or right-click
 *  with the part held in the other hand. */
public class ServiceItem extends Item {
    public enum Kind { PASTE, DUSTER, REPAIR }
    public final Kind kind;

    public ServiceItem(Properties properties, Kind kind) {
        // Duster is a reusable tool with durability; repair kits stack to 16.
        super(kind == Kind.DUSTER ? properties.durability(64)
                : kind == Kind.PASTE ? properties
                        : properties.stacksTo(16));
        this.kind = kind;
    }

    /**
     * Which stacks need this service: CPU parts with paste below the full 1000, coolers with any
     * dust, and parts that wear with wear above zero. apply() uses this test for paste and duster
     * only, while use() uses it for all three kinds.
     */
    private java.util.function.Predicate<ItemStack> wants() {
        return switch (kind) {
            case PASTE -> s -> s.getItem() instanceof PartItem p
                    && p.type == PartType.CPU
                    && PartHealth.paste(s) < 1000;
            case DUSTER -> s -> s.getItem() instanceof CoolerItem
                    && PartHealth.dust(s) > 0;
            case REPAIR -> s -> PartHealth.wears(s) && PartHealth.wear(s) > 0;
        };
    }

    /** Apply this service to one stack -> the treated stack. */
    private net.minecraft.world.item.ItemStack treat(
            net.minecraft.world.item.ItemStack s) {
        // Paste is refilled to the same 1000 that wants() checks against, and dust is cleared to
        // zero. Repair takes 6000 off the wear, so wear 8000 becomes 2000, while wear 4000 hands
        // -2000 to withWear.
        return switch (kind) {
            case PASTE -> PartHealth.withPaste(s, 1000);
            case DUSTER -> PartHealth.withDust(s, 0);
            case REPAIR -> PartHealth.withWear(s,
                    PartHealth.wear(s) - 6000);
        };
    }

    /** Run this service over a computer's parts and return the new list, or
     *  null when no part needed it. */
    public List<ItemStack> apply(List<ItemStack> parts) {
        // Works on a copy, so the caller's list is left as it was when null comes back.
        List<ItemStack> out = new ArrayList<>(parts);
        var wants = wants();
        boolean done = false;
        if (kind == Kind.REPAIR) {
            // Repair only treats the single most worn part.
            int i = PartHealth.mostWorn(out);
            // mostWorn gives a negative index when no part is worn, and the repair then counts as
            // not done.
            if (i >= 0) {
                out.set(i, treat(out.get(i)));
                done = true;
            }
        } else {
            for (int i = 0; i < out.size(); i++) {
                if (wants.test(out.get(i))) {
                    out.set(i, treat(out.get(i)));
                    done = true;
                }
            }
        }
        // Returning null instead of an unchanged list lets callers skip writing back and keep the
        // item unspent.
        return done ? out : null;
    }

    /** Plays the sound and spends one use: a point of durability for the
     *  duster, one item otherwise (nothing in creative). */
    private void used(Player player, ItemStack tool,
            InteractionHand hand, Level level) {
        // A null player sends the sound to everyone nearby, the user included.
        level.playSound(null, player.blockPosition(),
                kind == Kind.DUSTER ? SoundEvents.FIRE_EXTINGUISH
                        : SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS,
                0.6F, kind == Kind.DUSTER ? 1.8F : 1.2F);
        // Creative players keep both the item and its durability.
        if (player.getAbilities().instabuild) return;
        if (kind == Kind.DUSTER) {
            // Naming the slot lets a broken duster empty the hand it was used from.
            tool.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        } else tool.shrink(1);
    }

    /**
     * ROOT keeps the lang keys the same whatever the default locale is.
     */
    private String key() { return kind.name().toLowerCase(java.util.Locale.ROOT); }

    @Override
    public net.minecraft.world.InteractionResult onItemUseFirst(ItemStack stack,
            net.minecraft.world.item.context.UseOnContext ctx) {
        var level = ctx.getLevel();
        // With no player there is no one to message or charge, so the click is left to other
        // handlers.
        if (!(level.getBlockEntity(ctx.getClickedPos()) instanceof LaptopBlockEntity be)
                || ctx.getPlayer() == null) return net.minecraft.world.InteractionResult.PASS;
        // The client only reports success. Every change happens on the server.
        if (level.isClientSide) return net.minecraft.world.InteractionResult.SUCCESS;
        Player player = ctx.getPlayer();
        if (be.inUse()) {
            // Parts can't be serviced while the computer is in use.
            player.displayClientMessage(Component.translatable(
                    "message.laptopmod.service.in_use"), true);
            return net.minecraft.world.InteractionResult.FAIL;
        }
        // Parts are written back and the block marked changed only after apply() found work to do.
        // The item is spent last, so a refused service costs nothing.
        List<ItemStack> next = apply(LaptopStorage.readParts(be.getComputer()));
        if (next == null) {
            player.displayClientMessage(Component.translatable(
                    "message.laptopmod.service.nothing." + key()), true);
            return net.minecraft.world.InteractionResult.FAIL;
        }
        LaptopStorage.writeParts(be.getComputer(), next);
        be.markComputerChanged();
        player.displayClientMessage(Component.translatable(
                "message.laptopmod.service.done." + key(),
                be.getComputer().getHoverName()), true);
        used(player, stack, ctx.getHand(), level);
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    /**
     * Right-click with the part in the other hand. Here repair treats that held part whenever it
     * has any wear, not the most worn part of a machine.
     */
    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> use(
            Level level, Player player, InteractionHand hand) {
        ItemStack tool = player.getItemInHand(hand);
        InteractionHand other = hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack part = player.getItemInHand(other);
        if (!wants().test(part)) {
            // The other hand holds nothing this service applies to.
            return net.minecraft.world.InteractionResultHolder.pass(tool);
        }
        if (level.isClientSide) {
            return net.minecraft.world.InteractionResultHolder.success(tool);
        }
        player.setItemInHand(other, treat(part));
        // part still refers to the untreated stack, and only its name is used here.
        player.displayClientMessage(Component.translatable(
                "message.laptopmod.service.done." + key(), part.getHoverName()), true);
        used(player, tool, hand, level);
        return net.minecraft.world.InteractionResultHolder.consume(tool);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.service." + key())
                .withStyle(ChatFormatting.GRAY));
    }
}
