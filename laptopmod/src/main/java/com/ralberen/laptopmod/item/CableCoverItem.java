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
 * A looks-only snap-on panel for cable faces (see {@link CableBlockEntity}).
 *
 * <ul>
 *   <li>Right-click a cable's free face → that face gets a cover with this item's look (no effect on function).</li>
 *   <li>Sneak + click an existing cover panel → copy that panel's look onto this stack.</li>
 *   <li>Sneak + click any other block → copy that block's look onto this stack, if it can be shown.</li>
 * </ul>
 *
 * <p>The copied blockstate rides the stack's {@link com.ralberen.laptopmod.registry.ModComponents#COVER_LOOK}
 * component; the default look is stored as no component at all.
 */
public class CableCoverItem extends Item {

    /** The look a bare cover item has (no copied data). */
    public static final BlockState DEFAULT_LOOK = Blocks.SMOOTH_STONE.defaultBlockState();

    public CableCoverItem(Item.Properties props) {
        super(props);
    }

    /** The look the cover applies, from its data component (or the default). */
    public static BlockState look(ItemStack stack) {
        BlockState stored = stack.get(ModComponents.COVER_LOOK.get());
        // The stored state is rechecked on every read, so one that CableBlockEntity.canShow
        // rejects falls back to the default look.
        return (stored == null || !CableBlockEntity.canShow(stored)) ? DEFAULT_LOOK : stored;
    }

    /** A cover whose look is {@code state}. */
    public static ItemStack withLook(BlockState state) {
        ItemStack stack = new ItemStack(ModItems.CABLE_COVER.get());
        // The default look is left unstored so this stack has the same components as a bare cover
        // and stacks with it.
        if (!state.equals(DEFAULT_LOOK)) stack.set(ModComponents.COVER_LOOK.get(), state);
        return stack;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        Player player = ctx.getPlayer();
        ItemStack stack = ctx.getItemInHand();
        BlockState clickedState = level.getBlockState(pos);
        boolean sneaking = player != null && player.isSecondaryUseActive();

        // Both the block and its block entity must be cable types before cover logic runs.
        if (clickedState.getBlock() instanceof CableBlock
                && level.getBlockEntity(pos) instanceof CableBlockEntity be) {
            Direction coverFace = CableBlock.coverAt(level, pos, ctx.getClickLocation(), ctx.getClickedFace());
            // Sneaking on a cable face that has no cover does not copy the cable's look. It falls
            // through and places a panel.
            if (sneaking && coverFace != null) {
                // Sneak-click an existing cover → copy its look onto this stack.
                return copyLook(level, player, stack, be.cover(coverFace));
            }
            // Normal click on a cable face: put a panel with this item's look on it. One per face;
            // an occupied face fails.
            Direction face = ctx.getClickedFace();
            // Checked before the client/server split so both sides return FAIL for an occupied
            // face.
            if (be.hasCover(face)) return InteractionResult.FAIL;
            if (!level.isClientSide) {
                BlockState look = look(stack);
                be.setCover(face, look);
                // Creative players keep the item.
                if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
                SoundType sound = look.getSoundType(level, pos, player);
                // Volume is pulled halfway toward 1 and pitch lowered by a fifth. For example,
                // volume 0.6 and pitch 1.0 play at 0.8 and 0.8.
                level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                        (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Not a cable: sneak-click copies the clicked block's look.
        if (sneaking) return copyLook(level, player, stack, clickedState);
        // Normal clicks on non-cable blocks do nothing, which lets other interactions proceed.
        return InteractionResult.PASS;
    }

    /** Copy/clear consistently: the default look clears the component, anything else sets it. */
    private static InteractionResult copyLook(Level level, Player player, ItemStack stack, BlockState state) {
        // Null is rejected along with states that cannot be shown. Both sides return FAIL, but
        // only the server sends the message.
        if (state == null || !CableBlockEntity.canShow(state)) {
            if (player != null && !level.isClientSide) {
                player.displayClientMessage(Component.translatable(
                        "message.laptopmod.cable_cover.cannot_copy"), true);
            }
            return InteractionResult.FAIL;
        }
        if (!level.isClientSide) {
            // Same rule as withLook: the default look is stored as no component.
            if (state.equals(DEFAULT_LOOK)) {
                stack.remove(ModComponents.COVER_LOOK.get());
            } else {
                stack.set(ModComponents.COVER_LOOK.get(), state);
            }
            if (player != null) {
                player.displayClientMessage(Component.translatable(
                        "message.laptopmod.cable_cover.copied", state.getBlock().getName()), true);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public Component getName(ItemStack stack) {
        BlockState look = stack.get(ModComponents.COVER_LOOK.get());
        // The name gains the look suffix only when a component is present, so default covers keep
        // the plain name.
        return (look == null)
                ? super.getName(stack)
                : Component.translatable("item.laptopmod.cable_cover.with_look",
                        super.getName(stack), look.getBlock().getName());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("tooltip.laptopmod.cable_cover.look",
                look(stack).getBlock().getName()).withStyle(ChatFormatting.BLUE));
        tip.add(Component.translatable("tooltip.laptopmod.cable_cover").withStyle(ChatFormatting.GRAY));
    }
}
