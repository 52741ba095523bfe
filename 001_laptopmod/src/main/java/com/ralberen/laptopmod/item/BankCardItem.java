/*
 * Defines a single-stack card item whose BANK_CARD component is a Holder of owner UUID, name and
 * number. A card without the component is blank until the server sets it. Right-clicking a bound
 * card prints its number, grouped in fours, to chat. Right-clicking a blank card as a server
 * player binds it to the account BankData returns for that player and shows a masked number.
 * heldCard and ownCard find a card the player owns, and grouped and masked format numbers for
 * messages and tooltips.
 */
package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.registry.ModComponents;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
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

/**
 * Bank card bound to a player's account in {@link BankData}: a (UUID, name, number) handle.
 * Right-click shows the card's number; a blank card gets bound to the user's own account.
 */
public class BankCardItem extends Item {

    public BankCardItem(Properties properties) {
        // stacksTo(1) overrides any stack size in the passed properties, so each stack is one card
        // with its own Holder component.
        super(properties.stacksTo(1));
    }

    @Nullable
    public static Holder holder(ItemStack card) {
        // Returns null for a blank card, which is how use and appendHoverText tell blank from
        // bound.
        return card.get(ModComponents.BANK_CARD.get());
    }

    /** The player's own card held in either hand, or empty. */
    public static ItemStack heldCard(Player player) {
        // Checks only the two hands, main hand first; blank cards and cards bound to another
        // player are skipped.
        for (ItemStack s : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (s.getItem() instanceof BankCardItem && holder(s) != null
                    && holder(s).owner().equals(player.getUUID())) return s;
        }
        return ItemStack.EMPTY;
    }

    /** The player's own card anywhere (hands first, then the main inventory), or empty. */
    public static ItemStack ownCard(Player player) {
        for (ItemStack s : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (s.getItem() instanceof BankCardItem && holder(s) != null
                    && holder(s).owner().equals(player.getUUID())) return s;
        }
        // Falls back to the main inventory list only after both hands miss.
        for (ItemStack s : player.getInventory().items) {
            if (s.getItem() instanceof BankCardItem && holder(s) != null
                    && holder(s).owner().equals(player.getUUID())) return s;
        }
        return ItemStack.EMPTY;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Holder h = holder(stack);
        if (h != null) {
            // Only the server sends this message; the false flag puts it in chat rather than the
            // action bar.
            if (!level.isClientSide) player.displayClientMessage(
                    Component.translatable("message.laptopmod.bank_card.number", grouped(h.number())), false);
            // Any bound card succeeds here, including one owned by another player, so whoever
            // holds it can read the number.
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // Blank card: bind it to the user's own account.
        if (player instanceof ServerPlayer sp) {
            String name = sp.getGameProfile().getName();
            // The account comes from BankData, keyed by the player's UUID and profile name, and
            // its number is copied onto the card.
            BankData.Account acct = BankData.get(sp.server).account(sp.getUUID(), name);
            // Setting the component turns the card from blank to bound, so the next use takes the
            // branch above.
            stack.set(ModComponents.BANK_CARD.get(), new Holder(sp.getUUID(), name, acct.number));
            level.playSound(null, player.blockPosition(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
                    SoundSource.PLAYERS, 0.8f, 1.4f);
            sp.displayClientMessage(Component.translatable("message.laptopmod.bank_card.issued",
                    masked(acct.number)), true);
        }
        // On the client a blank card still reports success, though the binding happens only on the
        // server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /** Group a number for display: “5123 4567 8901 2345”. */
    public static String grouped(String number) {
        // Null gives an empty string; otherwise a space goes before every fourth character, e.g.
        // "1234567890" becomes "1234 5678 90".
        if (number == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            if (i > 0 && i % 4 == 0) b.append(' ');
            b.append(number.charAt(i));
        }
        return b.toString();
    }

    /** Masked for display: first 4 and last 4 digits. */
    public static String masked(String number) {
        // Null gives an empty string and anything shorter than 8 characters is returned unchanged;
        // "1234567890123456" gives "1234 •••• •••• 3456", with two masked groups whatever the
        // middle's real length.
        if (number == null || number.length() < 8) return number == null ? "" : number;
        return number.substring(0, 4) + " •••• •••• " + number.substring(number.length() - 4);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Holder h = holder(stack);
        if (h == null) {
            tooltip.add(Component.translatable("tooltip.laptopmod.bank_card.blank").withStyle(ChatFormatting.YELLOW));
        } else {
            tooltip.add(Component.literal(grouped(h.number())).withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("tooltip.laptopmod.bank_card.owner", h.name())
                    .withStyle(ChatFormatting.GRAY));
        }
        // The hint is appended after both branches, so it is always the last line.
        tooltip.add(Component.translatable("tooltip.laptopmod.bank_card.hint").withStyle(ChatFormatting.DARK_GRAY));
    }

    public record Holder(UUID owner, String name, String number) {
        /**
         * Saved form: the three record fields under the keys owner, name and number.
         */
        public static final Codec<Holder> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Holder::owner),
                Codec.STRING.fieldOf("name").forGetter(Holder::name),
                Codec.STRING.fieldOf("number").forGetter(Holder::number)
        ).apply(i, Holder::new));
        /**
         * Network form: the same three fields written in the order owner, name, number and read
         * back into the constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Holder> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Holder::owner,
                ByteBufCodecs.STRING_UTF8, Holder::name,
                ByteBufCodecs.STRING_UTF8, Holder::number,
                Holder::new);
    }
}
