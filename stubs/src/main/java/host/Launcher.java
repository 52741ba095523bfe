// Stand-in launcher (not a Minecraft class): loads the mod as FML does, starts the integrated server with one player, runs the game tests.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import host.compat.CcHost;
import host.compat.JadeHost;
import host.compat.JeiHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.HostTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;
import net.neoforged.neoforge.registries.datamaps.builtin.NeoForgeDataMaps;

/**
 * {@code java host.Launcher} boots and runs every game test ({@code -Dhost.tests=a,b} keeps the tests whose name
 * contains a part), exiting 1 when one failed. {@code -Dhost.mods=jei,jade,computercraft,mousetweaks} marks those mods
 * loaded; {@code -Dhost.runDir} is the game directory (default ./run). Tests and checks call {@link #boot()}.
 */
public final class Launcher {
    /** The side this host plays: a client with its integrated server. */
    public static final Dist DIST = Dist.CLIENT;

    /** Vanilla holders whose static initialisers register the vanilla entries, in the order vanilla boots them. */
    private static final List<String> VANILLA_HOLDERS = List.of(
            "net.minecraft.core.registries.BuiltInRegistries", "net.minecraft.core.component.DataComponents",
            "net.minecraft.sounds.SoundEvents", "net.minecraft.world.level.material.Fluids",
            "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
            "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.inventory.MenuType",
            "net.minecraft.world.entity.EntityType", "net.minecraft.world.item.CreativeModeTabs");

    private static boolean booted;

    private Launcher() {}

    public static void main(String[] args) {
        boot();
        var results = GameTests.runAll(System.getProperty("host.tests"));
        boolean failed = results.stream().anyMatch(r -> !r.passed());
        System.exit(failed ? 1 : 0);
    }

    /** Loads the mod, starts the server with one player and the client; safe to call again (boots once). */
    public static synchronized void boot() {
        if (booted) return;
        booted = true;
        bootstrapVanilla();
        String modId = modId();
        ModList.get().add(modId);
        loadLanguage();

        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId);
        constructMods(modId, modBus, container);
        registerSubscribers(modId, modBus);

        postRegistryEvents(modBus);
        RegisterDataMapTypesEvent dataMaps = new RegisterDataMapTypesEvent();
        dataMaps.register(NeoForgeDataMaps.COMPOSTABLES);
        modBus.post(dataMaps);
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        // Common setup (FMLCommonSetupEvent) has no listener in the mod, so the stand-in posts none.
        Host.minecraft = ClientHooks.postClientRegistrationEvents(modBus);

