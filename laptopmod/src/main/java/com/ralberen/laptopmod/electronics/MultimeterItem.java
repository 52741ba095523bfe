package com.ralberen.laptopmod.electronics;

import com.ralberen.laptopmod.diag.Diagnostics;
import com.ralberen.laptopmod.net.DiagnosticsPayload;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The multimeter — read the circuit at a glance.
 *
 * <p>Right-clicking a block reports its {@link Diagnostics} state. It has
 * TWO observation modes:
 * <ul>
 *   <li><b>Screen (default)</b> — the full report is sent to the client as a
 *       {@link DiagnosticsPayload}, when the client has that channel.</li>
 *   <li><b>Summary (Shift + right-click, or no payload channel)</b> — a quick
 *       whole-block health readout dropped into chat: colored ✔/✘/! marks and a
 *       checks-OK verdict.</li>
 * </ul>
 */
public class MultimeterItem extends Item {

    public MultimeterItem(Properties properties) {
        // Each multimeter sits alone in its inventory slot.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // The client only reports success so the hand swings. With no player there is nobody to
        // send a report to, so nothing is probed.
        if (level.isClientSide || player == null) return InteractionResult.sidedSuccess(level.isClientSide);

        BlockPos pos = context.getClickedPos();
        // A null player means every nearby client hears the click, the user included.
        level.playSound(null, pos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.3F, 2.0F);

        Diagnostics.Report report = Diagnostics.of(level, pos);
        // The payload is sent only when the client registered the channel, so a client that cannot
        // decode it is never sent one. Shift, a non-server player or a missing connection all fall
        // back to chat.
        if (!player.isShiftKeyDown() && player instanceof ServerPlayer sp
                && sp.connection != null && sp.connection.hasChannel(DiagnosticsPayload.TYPE)) {
            // Default: the full report on screen.
            PacketDistributor.sendToPlayer(sp, new DiagnosticsPayload(report.title(), report.lines()));
        } else {
            // Shift (or client without the channel): quick whole-block status in chat.
            summary(player, report);
        }
        // CONSUME ends use handling here, so the clicked block's own right-click action does not
        // run as well.
        return InteractionResult.CONSUME;
    }

    /** The status key → chat color: ✔ green, ✘ red, ! yellow, • dark gray. */
    private static MutableComponent mark(Diagnostics.Status s, Component text) {
        // The switch expression has no default, so adding a Status constant will not compile until
        // it gets a case here.
        return switch (s) {
            case OK -> Component.literal("✔ ").withStyle(ChatFormatting.GREEN)
                    .append(text.copy().withStyle(ChatFormatting.GRAY));
            case FAIL -> Component.literal("✘ ").withStyle(ChatFormatting.RED)
                    .append(text.copy().withStyle(ChatFormatting.RED));
            case WARN -> Component.literal("! ").withStyle(ChatFormatting.YELLOW)
                    .append(text.copy().withStyle(ChatFormatting.YELLOW));
            case INFO -> Component.literal("• ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(text.copy().withStyle(ChatFormatting.GRAY));
        };
    }

    /** Compact whole-block health readout: a title, a colored "OK of total"
     *  verdict, then ONLY the non-OK checks (the problems). */
    static void summary(Player player, Diagnostics.Report report) {
        player.sendSystemMessage(report.title().copy().withStyle(ChatFormatting.GOLD));
        int total = report.checks();
        // With zero checks the verdict line is skipped and only the title and the non-OK lines are
        // sent.
        if (total > 0) {
            int fails = report.count(Diagnostics.Status.FAIL);
            int warns = report.count(Diagnostics.Status.WARN);
            // FAIL outranks WARN when picking the key and color. For example, 5 checks with 1 FAIL
            // and 1 WARN give (3, 5) with the bad key in red.
            player.sendSystemMessage(Component.translatable(
                    fails > 0 ? "message.laptopmod.multimeter.summary_bad"
                            : warns > 0 ? "message.laptopmod.multimeter.summary_warn"
                                    : "message.laptopmod.multimeter.summary_ok",
                    total - fails - warns, total)
                    .withStyle(fails > 0 ? ChatFormatting.RED
                            : warns > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN));
        }
        for (Diagnostics.Line line : report.lines()) {
            // INFO lines are not OK, so they are listed too.
            if (line.status() != Diagnostics.Status.OK) {        // show only the problems
                player.sendSystemMessage(mark(line.status(), line.text()));
            }
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.multimeter")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.laptopmod.multimeter.diag")
                .withStyle(ChatFormatting.AQUA));
    }
}
