// Stand-in for Minecraft's CommandSourceStack (net.minecraft.commands): who runs a command, with feedback kept for reading.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;
    private final int permissionLevel;
    /** Feedback sent with sendSuccess, in order (host side, readable). */
    public final List<Component> successes = new ArrayList<>();
    /** Failures sent with sendFailure, in order (host side, readable). */
    public final List<Component> failures = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, @Nullable Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** Keeps the feedback and shows it to the player running the command. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component c = message.get();
        successes.add(c);
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(c);
    }

    public void sendFailure(Component message) {
        failures.add(message);
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(message);
    }
}
