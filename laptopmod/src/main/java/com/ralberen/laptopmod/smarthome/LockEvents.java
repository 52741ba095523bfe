/*
 * Cancels right-clicks on doors, trapdoors and fence gates that ActuatorBlock.guarded reports as
 * guarded, unless the player is in creative mode.
 */
package com.ralberen.laptopmod.smarthome;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** 智能门锁：拦截受守护的门。 */
@EventBusSubscriber(modid = "laptopmod")
public final class LockEvents {

    private LockEvents() {}

    /**
     * 门、活板门、栅栏门被执行器守护时，非创造模式玩家的右键会被取消，并提示已上锁。
     */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        Block block = level.getBlockState(event.getPos()).getBlock();
        // The cheap block-type test comes first, so most clicks return before the guard lookup.
        if (!(block instanceof DoorBlock) && !(block instanceof TrapDoorBlock) && !(block instanceof FenceGateBlock)) return;
        if (event.getEntity().isCreative()) return; // 创造模式放行
        if (!ActuatorBlock.guarded(level, event.getPos())) return;
        // The click is cancelled on both logical sides; the message and sound are sent only from
        // the server, so they play once through level.playSound with a null player.
        event.setCanceled(true);
        if (!level.isClientSide) {
            event.getEntity().displayClientMessage(Component.translatable("message.laptopmod.lock.door_locked"), true);
            level.playSound(null, event.getPos(), SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.4f, 1.8f);
        }
    }
}