        int commands = startServer();
        printCounts(modId, commands);
        startCompatHosts(modId);
    }

    private static void bootstrapVanilla() {
        for (String holder : VANILLA_HOLDERS) {
            try {
                Class.forName(holder, true, Launcher.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // this stand-in has no such holder
            }
        }
    }

    /** The first mod id of the mod's META-INF/neoforge.mods.toml. */
    static String modId() {
        for (URL url : Scan.files("META-INF/neoforge.mods.toml").values()) {
            try (InputStream in = url.openStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    String l = line.trim();
                    if (l.startsWith("modId")) return l.substring(l.indexOf('=') + 1).trim().replace("\"", "");
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + url, e);
            }
        }
        throw new IllegalStateException("no META-INF/neoforge.mods.toml with a modId on the classpath");
    }

    private static void loadLanguage() {
        for (var e : Scan.files("assets/").entrySet()) {
            if (!e.getKey().endsWith("/lang/en_us.json")) continue;
            try (Reader r = new java.io.InputStreamReader(e.getValue().openStream(), StandardCharsets.UTF_8)) {
                Language.loadJson(r);
            } catch (IOException ex) {
                throw new IllegalStateException("cannot read " + e.getKey(), ex);
            }
        }
    }

    /** Constructs the @Mod classes of this mod for this side (common ones first), passing the bus, container and side by type. */
    private static void constructMods(String modId, IEventBus modBus, ModContainer container) {
        List<Class<?>> mods = new ArrayList<>();
        for (Class<?> c : Scan.annotated(Mod.class)) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod.value().equals(modId) && Arrays.asList(mod.dist()).contains(DIST)) mods.add(c);
        }
        if (mods.isEmpty()) throw new IllegalStateException("no @Mod(\"" + modId + "\") class found");
        mods.sort((a, b) -> Integer.compare(b.getAnnotation(Mod.class).dist().length, a.getAnnotation(Mod.class).dist().length));
        for (Class<?> c : mods) {
            Constructor<?>[] ctors = c.getConstructors();
            if (ctors.length != 1) throw new IllegalStateException(c + " must have exactly one public constructor");
            Class<?>[] types = ctors[0].getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == IEventBus.class) args[i] = modBus;
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = DIST;
                else throw new IllegalStateException(c + ": cannot pass a " + types[i].getName() + " to the mod constructor");
            }
            try {
                ctors[0].newInstance(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("constructing " + c.getName() + " failed", e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    /** Registers each @EventBusSubscriber class of this mod and side on the mod bus or the game bus. */
    private static void registerSubscribers(String modId, IEventBus modBus) {
        for (Class<?> c : Scan.annotated(EventBusSubscriber.class)) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (!s.modid().isEmpty() && !s.modid().equals(modId)) continue;
            if (!Arrays.asList(s.value()).contains(DIST)) continue;
            (s.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }
    }

    /** One RegisterEvent per registry: data components, blocks, items, block entity types, menus, tabs, then any other used. */
    private static void postRegistryEvents(IEventBus modBus) {
        Set<ResourceKey<? extends Registry<?>>> order = new LinkedHashSet<>(List.of(Registries.DATA_COMPONENT_TYPE,
                Registries.SOUND_EVENT, Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.MENU,
                Registries.CREATIVE_MODE_TAB));
        // Registries outside this list that no DeferredRegister used get no event here, while
        // NeoForge posts a RegisterEvent for every registry.
        order.addAll(DeferredRegister.usedRegistries());
        for (ResourceKey<? extends Registry<?>> key : order) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.location());
            if (registry == null) {
                if (DeferredRegister.usedRegistries().contains(key)) throw new IllegalStateException("no registry " + key.location());
                continue;
            }
            modBus.post(new RegisterEvent(key, registry));
        }
    }

    /** Creates the server, posts the start events (commands, reload, starting, started), joins the player, starts the client. */
    private static int startServer() {
        MinecraftServer server = new MinecraftServer();
        Host.server = server;
        Host.resources = new Resources();
        var dispatcher = server.getCommands().getDispatcher();
        int before = dispatcher.getRoot().getChildren().size();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        int commands = dispatcher.getRoot().getChildren().size() - before;
        reload(server, Host.resources);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent());

        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        player.setPermissionLevel(4);
        server.getPlayerList().placeNewPlayer(player);
        Host.player = player;
        ClientHooks.joinWorld(server.overworld(), player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList().getPlayers(), player));
        return commands;
    }

    /** One game tick: the server (levels, tick events), then the client. */
    public static void tick() {
        // Both sides tick in turn on the calling thread, whereas in the game the integrated server
        // ticks on its own thread alongside the client.
        Host.server.tickServer();
        if (Host.minecraft != null) Host.minecraft.tick();
    }

    /** The /reload command: reads the data (mods and world data packs) again, then syncs it to every player. */
    public static void reloadDataPacks() {
        Host.resources = new Resources();
        reload(Host.server, Host.resources);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(Host.server.getPlayerList().getPlayers(), null));
    }

    /** The data reload: tags, recipes (with their mod_loaded conditions), data maps, then the mods' reload listeners. */
    public static void reload(MinecraftServer server, ResourceManager resources) {
        for (var e : resources.listResources("tags", id -> id.getPath().endsWith(".json")).entrySet()) {
            String[] parts = e.getKey().getPath().split("/", 3);
            if (parts.length < 3) continue;
            ResourceLocation tag = ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(),
                    parts[2].substring(0, parts[2].length() - ".json".length()));
            try (Reader r = e.getValue().openAsReader()) {
                HostTags.loadJson(parts[1], tag, r);
            } catch (IOException ex) {
                throw new IllegalStateException("cannot read tag " + e.getKey(), ex);
            }
        }

        Map<ResourceLocation, JsonObject> recipes = new HashMap<>();
        for (var e : resources.listResources("recipe", id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(),
                    path.substring("recipe/".length(), path.length() - ".json".length()));
            JsonObject json = readJson(e.getValue()).getAsJsonObject();
            if (conditionsPass(json)) recipes.put(id, json);
        }
        server.getRecipeManager().replaceRecipes(recipes);

        for (DataMapType<?, ?> type : RegisterDataMapTypesEvent.registered()) loadDataMap(type, resources);

        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        for (PreparableReloadListener listener : event.getListeners()) listener.reload(resources);
    }

    /** NeoForge's "neoforge:conditions": only mod_loaded (and its negation "neoforge:not") are used by the mod's data. */
    private static boolean conditionsPass(JsonObject json) {
        if (!json.has("neoforge:conditions")) return true;
        for (JsonElement c : json.getAsJsonArray("neoforge:conditions")) {
            if (!condition(c.getAsJsonObject())) return false;
        }
        return true;
    }

    private static boolean condition(JsonObject c) {
        String type = c.get("type").getAsString();
        return switch (type) {
            case "neoforge:mod_loaded" -> ModList.get().isLoaded(c.get("modid").getAsString());
            case "neoforge:not" -> !condition(c.getAsJsonObject("value"));
            // Any other condition type throws here, while NeoForge also knows and, or, true,
            // false, item_exists and tag_empty.
            default -> throw new IllegalStateException("unknown recipe condition " + type);
        };
    }

    /** data/<type ns>/data_maps/<registry path>/<type path>.json: {"values": {"id" or "#tag": value or {"value": v}}}. */
    @SuppressWarnings("unchecked")
    private static <R, T> void loadDataMap(DataMapType<R, T> type, ResourceManager resources) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(type.id().getNamespace(),
                "data_maps/" + type.registryKey().location().getPath() + "/" + type.id().getPath() + ".json");
        Map<R, T> values = new HashMap<>();
        var resource = resources.getResource(file);
        if (resource.isPresent()) {
            Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.get(type.registryKey().location());
            JsonObject root = readJson(resource.get()).getAsJsonObject();
            // Reads only the top file found for the id and only its values object, where NeoForge
            // merges the file from every pack and honours its replace and remove fields.
            for (var e : root.getAsJsonObject("values").entrySet()) {
                JsonElement v = e.getValue();
                if (v.isJsonObject() && v.getAsJsonObject().has("value")) v = v.getAsJsonObject().get("value");
                var decoded = type.codec().parse(JsonOps.INSTANCE, v);
                if (decoded.result().isEmpty()) {
                    System.err.println("[host] data map " + type.id() + ": bad value for " + e.getKey() + ": " + v);
                    continue;
                }
                List<ResourceLocation> ids = new ArrayList<>();
                if (e.getKey().startsWith("#")) {
                    ids.addAll(HostTags.members(TagKey.create(type.registryKey(), ResourceLocation.parse(e.getKey().substring(1)))));
                } else {
                    ids.add(ResourceLocation.parse(e.getKey()));
                }
                for (ResourceLocation id : ids) {
                    if (registry.containsKey(id)) values.put(registry.get(id), decoded.result().get());
                }
            }
        }
        type.setValues(values);
    }

    private static JsonElement readJson(Resource resource) {
        try (Reader r = resource.openAsReader()) {
            return JsonParser.parseReader(r);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /**
     * Calls the compat hosts' entry points for the host mods marked loaded and prints what each sees: JEI's categories
     * with their recipe counts; for a laptop the player places away from the game tests, Jade's tooltip lines and
     * one CC: Tweaked peripheral call.
     */
    private static void startCompatHosts(String modId) {
        boolean jade = ModList.get().isLoaded("jade"), cc = ModList.get().isLoaded("computercraft");
        try {
            if (ModList.get().isLoaded("jei")) {
                JeiHost.load();
                List<String> counts = new ArrayList<>();
                for (var c : JeiHost.categories())
                    counts.add(c.getRecipeType().getUid() + " " + JeiHost.recipes(c.getRecipeType()).size());
                System.out.println("[host] jei: " + counts.size() + " categories (recipes: " + String.join(", ", counts)
                        + "), " + JeiHost.infos().size() + " info pages");
            }
            if (jade) JadeHost.load();
            if (!jade && !cc) return;
            ServerPlayer player = Host.player;
            BlockPos pos = new BlockPos(0, 64, 4000);
            Host.level().setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
            ItemStack held = player.getMainHandItem();
            // the laptop as the mod's first creative tab shows it (its icon)
            ItemStack laptop = ItemStack.EMPTY;
            for (ResourceLocation id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet())
                if (laptop.isEmpty() && id.getNamespace().equals(modId))
                    laptop = BuiltInRegistries.CREATIVE_MODE_TAB.get(id).getIconItem().copy();
            player.setItemInHand(InteractionHand.MAIN_HAND, laptop);
            player.gameMode.useItemOn(player, Host.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos.below()).relative(Direction.UP, 0.5), Direction.UP, pos.below(), false));
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            String at = "[host] %s: " + BuiltInRegistries.BLOCK.getKey(Host.level().getBlockState(pos).getBlock())
                    + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": ";
            if (jade) {
                List<String> lines = new ArrayList<>();
                for (Component c : JadeHost.tooltip(Host.level(), Host.minecraft.level, pos)) lines.add(text(c));
                System.out.println(at.formatted("jade") + String.join(" | ", lines));
            }
            if (cc) {
                var p = CcHost.peripheral(Host.level(), pos, null);
                var r = p == null ? null : CcHost.call(p, "getStatusName");
                System.out.println(at.formatted("computercraft") + (p == null ? "no peripheral"
                        : p.getType() + ".getStatusName() = " + (r.error() == null ? r.value() : "error: " + r.error())));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("starting a compat host failed", e);
        }
    }

    /** A component as the host's report shows it: a translation missing from the language as its key and arguments. */
    private static String text(Component c) {
        // Vanilla shows a missing translation as its bare key or fallback; this report adds the
        // arguments so they can be checked.
        if (!(c.getContents() instanceof TranslatableContents t) || Language.getInstance().has(t.getKey())) return c.getString();
        List<String> args = new ArrayList<>();
        for (Object a : t.getArgs()) args.add(a instanceof Component ac ? text(ac) : String.valueOf(a));
        return t.getKey() + (args.isEmpty() ? "" : args.toString());
    }

    private static void printCounts(String modId, int commands) {
        int capabilities = 0;
        for (BlockCapability<?, ?> cap : BlockCapability.getAll()) capabilities += cap.providerCount();
        System.out.println("[host] " + modId + ": "
                + count(BuiltInRegistries.BLOCK, modId) + " blocks, "
                + count(BuiltInRegistries.ITEM, modId) + " items, "
                + count(BuiltInRegistries.BLOCK_ENTITY_TYPE, modId) + " block entity types, "
                + count(BuiltInRegistries.MENU, modId) + " menu types, "
                + count(BuiltInRegistries.DATA_COMPONENT_TYPE, modId) + " data components, "
                + count(BuiltInRegistries.CREATIVE_MODE_TAB, modId) + " creative tabs, "
                + PayloadRegistrar.all().size() + " payloads, "
                + capabilities + " capability providers, "
                + commands + " commands");
    }

    private static int count(Registry<?> registry, String namespace) {
        int n = 0;
        for (ResourceLocation id : registry.keySet()) if (id.getNamespace().equals(namespace)) n++;
        return n;
    }
}
