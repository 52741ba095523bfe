package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.block.CableBlock;
import com.ralberen.laptopmod.block.CableBlockEntity;
import com.ralberen.laptopmod.registry.ModComponents;
import com.ralberen.laptopmod.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A cover placed on a face of a cable block. The item carries the block look the
 * cover shows; unset means smooth stone. Crouch-using copies a look from an
 * existing cover or any block that can be shown.
 */
public class CableCoverItem extends Item {
    /** What a cover without a stored look shows. */
    public static final BlockState DEFAULT_LOOK = Blocks.SMOOTH_STONE.defaultBlockState();

    public CableCoverItem(Properties properties) {
        super(properties);
    }

    /** The look stored on this stack, or {@link #DEFAULT_LOOK}. */
    public static BlockState look(ItemStack stack) {
        BlockState look = stack.get(ModComponents.COVER_LOOK.get());
        // A stored look that can no longer be shown falls back to DEFAULT_LOOK.
        return look != null && CableBlockEntity.canShow(look) ? look : DEFAULT_LOOK;
    }

    /** A cover wearing {@code look}; the default look stores nothing. */
    public static ItemStack withLook(BlockState look) {
        var stack = new ItemStack(ModItems.CABLE_COVER.get());
        // The default look is stored as no component, so these stacks stay identical to plain
        // covers and stack with them.
        if (!look.equals(DEFAULT_LOOK)) stack.set(ModComponents.COVER_LOOK.get(), look);
        return stack;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockState state = level.getBlockState(pos);
        // A null player never counts as crouching, so it always places.
        boolean crouching = player != null && player.isSecondaryUseActive();

        if (state.getBlock() instanceof CableBlock && level.getBlockEntity(pos) instanceof CableBlockEntity be) {
            // The cover under the cursor, if any.
            Direction onCover = CableBlock.coverAt(level, pos, context.getClickLocation(), context.getClickedFace());
            // Crouching on an existing cover copies its look instead of placing a new one.
            if (crouching && onCover != null) {
                // Copy the look of the clicked cover.
                return copyLook(level, player, stack, be.cover(onCover));
            }

            // Place a cover on the clicked face if it has none yet.
            Direction face = context.getClickedFace();
            // Returns FAIL on both sides when the face is already covered; nothing is consumed.
            if (be.hasCover(face)) return InteractionResult.FAIL;
            if (!level.isClientSide) {
                BlockState look = look(stack);
                be.setCover(face, look);
                // Creative players keep the item; with no player, one is always consumed.
                if (player == null || !player.getAbilities().instabuild) stack.shrink(1);

                // Played with the look's own place sound, like an ordinary block.
                var sound = look.getSoundType(level, pos, player);
                // For example, a sound with volume 1.0 and pitch 1.0 plays at volume 1.0 and pitch
                // 0.8.
                level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                    (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Anywhere else, crouching copies the clicked block's look.
        if (crouching) return copyLook(level, player, stack, state);
        return InteractionResult.PASS;
    }

    /**
     * Adopt {@code look} as this cover's look, or refuse if it cannot be shown.
     */
    private static InteractionResult copyLook(Level level, Player player, ItemStack stack, BlockState look) {
        // Both sides return FAIL, but the message is sent only from the server so it shows once.
        if (look == null || !CableBlockEntity.canShow(look)) {
            if (player != null && !level.isClientSide) player.displayClientMessage(
                Component.translatable("message.laptopmod.cable_cover.cannot_copy"), true);
            return InteractionResult.FAIL;
        }
        if (!level.isClientSide) {
            // Copying the default look clears the component, which keeps the same rule withLook
            // follows.
            if (look.equals(DEFAULT_LOOK)) stack.remove(ModComponents.COVER_LOOK.get());
            else stack.set(ModComponents.COVER_LOOK.get(), look);
            if (player != null) player.displayClientMessage(
                Component.translatable("message.laptopmod.cable_cover.copied", look.getBlock().getName()), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public Component getName(ItemStack stack) {
        BlockState look = stack.get(ModComponents.COVER_LOOK.get());
        if (look == null) return super.getName(stack);
        return Component.translatable("item.laptopmod.cable_cover.with_look", super.getName(stack), look.getBlock().getName());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.cable_cover.look", look(stack).getBlock().getName())
            .withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("tooltip.laptopmod.cable_cover").withStyle(ChatFormatting.GRAY));
    }
}
