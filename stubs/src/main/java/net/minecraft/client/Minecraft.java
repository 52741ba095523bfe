// Stand-in for Minecraft's Minecraft (net.minecraft.client): the client singleton (player, level, screen, font, options, window) of the headless host.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.function.Function;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    public static final ResourceLocation DEFAULT_FONT = ResourceLocation.withDefaultNamespace("default");
    private static Minecraft instance;

    public final Font font = new Font(id -> new FontSet(), false);
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    private ClientPacketListener connection;
    private final ArrayDeque<Runnable> inbox = new ArrayDeque<>();
    private final Window window = new Window(1920, 1080, 3);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final LanguageManager languageManager = new LanguageManager();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();

    /** Host side: made once by the launcher; becomes the instance. */
    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Host side: the client joins the integrated world with its player. */
    public void joinWorld(ClientLevel level, LocalPlayer player) {
        this.level = level;
        this.player = player;
        this.gameMode = new MultiPlayerGameMode(this);
        this.connection = new ClientPacketListener();
    }

    // ---- screens ----

    public void setScreen(Screen next) {
        Screen old = screen;
        // A null screen stays null here, while Minecraft swaps in the title screen when no level
        // is loaded and the death screen when the player is dead.
        if (next != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(next);
            if (NeoForge.EVENT_BUS.post(opening).isCanceled()) return;
            next = opening.getNewScreen();
        }
        if (old != null && next != old) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing());
            old.removed();
        }
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Host side: one client tick: the ClientTickEvents around the player's input and the screen's tick. */
    public void tick() {
        for (int n = inbox.size(); n > 0; n--) inbox.poll().run();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null) {
            player.syncFromServer();
            // Posted once per client tick here, whereas Minecraft fires this event from the local
            // player's movement update.
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player.input));
        }
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Host side: what the server sent; handled in order at the start of the next client tick. */
    public void receive(Runnable handling) {
        inbox.add(handling);
    }

    /** Host side: draws one frame (the HUD layers unless hidden or cancelled, then the screen) and returns the graphics holding the image. */
    public GuiGraphics renderFrame(int mouseX, int mouseY) {
        GuiGraphics g = new GuiGraphics(this);
        g.fill(0, 0, window.getGuiScaledWidth(), window.getGuiScaledHeight(), 0xFF4A6A8A);
        if (!options.hideGui && !NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre()).isCanceled()) {
            for (LayeredDraw.Layer layer : RegisterGuiLayersEvent.layers().values()) layer.render(g, timer);
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post());
        }
        if (screen != null) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 1000);
            screen.render(g, mouseX, mouseY, timer.getGameTimeDeltaPartialTick(false));
            g.pose().popPose();
        }
        return g;
    }

    // ---- parts ----

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return textureManager.atlas(atlas);
    }
}
