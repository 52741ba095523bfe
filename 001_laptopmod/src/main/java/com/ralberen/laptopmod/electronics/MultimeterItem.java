/*
 * Gives a server-side readout of the clicked block as chat lines. It always sends a header naming
 * the block. For cables, cable devices, terminals and power boxes, it adds the network figures
 * from ElectricNet.stats. It then adds redstone input and output levels, a battery line for a
 * charger holding a laptop, and a power line for a laptop. No state is kept between uses.
 */
package com.ralberen.laptopmod.electronics;

import com.ralberen.laptopmod.block.CableBlock;
import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.ChargerBlockEntity;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.block.TerminalBlock;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Hand meter: a right-click on a block reports its line voltage, current and
 * power, the load against the line's rating, stored and produced energy, the
 * redstone levels in and out, plus the battery readout for a charger and the
 * draw of a laptop.
 */
public class MultimeterItem extends Item {
    public MultimeterItem(Properties properties) {
        // stacksTo(1) is applied on top of whatever properties the caller passes, so the meter
        // never stacks.
        super(properties.stacksTo(1));
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the server locale, e.g. 2.34 becomes
     * "2.3".
     */
    private static String formatOne(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // The client and a player-less use stop here; sidedSuccess gives SUCCESS on the client so
        // the hand swings, and CONSUME on the server.
        if (level.isClientSide || player == null) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        // A null player means everyone nearby hears the click, including the user.
        level.playSound(null, pos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.3f, 2f);

        // Cables, devices and terminals are recognised by block class, but a power box is
        // recognised by its block entity.
        boolean electric = state.getBlock() instanceof CableBlock
                || state.getBlock() instanceof CableDevice
                || state.getBlock() instanceof TerminalBlock
                || level.getBlockEntity(pos) instanceof PowerBoxBlock.PowerBoxEntity;
        player.sendSystemMessage(Component.translatable("message.laptopmod.multimeter.head",
                state.getBlock().getName()).withStyle(ChatFormatting.GOLD));
        if (electric) {
            ElectricNet.Stats stats = ElectricNet.stats(level, pos);
            // With no cable connection and no power box counted, there is no line to report.
            if (!stats.cabled() && stats.boxes() == 0) {
                player.sendSystemMessage(Component.translatable(
                        "message.laptopmod.multimeter.no_line").withStyle(ChatFormatting.GRAY));
            } else {
                player.sendSystemMessage(Component.translatable("message.laptopmod.multimeter.line",
                        stats.volts(), formatOne(stats.amps()), stats.watts()));
                // The rating line needs a nonzero rating. pct is use scaled to percent and
                // rounded, e.g. 0.834 gives 83, which is yellow because it is at least 80; an
                // overload is red whatever pct is.
                if (stats.ratedAmps() > 0) {
                    int pct = (int) Math.round(stats.use() * 100);
                    player.sendSystemMessage(Component.translatable(
                            stats.overloaded()
                                    ? "message.laptopmod.multimeter.overload"
                                    : "message.laptopmod.multimeter.rating",
                            stats.ratedAmps(), pct).withStyle(stats.overloaded()
                            ? ChatFormatting.RED
                            : pct >= 80 ? ChatFormatting.YELLOW : ChatFormatting.GREEN));
                }
                // The capacity check keeps the percentage from dividing by zero; 100L forces long
                // arithmetic, and the result truncates, e.g. 7499 of 10000 gives 74.
                if (stats.capacity() > 0) {
                    player.sendSystemMessage(Component.translatable(
                            "message.laptopmod.multimeter.stored",
                            String.format(Locale.ROOT, "%,d", stats.stored()),
                            String.format(Locale.ROOT, "%,d", stats.capacity()),
                            (int) (stats.stored() * 100L / stats.capacity())));
                }
                if (stats.producing() > 0) {
                    player.sendSystemMessage(Component.translatable(
                            "message.laptopmod.multimeter.producing", stats.producing()));
                }
            }
        }

        // in is the strongest signal reaching the block from any neighbour; out is the strongest
        // the block emits on any of the six sides.
        int in = level.getBestNeighborSignal(pos);
        int out = 0;
        for (Direction d : Direction.values()) {
            out = Math.max(out, state.getSignal(level, pos, d));
        }
        // For redstone wire, its own POWER value also counts as input.
        if (state.is(Blocks.REDSTONE_WIRE)) {
            in = Math.max(in, state.getValue(RedStoneWireBlock.POWER));
        }
        // Non-electric blocks always get this line, even at 0/0, so every click reports something
        // beyond the header.
        if (in > 0 || out > 0 || !electric) {
            player.sendSystemMessage(Component.translatable("message.laptopmod.multimeter.redstone", in, out));
        }
        if (level.getBlockEntity(pos) instanceof ChargerBlockEntity charger && !charger.getLaptop().isEmpty()) {
            // The charger's rate is multiplied by 20, the tick rate per second.
            player.sendSystemMessage(Component.translatable("message.laptopmod.multimeter.battery",
                    charger.laptopPercent(), charger.rate * 20));
        }
        if (level.getBlockEntity(pos) instanceof LaptopBlockEntity laptop) {
            player.sendSystemMessage(Component.translatable(
                    laptop.isRunning()
                            ? "message.laptopmod.multimeter.computer_on"
                            : "message.laptopmod.multimeter.computer_off",
                    laptop.gridWatts()));
        }
        // The server returns CONSUME for every block, electric or not.
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.multimeter").withStyle(ChatFormatting.GRAY));
    }
}
