/*
 * Defines a single-stack card that stores a dimension-and-position link to a laptop block whose
 * block entity reports itself as a server. Using the card on such a block writes the LINKED_SERVER
 * component. Sneak-using it removes the link, and a linked card renders with a glint.
 * runningServer resolves the stored link back to a loaded, running server block entity, so callers
 * can treat null as "no usable server".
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
 * Internet card — right-click a server laptop to link the card to it; sneak-use to unlink.
 */
public class InternetCardItem extends Item {

    public InternetCardItem(Properties properties) {
        // Forcing stack size 1 keeps each link on its own item.
        super(properties.stacksTo(1));
    }

    /** The server laptop this card is linked to, or null. */
    @Nullable
    public static GlobalPos server(ItemStack card) {
        // Null means the card is unlinked.
        return card.get(ModComponents.LINKED_SERVER.get());
    }

    /** The linked server's block entity if it is loaded and running as a server, else null. */
    @Nullable
    public static LaptopBlockEntity runningServer(MinecraftServer server, ItemStack card) {
        GlobalPos link = server(card);
        // A missing link or a null server instance both give null.
        if (link == null || server == null) return null;
        ServerLevel level = server.getLevel(link.dimension());
        // An unknown dimension or an unloaded position gives null; isLoaded is checked before the
        // block entity lookup.
        if (level == null || !level.isLoaded(link.pos())) return null;
        // The block at the link may have changed since linking, so the type, server role and
        // running state are checked again on every call.
        if (level.getBlockEntity(link.pos()) instanceof LaptopBlockEntity be && be.isServer() && be.isRunning()) {
            return be;
        }
        return null;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Returning PASS leaves the click to other handling when the block is not a server laptop.
        if (!(level.getBlockEntity(pos) instanceof LaptopBlockEntity be) || !be.isServer()) {
            // Not a server laptop — pass through, don't swallow the click.
            return InteractionResult.PASS;
        }
        // Linking doesn't need the server to be running; runningServer checks that on use.
        if (!level.isClientSide) {
            // Any existing link is overwritten; immutable() stores a fixed copy so a reused
            // mutable position object cannot change the saved link.
            context.getItemInHand().set(ModComponents.LINKED_SERVER.get(),
                    GlobalPos.of(level.dimension(), pos.immutable()));
            level.playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.6f, 1.6f);
            // The context's player can be null, in which case only the sound plays.
            if (context.getPlayer() != null) {
                context.getPlayer().displayClientMessage(Component.translatable(
                        "message.laptopmod.internet_card.linked", pos.getX(), pos.getY(), pos.getZ()), true);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Unlinking needs both sneaking and an existing link; any other use passes, so nothing is
        // consumed.
        if (player.isShiftKeyDown() && server(stack) != null) {
            if (!level.isClientSide) {
                stack.remove(ModComponents.LINKED_SERVER.get());
                player.displayClientMessage(Component.translatable("message.laptopmod.internet_card.unlinked"), true);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        return InteractionResultHolder.pass(stack);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint follows the link component alone, not whether the server is running.
        return server(stack) != null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.internet_card").withStyle(ChatFormatting.GRAY));
        GlobalPos link = server(stack);
        if (link == null) {
            tooltip.add(Component.translatable("tooltip.laptopmod.internet_card.unlinked").withStyle(ChatFormatting.RED));
        } else {
            BlockPos p = link.pos();
            // Only the dimension's path is shown, without its namespace.
            tooltip.add(Component.translatable("tooltip.laptopmod.internet_card.linked",
                    p.getX(), p.getY(), p.getZ(), link.dimension().location().getPath()).withStyle(ChatFormatting.GREEN));
        }
    }
}
