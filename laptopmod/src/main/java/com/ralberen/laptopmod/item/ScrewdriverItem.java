package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.assembly.AssemblySession;
import com.ralberen.laptopmod.block.LaptopBlockEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/**
 * The screwdriver: used on a placed laptop or tower it starts assembly ({@link AssemblySession}),
 * where the case is unscrewed and parts go in and out. Opening a case wears it by one.
 */
public class ScrewdriverItem extends Item {
    public ScrewdriverItem(Properties properties) {
        // 64 cases opened before it breaks.
        super(properties.durability(64));
    }

    /**
     * The screwdriver a player carries: the main hand first, then the off hand, then the rest of
     * the inventory. Empty when there is none.
     */
    public static ItemStack find(Player player) {
        if (player.getMainHandItem().getItem() instanceof ScrewdriverItem) return player.getMainHandItem();
        if (player.getOffhandItem().getItem() instanceof ScrewdriverItem) return player.getOffhandItem();
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() instanceof ScrewdriverItem) return stack;
        }
        return ItemStack.EMPTY;
    }

    /** Runs before the block's own use, so the computer enters assembly instead of opening. */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext ctx) {
        var level = ctx.getLevel();
        if (!(level.getBlockEntity(ctx.getClickedPos()) instanceof LaptopBlockEntity)) return InteractionResult.PASS;
        // The client only reports success; the session is begun on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (ctx.getPlayer() instanceof ServerPlayer sp) AssemblySession.begin(sp, ctx.getClickedPos());
        return InteractionResult.CONSUME;
    }
}
