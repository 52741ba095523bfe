package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.bank.Pins;
import com.ralberen.laptopmod.net.AtmPinPayload;
import com.ralberen.laptopmod.registry.ModComponents;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A player's personal bank card.
 *
 * <p>Right-clicking a <i>blank</i> card (in either hand) opens the client PIN screen to <b>set a PIN</b>
 * (first use) or enter the existing PIN. Once the PIN is accepted the card becomes personal
 * ({@code BANK_CARD} component: owner + name + account number).
 *
 * <p>Right-clicking an issued card shows its grouped number in chat; the tooltip shows it too.
 */
public class BankCardItem extends Item {

    /** Card identity data — the owner, their name, and their card number. */
    public record Holder(UUID owner, String name, String number) {

        /**
         * All three fields are required, so saved card data missing any of them fails to decode.
         */
        public static final Codec<Holder> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Holder::owner),
                Codec.STRING.fieldOf("name").forGetter(Holder::name),
                Codec.STRING.fieldOf("number").forGetter(Holder::number))
                .apply(inst, Holder::new));

        /**
         * Field order (owner, name, number) must match on both ends of the connection.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Holder> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Holder::owner,
                ByteBufCodecs.STRING_UTF8, Holder::name,
                ByteBufCodecs.STRING_UTF8, Holder::number,
                Holder::new);
    }

    public BankCardItem(Item.Properties properties) {
        // Forced to one per stack because each card carries its own identity component.
        super(properties.stacksTo(1));
    }

    /** The card's identity, or {@code null} for a blank (not-yet-issued) card. */
    @Nullable
    public static Holder holder(ItemStack stack) {
        // An absent component means a blank card, and callers test for null to tell the two apart.
        return stack.get(ModComponents.BANK_CARD.get());
    }

    /**
     * The player's own issued card held in either hand (main hand first), else {@link ItemStack#EMPTY}.
     * Blank cards and cards owned by someone else are skipped.
     */
    public static ItemStack heldCard(Player player) {
        // Main hand is checked before off hand, so the main-hand card wins when both qualify.
        for (ItemStack hand : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (hand.getItem() instanceof BankCardItem && holder(hand) != null
                    && holder(hand).owner().equals(player.getUUID())) return hand;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Like {@link #heldCard}, but falls back to the player's first own card anywhere in the inventory.
     * Empty otherwise.
     */
    public static ItemStack ownCard(Player player) {
        for (ItemStack hand : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (hand.getItem() instanceof BankCardItem && holder(hand) != null
                    && holder(hand).owner().equals(player.getUUID())) return hand;
        }
        // Hands were checked first, so a held card is preferred over one sitting elsewhere in the
        // inventory.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() instanceof BankCardItem && holder(stack) != null
                    && holder(stack).owner().equals(player.getUUID())) return stack;
        }
        return ItemStack.EMPTY;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Any issued card shows its number, including one owned by another player.
        if (holder(stack) != null) {
            // Issued card: no screen — just show the grouped number.
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable(
                        "message.laptopmod.bank_card.number", grouped(holder(stack).number())), false);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // Blank card: open the client GUI to set (first time) a PIN or enter the existing one. The
        // held hand is carried through so the server can write this same stack.
        if (player instanceof ServerPlayer sp) {
            // Picks "set" mode when the player's account has no PIN yet, otherwise "check".
            boolean first = !Pins.has(BankData.get(sp.server).existing(sp.getUUID()));
            // Hand is sent as 1 for off hand and 0 for main hand. issue() decodes the same mapping
            // so the server writes the stack the player clicked with.
            PacketDistributor.sendToPlayer(sp, new AtmPinPayload("issue_open", BlockPos.ZERO,
                    first ? "set" : "check",
                    hand == InteractionHand.OFF_HAND ? 1 : 0));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * Finishes issuing from the client PIN screen: sets the PIN on first use (or checks the entered PIN
     * against the existing one) and writes {@link ModComponents#BANK_CARD} with the account number on the
     * held card. Wrong entries go through the shared {@link Pins} lockout.
     */
    public static void issue(ServerPlayer sp, int handIndex, String pin) {
        // Any value other than 1 falls back to the main hand.
        InteractionHand hand = handIndex == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack stack = sp.getItemInHand(hand);
        // Rechecked on the server because the hand may have changed since the screen opened. If
        // the stack is no longer a blank card, or the PIN fails Pins.valid, the call is silently
        // ignored.
        if (!(stack.getItem() instanceof BankCardItem) || holder(stack) != null || !Pins.valid(pin)) return;

        // Game time is the clock the lockout is measured against.
        long now = sp.serverLevel().getGameTime();
        // While locked, the entry is refused before the PIN is compared, so even a correct PIN
        // waits.
        if (Pins.locked(sp.getUUID(), now)) {
            sp.displayClientMessage(Component.translatable("message.laptopmod.bank_card.pin_wait"), true);
            return;
        }
        String name = sp.getGameProfile().getName();
        BankData data = BankData.get(sp.server);
        BankData.Account acct = data.account(sp.getUUID(), name);
        if (!Pins.has(acct)) {
            // Only the hash, salted with the player's UUID, is stored on the account.
            acct.pin = Pins.hash(sp.getUUID(), pin);          // first use — this becomes the player's PIN
            // Marks the saved data dirty so the new PIN is written out.
            data.setDirty();
        } else if (!Pins.matches(acct, sp.getUUID(), pin)) {
            // The result decides whether the message is "wait" (already locked) or "wrong".
            boolean wasLocked = Pins.wrong(sp.getUUID(), now);
            sp.displayClientMessage(Component.translatable(wasLocked
                    ? "message.laptopmod.bank_card.pin_wait" : "message.laptopmod.bank_card.pin_wrong"), true);
            return;
        }
        // Reached both after setting a first PIN and after a correct match.
        Pins.right(sp.getUUID());
        // The name is copied at issue time, so a later name change does not update existing cards.
        stack.set(ModComponents.BANK_CARD.get(), new Holder(sp.getUUID(), name, acct.number));
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
                SoundSource.PLAYERS, 0.8F, 1.4F);
        // The action-bar message shows only the masked number, while chat and the tooltip show it
        // in full.
        sp.displayClientMessage(Component.translatable("message.laptopmod.bank_card.issued", masked(acct.number)), true);
    }

    /** Inserts a space every four digits — the standard card-number grouping. */
    public static String grouped(String number) {
        // Null yields an empty string rather than throwing.
        if (number == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            // For example, "1234567890123456" becomes "1234 5678 9012 3456", and a short tail
            // stays as its own group: "123456" becomes "1234 56".
            if (i > 0 && i % 4 == 0) sb.append(' ');
            sb.append(number.charAt(i));
        }
        return sb.toString();
    }

    /**
     * The card number with the middle digits hidden, first and last four shown (e.g. "1234 •••• ••••
     * 5678"); shorter numbers are returned unchanged.
     */
    public static String masked(String number) {
        // Null becomes "", and numbers under 8 characters are returned as they are.
        if (number == null || number.length() < 8) return number == null ? "" : number;
        // There are always two masked groups whatever the length, so "1234567890" becomes "1234
        // •••• •••• 7890".
        return number.substring(0, 4) + " •••• •••• " + number.substring(number.length() - 4);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        Holder holder = holder(stack);
        if (holder == null) {
            tip.add(Component.translatable("tooltip.laptopmod.bank_card.blank").withStyle(ChatFormatting.YELLOW));
        } else {
            tip.add(Component.literal(grouped(holder.number())).withStyle(ChatFormatting.GRAY));
            tip.add(Component.translatable("tooltip.laptopmod.bank_card.owner", holder.name()).withStyle(ChatFormatting.GRAY));
        }
        tip.add(Component.translatable("tooltip.laptopmod.bank_card.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
