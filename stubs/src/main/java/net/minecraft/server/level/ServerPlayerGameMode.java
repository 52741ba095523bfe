// Stand-in for Minecraft's ServerPlayerGameMode (net.minecraft.server.level): a player's game mode and the use/break paths.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        // Only instabuild and mayBuild are set here, unlike Minecraft, whose
        // GameType.updatePlayerAbilities also sets mayfly, invulnerable and flying, and whose
        // method also records the previous game mode.
        var a = player.getAbilities();
        a.instabuild = type == GameType.CREATIVE;
        a.mayBuild = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        return true;
    }

    public boolean isCreative() {
        return gameModeForPlayer == GameType.CREATIVE;
    }

    /** Right-click in the air: RightClickItem event, then Item.use; the hand takes the returned stack. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // Unlike Minecraft, no item cooldown is checked here, so an item on cooldown is still
        // used.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> holder = stack.use(level, player, hand);
        ItemStack out = holder.getObject();
        if (out == stack && out.getCount() == count) return holder.getResult();
        if (out != stack) player.setItemInHand(hand, out);
        if (player.hasInfiniteMaterials() && out == stack) out.setCount(count);
        if (out.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return holder.getResult();
    }

    /**
     * Right-click on a block: RightClickBlock event, Item.onItemUseFirst, BlockState.useItemOn, then
     * useWithoutItem (main hand, when passed on), then Item.useOn.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
                                       BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // A spectator always gets PASS in this stub, unlike Minecraft, which opens the block's
        // menu for a spectator when the block provides one.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        UseOnContext ctx = new UseOnContext(player, hand, hit);
        if (event.getUseItem() != TriState.FALSE) {
            InteractionResult first = stack.onItemUseFirst(ctx);
            if (first != InteractionResult.PASS) return first;
        }
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean sneakBypass = player.isSecondaryUseActive() && holding;
        if (event.getUseBlock() == TriState.TRUE || event.getUseBlock() == TriState.DEFAULT && !sneakBypass) {
            ItemInteractionResult r = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (r.consumesAction()) return r.result();
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult r2 = state.useWithoutItem(level, player, hit);
                if (r2.consumesAction()) return r2;
            }
        }
        if (!stack.isEmpty() && event.getUseItem() != TriState.FALSE) {
            if (player.hasInfiniteMaterials()) {
                int count = stack.getCount();
                InteractionResult r = stack.useOn(ctx);
                stack.setCount(count);
                return r;
            }
            return stack.useOn(ctx);
        }
        return InteractionResult.PASS;
    }

    /**
     * Breaks the block as the player: the block's onDestroyedByPlayer hook (playerWillDestroy and removal; a block
     * may keep itself there), then drops when harvested: not in creative, and with a correct tool where one is needed.
     */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        BlockEntity be = level.getBlockEntity(pos);
        Block block = state.getBlock();
        // Unlike Minecraft, no BlockEvent.BreakEvent is posted and the held tool's mineBlock is
        // never called, so breaking cannot be cancelled by that event and tools take no wear here.
        boolean harvest = !isCreative() && player.hasCorrectToolForDrops(state);
        if (!block.onDestroyedByPlayer(state, level, pos, player, harvest, level.getFluidState(pos))) return false;
        block.destroy(level, pos, state);
        if (harvest) {
            ItemStack tool = player.getMainHandItem();
            block.playerDestroy(level, player, pos, state, be, tool.copy());
        }
        return true;
    }
}
