// Stand-in for Minecraft's Commands (net.minecraft.commands): the server's command dispatcher and typed-line runner.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The vanilla commands the mod's jobs are started with: /reload (data packs, then a sync to every player). */
    public Commands() {
        dispatcher.register(literal("reload").requires(s -> s.hasPermission(2)).executes(c -> {
            host.Launcher.reloadDataPacks();
            c.getSource().sendSuccess(() -> Component.translatable("commands.reload.success"), true);
            return 0;
        }));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** Runs a typed line (a leading '/' is dropped); a parse or run failure goes to the source as a failure. */
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }
}
