// Stand-in for Minecraft's ServerPlayer (net.minecraft.server.level): the server-side player; opens menus and mirrors them to the client.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    @Nullable
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile, null);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl();
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    // ---- game mode and permissions ----

    public boolean setGameMode(GameType type) {
        return gameMode.changeGameModeForPlayer(type);
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    /** Host side: the operator level of this player (0 = none, 4 = owner). */
    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel);
    }

    /** A sound only this player hears: nothing is played in the headless host. */
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
                                float volume, float pitch) {
    }

    // ---- ticking: the open menu is kept in step and closed when no longer valid ----

    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    // ---- menus ----

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    /**
     * Makes the server menu, writes the extra data, then (for the client's own player) makes the client
     * menu and screen through MenuScreens.openScreen and links the two menus for broadcastChanges.
     */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) {
            if (provider.shouldTriggerClientSideContainerClosingOnOpen()) closeContainer();
            else doCloseContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        if (extraData != null) extraData.accept(buf);
        containerMenu = menu;
        Minecraft mc = clientOf();
        if (mc != null) {
            AbstractContainerMenu clientMenu = MenuScreens.openScreen(menu.getType(), mc, containerCounter,
                    provider.getDisplayName(), buf);
            menu.setRemote(clientMenu);
        }
        menu.sendAllDataToRemote();
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu here and on the client. */
    @Override
    public void closeContainer() {
        doCloseContainer();
        Minecraft mc = clientOf();
        if (mc != null) mc.player.clientSideCloseContainer();
    }

    /** The client when this is the client's own player, else null (mock players have no client). */
    @Nullable
    private Minecraft clientOf() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null || !mc.player.getUUID().equals(getUUID())) return null;
        return mc;
    }
}
