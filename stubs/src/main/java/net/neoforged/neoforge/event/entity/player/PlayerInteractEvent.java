// Stand-in for NeoForge's PlayerInteractEvent: a player's right click on a block or with an item, cancellable before vanilla handles it.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.TriState;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos) {
        super(player);
        this.hand = hand;
        this.pos = pos;
    }

    public InteractionHand getHand() { return hand; }

    public BlockPos getPos() { return pos; }

    public Level getLevel() { return getEntity().level(); }

    /** What the use returns when the event is cancelled. */
    public InteractionResult getCancellationResult() { return cancellationResult; }

    /** Right click on a block (both sides). */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private TriState useBlock = TriState.DEFAULT;
        private TriState useItem = TriState.DEFAULT;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
            super(player, hand, pos);
        }

        /** Whether the block's use runs (DEFAULT: as vanilla decides). */
        public TriState getUseBlock() { return useBlock; }

        public void setUseBlock(TriState useBlock) { this.useBlock = useBlock; }

        /** Whether the item's useOn runs (DEFAULT: as vanilla decides). */
        public TriState getUseItem() { return useItem; }
    }

    /** Right click with an item in the air (both sides). */
    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickItem(Player player, InteractionHand hand) {
            super(player, hand, player.blockPosition());
        }
    }
}
