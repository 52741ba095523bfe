/*
 * Stores a server laptop's dimension and position in a data component on a single-item stack.
 * Linking happens in onItemUseFirst, which writes the clicked position. A shift-use in the air
 * deletes the component. runningServer turns the stored position back into a block entity, but
 * only when that level exists, the position is loaded, and the laptop there is a running server.
 * The tooltip and the enchantment glint both show whether a link is stored.
 */
package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.registry.ModComponents;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The Internet Card: linked to one server laptop by right-clicking it.
 * The link only counts while that server is loaded and running;
 * re-linking replaces it, shift-right-click unlinks.
 */
public class InternetCardItem extends Item {

    public InternetCardItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    /** The linked server laptop's position, or null when unlinked. */
    public static @Nullable GlobalPos server(ItemStack card) {
        return card.get(ModComponents.LINKED_SERVER.get());
    }

    /** The linked server's block entity if it is currently running, else null. */
    public static @Nullable LaptopBlockEntity runningServer(
            MinecraftServer server, ItemStack card) {
        GlobalPos link = server(card);
        // A null server, or a card that was never linked, gives no running server instead of
        // failing.
        if (link == null || server == null) return null;
        ServerLevel level = server.getLevel(link.dimension());
        // The loaded check keeps the lookup out of unloaded chunks, which is why a link only
        // counts while its server is loaded.
        if (level == null || !level.isLoaded(link.pos())) return null;
        // The block at the linked spot may have been replaced or turned off since linking; any
        // such case returns null.
        return level.getBlockEntity(link.pos()) instanceof LaptopBlockEntity be
                && be.isServer() && be.isRunning() ? be : null;
    }

    // ---- Linking: right-click a server laptop (before the computer's own use opens it) ----

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Returning PASS for any other block, or for a laptop that is not a server, lets the
        // normal interaction go ahead.
        if (!(level.getBlockEntity(pos) instanceof LaptopBlockEntity be) || !be.isServer()) {
            return InteractionResult.PASS;
        }
        // The client reports success without writing anything; only the server sets the component.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // Any earlier link is overwritten. The dimension is stored with the position so
        // runningServer searches the right level. The position is made immutable so the stored
        // value cannot change later.
        context.getItemInHand().set(ModComponents.LINKED_SERVER.get(),
                GlobalPos.of(level.dimension(), pos.immutable()));
        // A null player means everyone nearby hears the chime, including the player who clicked.
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.BLOCKS, 0.6f, 1.6f);
        if (context.getPlayer() != null) {
            context.getPlayer().displayClientMessage(
                    Component.translatable("message.laptopmod.internet_card.linked",
                            pos.getX(), pos.getY(), pos.getZ()), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /** Shift-right-click in the air removes the link. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Shift-using an unlinked card falls through to pass, so nothing is used up.
        if (player.isShiftKeyDown() && server(stack) != null) {
            if (!level.isClientSide) {
                // Once the component is removed, server() returns null, and the glint and linked
                // tooltip go with it.
                stack.remove(ModComponents.LINKED_SERVER.get());
                player.displayClientMessage(
                        Component.translatable("message.laptopmod.internet_card.unlinked"), true);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }
        return InteractionResultHolder.pass(stack);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return server(stack) != null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.internet_card")
                .withStyle(ChatFormatting.GRAY));
        GlobalPos link = server(stack);
        if (link == null) {
            tooltip.add(Component.translatable("tooltip.laptopmod.internet_card.unlinked")
                    .withStyle(ChatFormatting.RED));
        } else {
            // Only the path of the dimension id is shown, for example "overworld" rather than the
            // full namespaced id.
            BlockPos p = link.pos();
            tooltip.add(Component.translatable("tooltip.laptopmod.internet_card.linked",
                            p.getX(), p.getY(), p.getZ(),
                            link.dimension().location().getPath())
                    .withStyle(ChatFormatting.GREEN));
        }
    }
}
