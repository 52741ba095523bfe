package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.client.GuideScreen;
import com.ralberen.laptopmod.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The guide book: using it opens the {@link GuideScreen} on the client, at the chapter and page
 * last read. The server has nothing to do, but hand a player the book on their first join
 * (the giveGuideBook setting).
 */
@EventBusSubscriber(modid = "laptopmod")
public class GuideBookItem extends Item {
    public GuideBookItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // GuideScreen is client code, reached only on the client side of the use.
        if (level.isClientSide) GuideScreen.open();
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    /** The first join brings the book; the mark is kept with what the player keeps through death. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        CompoundTag kept = player.getPersistentData().getCompound(Player.PERSISTED_NBT_TAG);
        if (!Config.GIVE_GUIDE_BOOK.get() || kept.getBoolean("laptopmod.guide_given")) return;
        kept.putBoolean("laptopmod.guide_given", true);
        player.getPersistentData().put(Player.PERSISTED_NBT_TAG, kept);
        player.getInventory().add(new ItemStack(ModItems.GUIDE_BOOK.get()));
    }
}
