/*
 * Drives the mod through a running game host, as a player, an operator or another mod would, and
 * checks the outcome of each job. Each test takes a fresh area, acts through helpers that hold
 * items, click blocks, send the mod's own payloads and advance ticks, then reads the server and
 * client state back. All tests share one player, so resetPlayer() closes any menu and screen and
 * empties the inventory after each. Some tests edit config files or a data pack, and they restore
 * the defaults in a finally block so later tests see built-in values.
 */
package com.ralberen.laptopmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralberen.laptopmod.assembly.AssemblySession;
import com.ralberen.laptopmod.block.AtmBlock;
import com.ralberen.laptopmod.block.CableBlock;
import com.ralberen.laptopmod.block.DeskSetBlock;
import com.ralberen.laptopmod.block.GeneratorBlock;
import com.ralberen.laptopmod.block.GridTariff;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.MonitorWingBlock;
import com.ralberen.laptopmod.block.TowerBlock;
import com.ralberen.laptopmod.client.CableCoverModel;
import com.ralberen.laptopmod.client.Keys;
import com.ralberen.laptopmod.client.LaptopScreen;
import com.ralberen.laptopmod.client.NoticeHud;
import com.ralberen.laptopmod.client.PartsPanel;
import com.ralberen.laptopmod.client.assembly.AssemblyScreen;
import com.ralberen.laptopmod.electronics.BreakerBlock;
import com.ralberen.laptopmod.electronics.CustomIcBlock;
import com.ralberen.laptopmod.electronics.GateBlock;
import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.CoolerType;
import com.ralberen.laptopmod.item.DriveType;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.item.PartRules;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.item.SetupCheck;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.net.AssemblyActionPayload;
import com.ralberen.laptopmod.net.HudNoticePayload;
import com.ralberen.laptopmod.net.OsPayload;
import com.ralberen.laptopmod.os.NotificationLog;
import com.ralberen.laptopmod.os.Notifications;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModComponents;
import com.ralberen.laptopmod.registry.ModCreativeTabs;
import com.ralberen.laptopmod.registry.ModElectronics;
import com.ralberen.laptopmod.registry.ModItems;
import dan200.computercraft.api.peripheral.PeripheralCapability;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs C1-C18: loading the mod and the computers, each started as a player, operator or calling mod starts it. */
class ComputersJobsTest extends HostTest {

    /**
     * The same player() object serves every test, so leftovers from one test would change the
     * next. The container is closed only when a menu other than the inventory menu is open.
     */
    @AfterEach
    void resetPlayer() {
        if (player().containerMenu != player().inventoryMenu) player().closeContainer();
        // Clears the client screen as well, because closing the server container alone could leave
        // a LaptopScreen or AssemblyScreen up for the next test.
        mc().setScreen(null);
        // Emptying the inventory after closing the menu means nothing from a test's computer or
        // parts is still carried into the next test.
        player().getInventory().clearContent();
        player().setShiftKeyDown(false);
        // Message assertions read the last entry of this list, so old messages must not remain.
        player().messages.clear();
    }

    /**
     * Every registry key the mod adds lives under the "laptopmod" namespace; the tests build their
     * lookups through this helper.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("laptopmod", path);
    }

    /** The translation key of the player's last message. */
    private static String lastMessageKey() {
        // Fails with a clear message when nothing was sent, instead of an index error on the next
        // line.
        List<Player.Message> m = player().messages;
        assertFalse(m.isEmpty(), "a message was shown");
        // The cast assumes the message was built with Component.translatable; a literal message
        // would throw ClassCastException here.
        return ((TranslatableContents) m.get(m.size() - 1).text().getContents()).getKey();
    }

    /** The player's last message as "key[args]", component arguments rendered. */
    private static String lastMessage() {
        // Unlike lastMessageKey(), this has no empty-list check, so callers must know that a
        // message was sent.
        var t = (TranslatableContents) player().messages.get(player().messages.size() - 1).text().getContents();
        // Component arguments are rendered to their text, and others go through String.valueOf.
        // The List's toString then adds the brackets, so a key with args 1, "CPU" and 3 reads
        // "key[1, CPU, 3]", the form c18 compares against.
        return t.getKey() + Arrays.stream(t.getArgs())
                .map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toList();
    }

    /** A ready-built tier-1 laptop whose battery holds {@code charge}. */
    private static ItemStack laptop(int charge) {
        ItemStack laptop = ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1);
        // The parts live inside the computer item, so the list is read out, the battery stack in
        // it is changed, and the list is written back; changing the read list alone would leave
        // the item as it was.
        List<ItemStack> parts = LaptopStorage.readParts(laptop);
        BatteryItem.setCharge(parts.get(LaptopStorage.BATTERY), charge);
        // Writing the whole list back stores the new charge in the laptop stack that the caller
        // receives.
        LaptopStorage.writeParts(laptop, parts);
        return laptop;
    }

    /** Opens the computer as a player does (right-click in air with it) and lets the menu sync; returns the client menu. */
    private static LaptopMenu openCarried(ItemStack computer) {
        // A menu left open would otherwise still be player().containerMenu after useItem(), and
        // the cast below would return the old menu.
        if (player().containerMenu != player().inventoryMenu) player().closeContainer();
        hold(computer);
        // Right-clicking in air with the held computer opens its menu on the server.
        useItem();
        // One tick lets the open-menu packet reach the client, so mc().player.containerMenu is the
        // new LaptopMenu.
        tick(1);
        return (LaptopMenu) mc().player.containerMenu;
    }

    /** Draws a frame with the mouse over the given menu slot; returns the text drawn, run together. */
    private static String hover(Slot slot) {
        var screen = (LaptopScreen) mc().screen;
        // Slot x and y are offsets from the GUI's top-left corner, and adding 8 puts the mouse in
        // the middle of the 16-pixel slot, so the frame shows that slot's tooltip. All text drawn
        // in the frame is joined, so callers test with contains().
        return String.join("", mc().renderFrame(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8).texts());
    }

    private static String text(String key) {
        // Gives the text that a key renders to under the loaded language, so tests can search
        // rendered frames and messages for it.
        return Component.translatable(key).getString();
    }

    /** A ready-built tier-1 desktop placed at {@code o} by the player, a monitor west of it and a UPS east holding {@code fe}. */
    private static LaptopBlockEntity placedDesktop(BlockPos o, int fe) {
        // Placing from the player's hand onto the block below o puts the case at o with its parts
        // taken from the stack.
        hold(ModCreativeTabs.loadedComputer(ComputerKind.DESKTOP, 1));
        useOn(o.below(), Direction.UP);
        // Flag 3 updates neighbours and clients, so the computer sees the monitor and UPS as soon
        // as they are set.
        level().setBlock(o.west(), ModBlocks.monitor(MonitorSpecs.standard(1)).defaultBlockState(), 3);
        level().setBlock(o.east(), ModBlocks.UPS.get().defaultBlockState(), 3);
        // The UPS takes at most 10,000 FE per call (see c5), so the charge goes in by chunks. For
        // fe = 50_000 this makes five calls of 10,000. For fe = 100 it makes one call of 100.
        for (int left = fe; left > 0; left -= 10_000) ups(o).receiveEnergy(Math.min(left, 10_000), false);
        // Twenty ticks let the computer run a grid check with the monitor and UPS present before
        // its state is read.
        tick(20);
        return (LaptopBlockEntity) level().getBlockEntity(o);
    }

    private static IEnergyStorage ups(BlockPos o) {
        // The capability is asked for on the UPS block east of the computer, where placedDesktop()
        // set it.
        return level().getCapability(Capabilities.EnergyStorage.BLOCK, o.east(), Direction.UP);
    }

    /** Right-clicks the placed computer with an empty hand and lets the menu sync; returns the client menu. */
    private static LaptopMenu openPlaced(BlockPos pos) {
        // Standing 1.5 blocks north of the block at yaw 0 means facing south toward it, which
        // matches clicking its NORTH face below.
        player().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1.5, 0, 0);
        // An empty hand makes the click open the computer, where a held item such as the
        // screwdriver in c18 would start something else.
        hold(ItemStack.EMPTY);
        useOn(pos, Direction.NORTH);
        tick(1);
        return (LaptopMenu) mc().player.containerMenu;
    }

    /** What the OS shell sends for an app action. */
    private static void os(LaptopMenu menu, String action, CompoundTag data) {
        // The payload carries the menu's containerId, so the server applies the action to that
        // open computer.
        PacketDistributor.sendToServer(new OsPayload(menu.containerId, action, data));
        // One tick lets the server handle the payload and sync any change back to the client menu.
        tick(1);
    }

    @Test
    void c1_loadTheMod() {
        // Only payloads whose type id is in the mod's namespace are counted, so payloads from the
        // host or other mods don't change the count.
        var payloads = PayloadRegistrar.all().values().stream().filter(p -> p.type().id().getNamespace().equals("laptopmod")).toList();
        assertEquals(19, payloads.size());
        assertTrue(payloads.stream().allMatch(p -> p.version().equals("11")), "every payload under protocol 11");
        assertEquals(17, BuiltInRegistries.DATA_COMPONENT_TYPE.keySet().stream().filter(k -> k.getNamespace().equals("laptopmod")).count());
        var charge = ModComponents.CHARGE.get();
        assertSame(charge, BuiltInRegistries.DATA_COMPONENT_TYPE.get(id("charge")));
        // The charge codec refuses a negative value on encode and accepts zero, so zero is the
        // lowest charge that can be saved.
        assertTrue(charge.codec().encodeStart(NbtOps.INSTANCE, -1).error().isPresent(), "charge -1 is refused on save");
        assertTrue(charge.codec().encodeStart(NbtOps.INSTANCE, 0).result().isPresent());
        // ComputerCraft is not loaded: its peripheral registration was skipped and the mod still started
        assertFalse(ModList.get().isLoaded("computercraft"));
        assertEquals(0, PeripheralCapability.get().providerCount());
    }

    @Test
    void c2_registerEverySubsystem() {
        // Each of these names must exist as both a block and an item, so every one has a block
        // item.
        for (String name : List.of("and_gate", "server_rack", "nas_16_nvme")) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id(name)), name + " block");
            assertTrue(BuiltInRegistries.ITEM.containsKey(id(name)), name + " item");
        }
        assertEquals(64, new ItemStack(BuiltInRegistries.ITEM.get(id("photomask_cpu"))).getMaxDamage());
        // The amps field is read straight off the registered block instances, showing the ratings
        // are set when the blocks are registered.
        assertEquals(63, ((CableBlock) BuiltInRegistries.BLOCK.get(id("heavy_cable"))).amps);
        assertEquals(List.of(16, 32, 63), List.of("breaker_16a", "breaker_32a", "breaker_63a").stream()
                .map(n -> ((BreakerBlock) BuiltInRegistries.BLOCK.get(id(n))).amps).toList());
        for (String menu : List.of("circuit_workbench", "signal_source", "oscilloscope", "machine"))
            assertTrue(BuiltInRegistries.MENU.containsKey(id(menu)), menu);
    }

    @Test
    void c3_registerClientScreensKeysLayersRenderers() {
        // A non-null constructor means a client screen is bound to each of these menu types.
        for (String menu : List.of("laptop", "terminal", "server_pool", "villager_market", "atm", "circuit_workbench",
                "signal_source", "oscilloscope", "machine", "robot"))
            assertTrue(MenuScreens.getConstructor(BuiltInRegistries.MENU.get(id(menu))) != null, menu);
        var keys = RegisterKeyMappingsEvent.registered().stream()
                .filter(k -> k.getName().startsWith("key.laptopmod.")).toList();
        // List equality checks the order too, so the four keys must be registered in this order.
        assertEquals(List.of("key.laptopmod.open_laptop", "key.laptopmod.remote_access", "key.laptopmod.notifications",
                "key.laptopmod.toggle_hud"), keys.stream().map(k -> k.getName()).toList());
        // Every key starts unbound and works only in game, so none of them clashes with another
        // binding by default.
        assertTrue(keys.stream().allMatch(k -> k.isUnbound()
                && k.getKeyConflictContext() == KeyConflictContext.IN_GAME));
        assertTrue(RegisterGuiLayersEvent.layers().keySet()
                .containsAll(List.of(id("notices"), id("watch"))));
        // Renderer providers are filtered to block entity types in the mod's namespace, so eight
        // is the mod's own count.
        assertEquals(8, EntityRenderersEvent.RegisterRenderers.providers().keySet().stream()
                .filter(t -> BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(t).getNamespace().equals("laptopmod")).count());
        // every cable state's baked model is wrapped in the cover model
        for (var state : ModBlocks.CABLE.get().getStateDefinition().getPossibleStates())
            assertInstanceOf(CableCoverModel.class, mc().getModelManager()
                    .getModel(BlockModelShaper.stateToModelLocation(state)));
    }

    @Test
    void c5_otherModsReachTheBlocks() {
        BlockPos o = area();
        level().setBlock(o, ModBlocks.UPS.get().defaultBlockState(), 3);
        level().setBlock(o.east(), ModBlocks.CHARGER.get().defaultBlockState(), 3);
        level().setBlock(o.west(), BuiltInRegistries.BLOCK.get(id("fuel_generator")).defaultBlockState(), 3);
        var energy = Capabilities.EnergyStorage.BLOCK;
        // The UPS takes 10,000 of the 50,000 FE offered in one call, which is the limit
        // placedDesktop() relies on.
        assertEquals(10_000, level().getCapability(energy, o, Direction.UP).receiveEnergy(50_000, false));
        // The charger takes at most 2,000 FE of the same offer.
        assertEquals(2_000, level().getCapability(energy, o.east(), Direction.UP).receiveEnergy(50_000, false));
        var items = level().getCapability(Capabilities.ItemHandler.BLOCK, o.west(), Direction.UP);
        ItemStack dirt = new ItemStack(Items.DIRT, 5);
        // Dirt is not fuel, so the generator's item handler refuses it and returns a stack that
        // matches what was offered.
        assertTrue(ItemStack.matches(dirt, items.insertItem(0, dirt.copy(), false)), "dirt comes back unchanged");
        // An empty remainder means all four coal went in.
        assertTrue(items.insertItem(0, new ItemStack(Items.COAL, 4), false).isEmpty(), "coal is fuel");
    }

    /** Edits the named config file as an operator does and has the spec read it again; null restores the defaults. */
    private static void editConfig(ModConfigSpec spec, String file, String from, String to)
            throws IOException {
        // FMLPaths.CONFIGDIR is the folder the host keeps config files in.
        Path path = FMLPaths.CONFIGDIR.get().resolve(file);
        // A plain text replace is used, so `from` must match the file's text exactly, spaces
        // included; a string that doesn't match leaves the file unchanged and the test would see
        // the old value.
        if (from == null) Files.delete(path);
        else Files.writeString(path, Files.readString(path).replace(from, to));
        // The spec reads the edited file at once, so new values apply without a restart.
        spec.load(path);
    }

    @Test
    void c6_tuneServerRules() throws Exception {
        BlockPos o = area();
        try {
            // Both edits go through the shared common config, and the finally block below restores
            // it even when an assertion fails.
            editConfig(Config.SPEC, "laptopmod-common.toml", "gridPricePerMfe = 100", "gridPricePerMfe = 50");
            editConfig(Config.SPEC, "laptopmod-common.toml", "chargerWatts = 120", "chargerWatts = 240");
            assertEquals(100, GridTariff.centsPerMfe(13000));
            level().setBlock(o, ModBlocks.CHARGER.get().defaultBlockState(), 3);
            // A laptop with charge 0 is placed on the charger, so the pad has a load that draws
            // power.
            hold(laptop(0));
            useOn(o, Direction.UP);
            var energy = level().getCapability(Capabilities.EnergyStorage.BLOCK, o, Direction.UP);
            energy.receiveEnergy(1000, false);
            // One tick runs the charger once with the 240-watt setting.
            tick(1);
            // Adding 19 before dividing by 20 rounds up, so 240 watts gives 259 / 20 = 12 FE a
            // tick in integer division.
            assertEquals(1000 - 12, energy.getEnergyStored(), "the pad uses (240+19)/20 FE a tick");
            // an oreValues entry without "=" fails the validator: the list falls back to its default
            editConfig(Config.SPEC, "laptopmod-common.toml", "oreValues = []", "oreValues = [\"minecraft:dirt\"]");
            // The invalid entry is refused as a whole, so the list stays empty instead of holding
            // a bad entry.
            assertEquals(List.of(), Config.ORE_VALUES.get());
        } finally {
            editConfig(Config.SPEC, "laptopmod-common.toml", null, null);
        }
    }

    @Test
    void c7_setClientPreferences() throws Exception {
        try {
            // hudCorner is moved to TOP_LEFT, which the pixel checks below depend on.
            editConfig(ClientConfig.SPEC, "laptopmod-client.toml", "hudCorner = \"BOTTOM_RIGHT\"", "hudCorner = \"TOP_LEFT\"");
            editConfig(ClientConfig.SPEC, "laptopmod-client.toml", "hudSeconds = 6", "hudSeconds = 100");
            assertEquals(6, ClientConfig.HUD_SECONDS.get(), "hudSeconds outside 1-60 is corrected");
            PacketDistributor.sendToPlayer(player(),
                    new HudNoticePayload("mail", Component.literal("hi"), 1));
            // Ten ticks let the notice payload arrive and the card appear before the frame is
            // drawn.
            tick(10);
            var image = mc().renderFrame(0, 0).image();
            // The image is GuiGraphics.SCALE times the GUI size, so GUI coordinates are multiplied
            // by s to find image pixels, and w and h are the GUI width and height.
            int s = GuiGraphics.SCALE, w = image.getWidth() / s, h = image.getHeight() / s;
            // The middle of the screen is taken as the background colour to compare against.
            int background = image.getRGB((w / 2) * s, (h / 2) * s);
            // The point (60, 12) in GUI units lies inside where a top-left card is drawn.
            assertTrue(image.getRGB(60 * s, 12 * s) != background, "a card at the top left");
            // The matching point near the bottom-right corner must still show the background, so
            // the card did not also appear in the default corner.
            assertEquals(background, image.getRGB((w - 60) * s, (h - 12) * s), "none at the bottom right");
        } finally {
            // The card is cleared from the HUD as well, so later frame checks don't see it.
            NoticeHud.clear();
            editConfig(ClientConfig.SPEC, "laptopmod-client.toml", null, null);
        }
    }

    @Test
    void c12_checkBuildBeforeItBoots() {
        area();
        ItemStack bare = laptop(4000);
        List<ItemStack> parts = LaptopStorage.readParts(bare);
        // Every part from index 5 on is removed, which keeps only the first five slots and leaves
        // the build without RAM or a drive.
        for (int i = 5; i < parts.size(); i++) parts.set(i, ItemStack.EMPTY);
        LaptopStorage.writeParts(bare, parts);
        LaptopMenu menu = openCarried(bare);
        var rows = PartsPanel.rows(menu);
        // Only the RAM and drive rows warn, and every other row is OK, so the build still counts
        // as ready.
        for (var r : rows)
            assertEquals(r.id().equals("ram") || r.id().equals("drive") ? SetupCheck.State.WARN : SetupCheck.State.OK, r.state(), r.id());
        assertTrue(SetupCheck.ready(rows));
        // an empty battery
        LaptopStorage.writeParts(bare, List.of());
        // The battery is copied before its charge changes, so the stack that came from `bare` is
        // not changed too.
        parts.set(LaptopStorage.BATTERY, parts.get(LaptopStorage.BATTERY).copy());
        BatteryItem.setCharge(parts.get(LaptopStorage.BATTERY), 0);
        // A new laptop item gets the parts list, with its battery now empty.
        ItemStack flat = ModItems.computer(ComputerKind.LAPTOP, 1);
        LaptopStorage.writeParts(flat, parts);
        menu = openCarried(flat);
        // An empty battery is reported as status 4.
        assertEquals(4, menu.status());
        // Slot 0 is hovered and its tooltip must give the empty-battery reason.
        assertTrue(hover(menu.slots.get(0)).contains(text("gui.laptopmod.check.battery.fail_empty")));
        // a desktop drawing more than 80% of its PSU
        ItemStack desktop = ModCreativeTabs.loadedComputer(ComputerKind.DESKTOP, 1);
        parts = LaptopStorage.readParts(desktop);
        // A tier-5 GPU goes into a tier-1 desktop, so the draw goes over the limit.
        parts.set(LaptopStorage.GPU_FIRST, ModItems.part(ComputerKind.DESKTOP, PartType.GPU, 5));
        LaptopStorage.writeParts(desktop, parts);
        // The check is done in integers: watts times 100 over PSU rating times 80 is the same as
        // more than 80% of the rating without division.
        assertTrue(LaptopStorage.watts(parts) * 100 > ComputerStatus.psuRating(parts) * 80);
        var load = PartsPanel.rows(openCarried(desktop)).stream()
                .filter(r -> r.id().equals("load")).findFirst().orElseThrow();
        assertEquals(SetupCheck.State.FAIL, load.state());
        // no board: an empty slot says why it is locked
        menu = openCarried(ModItems.computer(ComputerKind.LAPTOP, 1));
        // A laptop with no parts has no board, so its empty slot 1 is locked, and hovering shows
        // why.
        assertTrue(hover(menu.slots.get(1)).contains(text("gui.laptopmod.locked.no_board")));
    }

    @Test
    void c12_starvedTowerSaysSo() {
        BlockPos o = area();
        // 100 FE in the UPS is too little for the desktop's load, so after the first check the
        // grid state is GRID_STARVED.
        assertEquals(LaptopBlockEntity.GRID_STARVED, placedDesktop(o, 100).grid());
        var power = PartsPanel.rows(openPlaced(o)).stream()
                .filter(r -> r.id().equals("power")).findFirst().orElseThrow();
        // The power row's detail carries the starved reason key, which is what the parts panel
        // shows.
        assertEquals("gui.laptopmod.check.power.fail_starved", ((TranslatableContents) power.detail().getContents()).getKey());
    }

    @Test
    void c13_bootIntoTheDesktop() {
        area();
        LaptopMenu menu = openCarried(laptop(12));
        // A charge of 12 is enough to boot but runs out soon after, which the end of this test
        // relies on.
        assertEquals(40, menu.bootTotal());
        while (menu.bootProgress() < 20) tick(1);
        assertTrue(String.join("", mc().renderFrame(0, 0).texts())
                .contains(Component.translatable("gui.laptopmod.loading", 50).getString()));
        assertFalse(menu.osView);
        // 21 more ticks carry progress past the 40 total, so the boot ends.
        tick(21);
        assertTrue(menu.booted());
        assertTrue(menu.osView, "the OS boots to its desktop");
        // the battery runs flat while unlocked: the shell is left and the parts view returns
        for (int i = 0; i < 100 && menu.powered(); i++) tick(1);
        // One more tick lets the power-off state reach the client menu.
        tick(1);
        assertFalse(menu.powered());
        assertFalse(menu.osView);
    }

    @Test
    void c14_keepPlacedComputerRunning() {
        BlockPos o = area();
        LaptopBlockEntity be = placedDesktop(o, 50_000);
        assertEquals(0, be.status(), "running");
        assertEquals(LaptopBlockEntity.GRID_OK, be.grid());
        int load = be.gridLoad(), stored = ups(o).getEnergyStored();
        // The block entity's reported load is the grid watts of its parts.
        assertEquals(LaptopStorage.gridWatts(be.parts()), load);
        tick(20);
        // Between two checks 20 ticks apart the UPS loses exactly one load's worth: if the load
        // were 50, 50,000 stored would fall to 49,950.
        assertEquals(stored - load, ups(o).getEnergyStored(), "a second's worth of the load per check");
        // no power box: status 9 and a critical notice on the computer
        player().gameMode.destroyBlock(o.east());
        tick(20);
        assertEquals(9, be.status());
        // Reads the first entry of the notification log kept in the computer's OS data.
        var notice = NotificationLog.entries(Notifications.log(
                OsData.get(be.getComputer()))).get(0);
        assertEquals("stop_no_power", notice.getString("key"));
        // The severity is stored as the enum ordinal in a byte, so the ordinal is compared.
        assertEquals(Notifications.Severity.CRITICAL.ordinal(), notice.getByte("sev"));
        assertTrue(notice.getString("msg").contains("os.laptopmod.notify.no_power"));
    }

    @Test
    void c15_sleepShutDownResumeLock() {
        BlockPos o = area();
        // a laptop drains its battery by its watts, in whole units once a second
        LaptopMenu menu = openCarried(laptop(3000));
        int before = BatteryItem.getCharge(menu.batteryStack());
        while (BatteryItem.getCharge(menu.batteryStack()) == before) tick(1);
        // rest holds the unspent part between seconds. Each second adds watts × 100, takes off
        // rest / 1800 whole units and keeps the remainder. For 10 watts: 1000 gives 0 units and
        // keeps 1000, then 2000 gives 1 unit and keeps 200.
        int rest = 0, charge = before;
        for (int second = 0; second < 3; second++) {
            rest += menu.watts() * 100;
            charge -= rest / 1800;
            rest %= 1800;
            assertEquals(charge, BatteryItem.getCharge(menu.batteryStack()));
            tick(20);
        }
        // closed with lid sleep turned off in the settings: the next opening boots cold
        while (!menu.booted()) tick(1);
        var settings = new CompoundTag();
        settings.putBoolean("lidSleep", false);
        os(menu, "settings", settings);
        player().closeContainer();
        // The same laptop is reopened from the main hand after lid sleep was turned off.
        menu = openCarried(player().getMainHandItem());
        // Progress below the total means the boot began again from the start.
        assertTrue(menu.bootProgress() < menu.bootTotal(), "cold boot");
        player().closeContainer();
        // a desktop slept and reopened skips its boot
        placedDesktop(o, 50_000);
        menu = openPlaced(o);
        while (!menu.booted()) tick(1);
        var sleep = new CompoundTag();
        sleep.putBoolean("sleep", true);
        os(menu, "power", sleep);
        // A sleep power action closes the menu on the server, leaving the player in their
        // inventory menu.
        assertSame(player().inventoryMenu, player().containerMenu, "sleep closes the computer");
        menu = openPlaced(o);
        // Reopening the slept desktop shows it booted at once.
        assertTrue(menu.booted(), "resumed without a boot");
        // locked: the file and card slots refuse input
        var password = new CompoundTag();
        // A password is set first, and the lock action then locks the computer.
        password.putString("new", "pw");
        os(menu, "password", password);
        os(menu, "lock", new CompoundTag());
        assertTrue(menu.locked());
        player().getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 10));
        player().getInventory().setItem(10, new ItemStack(BuiltInRegistries.ITEM.get(id("wifi_card"))));
        // The slot list is copied so the loop reads a fixed list. Each non-empty slot of the
        // client player's inventory is shift-clicked, as a player moving items in does.
        for (var slot : List.copyOf(menu.slots))
            if (slot.container == mc().player.getInventory() && slot.hasItem())
                mc().gameMode.handleInventoryMouseClick(menu.containerId, slot.index, 0, ClickType.QUICK_MOVE, mc().player);
        // All ten cobblestone stay in the inventory, and the wifi card stays too, so the locked
        // menu took neither.
        assertEquals(10, player().getInventory().getItem(9).getCount());
        assertFalse(player().getInventory().getItem(10).isEmpty());
    }

    /** The tooltip lines the item adds for the stack, as the host asks for them on hover: "key[args]" each. */
    private static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        // appendHoverText is called directly with a NORMAL (non-advanced) flag, so the lines are
        // only those the item adds itself.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.of(mc().level), lines,
                TooltipFlag.NORMAL);
        // Translatable lines become "key[args]" through Arrays.toString, so
        // "tooltip.laptopmod.tier[3]" means key tooltip.laptopmod.tier with the single argument 3;
        // other lines use their plain text.
        return lines.stream().map(l -> l.getContents() instanceof TranslatableContents t
                ? t.getKey() + Arrays.toString(t.getArgs()) : l.getString()).toList();
    }

    @Test
    void c16_readSpecsInTooltips() {
        ItemStack ram = new ItemStack(BuiltInRegistries.ITEM.get(id("ram_3_64mb")));
        // containsAll allows other lines in the tooltip, so the test checks only these lines and
        // not their order.
        assertTrue(tooltip(ram).containsAll(List.of("tooltip.laptopmod.tier[3]", "tooltip.laptopmod.fits_boards[3-4]",
                "tooltip.laptopmod.ram.size[64 MB]", "tooltip.laptopmod.ram.speed[1066]", "tooltip.laptopmod.ram.limit[476]",
                "tooltip.laptopmod.watts[3]")));
        assertTrue(tooltip(new ItemStack(BuiltInRegistries.ITEM.get(id("hdd_25")))).containsAll(List.of("tooltip.laptopmod.tier[5]",
                "tooltip.laptopmod.drive.size[24 TB]", "tooltip.laptopmod.slots[1500]", "tooltip.laptopmod.watts[12]")));
        assertTrue(tooltip(new ItemStack(BuiltInRegistries.ITEM.get(id("liquid_cooler_20")))).containsAll(List.of(
                "tooltip.laptopmod.tier[5]", "tooltip.laptopmod.cooler.capacity[1820]", "tooltip.laptopmod.watts[40]")));
        ItemStack cpu = ModItems.part(ComputerKind.DESKTOP, PartType.CPU, 3);
        // Setting wear directly makes the health line report the value compared below.
        cpu.set(ModComponents.WEAR.get(), 8050);
        assertTrue(tooltip(cpu).contains("tooltip.laptopmod.health.wear[20]"));
        // an out-of-range window is clamped
        assertEquals("5", PartRules.tierRange(6, 9));
        // hovering the stack in an open screen shows those lines
        area();
        LaptopMenu menu = openCarried(laptop(0));
        player().getInventory().setItem(9, ram);
        tick(1);
        // The client inventory slot holding the RAM is found by comparing the stack instance, so
        // the right slot is hovered wherever the menu places it.
        var slot = menu.slots.stream().filter(sl -> sl.container == mc().player.getInventory() && sl.getItem() == mc().player.getInventory().getItem(9))
                .findFirst().orElseThrow();
        // Rendered text is compared, so the argument 476 must appear in the line drawn.
        assertTrue(hover(slot).contains(Component.translatable("tooltip.laptopmod.ram.limit", 476).getString()));
    }

    @Test
    void c17_overridePartStatsByDataPack() throws IOException {
        area();
        // Files under world/datapacks/c17 form a data pack that /reload picks up.
        Path pack = FMLPaths.GAMEDIR.get().resolve("world/datapacks/c17");
        Path file = pack.resolve("data/c17/part_specs/specs.json");
        Files.createDirectories(file.getParent());
        var cpu = (com.ralberen.laptopmod.item.PartItem) BuiltInRegistries.ITEM.get(id("desktop_cpu_celerix_g4900"));
        ItemStack desktop = ModCreativeTabs.loadedComputer(ComputerKind.DESKTOP, 1);
        List<ItemStack> parts = LaptopStorage.readParts(desktop);
        parts.set(LaptopStorage.CPU_FIRST, new ItemStack(cpu));
        LaptopStorage.writeParts(desktop, parts);
        openCarried(desktop);
        var menu = (LaptopMenu) player().containerMenu;
        // The built-in screen rate and CPU item capacity are saved, so later checks can show what
        // changed and what came back.
        int hz = com.ralberen.laptopmod.item.PartSpecs.screenHz(1, 0), items = cpu.cpuItems();
        assertEquals(items, menu.capacity(), "the CPU bounds the capacity");
        try {
            // The JSON mixes valid rows with an unknown top-level key, an unknown part field, a
            // part id that is not registered and a two-value screen_hz row, none of which may stop
            // the reload.
            Files.writeString(file, "{\"battery_wh\":[1,2,3,4,5],\"screen_hz\":[1,2],\"nope\":[1],\"parts\":"
                    + "{\"desktop_cpu_celerix_g4900\":{\"watts\":65,\"items\":40,\"nope\":1},\"no_such_part\":{\"watts\":1}}}");
            player().setPermissionLevel(4); // the operator, as the launcher made the single-player owner
            assertTrue(command("/reload").failures.isEmpty());
            // The five-value battery row took effect, so row index 0 for tier 1 now reads 1.
            assertEquals(1, com.ralberen.laptopmod.item.PartSpecs.batteryWh(1, 0));
            assertEquals(65, cpu.watts());
            // The two-value screen_hz row was skipped, so the screen rate keeps its earlier value.
            assertEquals(hz, com.ralberen.laptopmod.item.PartSpecs.screenHz(1, 0), "the wrong-length row is skipped");
            // The menu opened before the reload sees the new capacity of 40 without being
            // reopened.
            assertEquals(40, menu.capacity(), "an open computer sees the new figures");
        } finally {
            try (var walk = Files.walk(pack)) {
                // Reverse order of paths puts files before their folders, so each folder is empty
                // by the time it is deleted.
                for (Path f : walk.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(f);
            }
            // Reloading without the pack brings back the built-in values that the checks below
            // look for.
            command("/reload");
        }
        assertEquals(40, com.ralberen.laptopmod.item.PartSpecs.batteryWh(1, 0), "the built-in values are back");
        assertEquals(items, cpu.cpuItems());
    }

    /** What the assembly screen sends for an action on the case at {@code pos}. */
    private static void assembly(String action, BlockPos pos, int slot, int inv) {
        // slot and inv are menu-independent indices; -1 is passed where the action needs neither.
        PacketDistributor.sendToServer(
                new AssemblyActionPayload(action, pos, slot, inv));
        tick(1);
    }

    @Test
    void c18_fitAndRemovePartsWithAScrewdriver() {
        BlockPos o = area();
        ItemStack desktop = ModItems.computer(ComputerKind.DESKTOP, 3);
        List<ItemStack> parts = LaptopStorage.readParts(desktop);
        // A tier-3 desktop gets a specific board in slot 0, which decides the socket and tier
        // rules tested below.
        parts.set(0, new ItemStack(BuiltInRegistries.ITEM.get(id("desktop_motherboard_b860_asor_tuf_gaming_b860_plus"))));
        LaptopStorage.writeParts(desktop, parts);
        hold(desktop);
        useOn(o.below(), Direction.UP);
        player().moveTo(o.getX() + 0.5, o.getY(), o.getZ() - 1.5, 0, 0);
        // hold() returns the stack now in the hand, so its damage can be read after each action.
        ItemStack driver = hold(new ItemStack(ModItems.SCREWDRIVER.get()));
        useOn(o, Direction.NORTH);
        tick(1);
        assertInstanceOf(AssemblyScreen.class, mc().screen);
        // The block is marked as having an open assembly session.
        assertTrue(AssemblySession.busy(o));
        // every screw out: the case opens and the screwdriver wears by one
        assembly("open", o, -1, -1);
        assertTrue(((LaptopBlockEntity) level().getBlockEntity(o)).caseOpen());
        assertEquals(1, driver.getDamageValue());
        // the screwdriver used again on the open case keeps the session: no second wear
        useOn(o, Direction.NORTH);
        tick(1);
        assembly("open", o, -1, -1);
        assertEquals(1, driver.getDamageValue());
        var inv = player().getInventory();
        inv.setItem(9, ModItems.part(ComputerKind.DESKTOP, PartType.CPU, 1));
        // A tier-1 CPU in the tier-3 board's slot 1 is refused for its low tier.
        assembly("install", o, 1, 9);
        // The message arguments are the part's tier, the rendered slot name and the board's tier.
        assertEquals("gui.laptopmod.reject.tier_low[1, " + text("gui.laptopmod.part.cpu") + ", 3]", lastMessage());
        inv.setItem(9, new ItemStack(BuiltInRegistries.ITEM.get(id("desktop_cpu_corex_i5_13600k"))));
        // This CPU is refused for a socket that doesn't match the board.
        assembly("install", o, 1, 9);
        assertEquals("gui.laptopmod.reject.socket[LGA1851, Core Ultra 2, Core Ultra 2, gen 13]", lastMessage());
        inv.setItem(10, ModItems.bestRam(ComputerKind.DESKTOP, 3));
        // RAM goes from inventory slot 10 into part slot 5.
        assembly("install", o, 5, 10);
        var be = (LaptopBlockEntity) level().getBlockEntity(o);
        assertFalse(be.parts().get(5).isEmpty(), "the RAM went in");
        // The inventory slot is empty afterwards, so the part was moved rather than copied.
        assertTrue(inv.getItem(10).isEmpty());
        // the board comes out last
        assembly("remove", o, 0, -1);
        assertEquals("message.laptopmod.assembly.board_last", lastMessageKey());
        // Removing the RAM by its slot works, which leaves it empty.
        assembly("remove", o, 5, -1);
        assertTrue(be.parts().get(5).isEmpty());
        // Closing the case ends the session and the case is closed.
        assembly("close", o, -1, -1);
        assertFalse(be.caseOpen());
    }

    @Test
    void c8_creativeTabHoldsReadyBuiltComputers() {
        var tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("main"));
        // The tab's contents are built before they are read, as the host does when showing it.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, null));
        // The first tier-3 desktop whose slot 0 holds a board is taken, which skips empty cases.
        ItemStack desktop = tab.getDisplayItems().stream()
                .filter(s -> s.getItem() instanceof ComputerItem c && c.kind == ComputerKind.DESKTOP && c.tier == 3
                        && !LaptopStorage.readParts(s).get(0).isEmpty())
                .findFirst().orElseThrow();
        List<ItemStack> parts = LaptopStorage.readParts(desktop);
        assertSame(ModItems.part(ComputerKind.DESKTOP, PartType.MOTHERBOARD, 3).getItem(), parts.get(0).getItem());
        assertFalse(parts.get(1).isEmpty(), "a CPU");
        assertFalse(parts.get(4).isEmpty(), "PSU in slot 4");
        // Index 20 is a second PSU slot, which stays empty in a desktop.
        assertTrue(parts.get(20).isEmpty(), "a desktop board has one PSU slot");
        assertSame(ModItems.drive(DriveType.SSD, 14).getItem(), parts.get(9).getItem());
        assertSame(ModItems.cooler(CoolerType.FAN, 17).getItem(), parts.get(16).getItem());
        // storageIndex(1) maps the second storage bay to its index in the parts list.
        assertSame(ModItems.drive(DriveType.HDD, 14).getItem(), parts.get(LaptopStorage.storageIndex(1)).getItem());
        assertTrue(parts.get(14).isEmpty(), "a tier-3 desktop board has no M.2 slot");
        // The same integer form as in c12 shows this build stays within 80% of its PSU.
        assertTrue(LaptopStorage.watts(parts) * 100 <= ComputerStatus.psuRating(parts) * 80);
        // The build's heat is no more than its cooling, so it is balanced.
        assertTrue(LaptopStorage.heat(parts) <= LaptopStorage.cooling(parts));
        // the electronics tab: one preset IC per preset name, carrying its truth table
        var electronics = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("electronics"));
        electronics.buildContents(new CreativeModeTab.ItemDisplayParameters(true, null));
        // Only custom IC stacks are kept, in tab order.
        var ics = electronics.getDisplayItems().stream().filter(st -> st.is(ModElectronics.CUSTOM_IC.get())).toList();
        var presets = List.of(CustomIcBlock.Presets.NAMES);
        assertEquals(6, presets.size());
        // Each IC stack carries the table of the preset at the same position, so the tab has one
        // IC per preset in name order.
        assertEquals(presets.stream().map(CustomIcBlock.Presets::table).toList(),
                ics.stream().map(st -> st.get(ModComponents.IC_TABLE.get())).toList());
    }

    @Test
    void c9_lookUpItemsAndBlocks() {
        assertEquals(id("bill_25"), BuiltInRegistries.ITEM.getKey(ModItems.money(2500)));
        // money() gives null for an amount with no matching note.
        assertNull(ModItems.money(5));
        assertEquals("grid_generator", ModBlocks.generatorId(GeneratorBlock.Type.GRID));
        int look = ModBlocks.mouseLook(BuiltInRegistries.BLOCK.get(id("mouse_rgb")));
        assertEquals(5, look);
        // Mouse look 5 set on the desk set gives a light level of 6.
        assertEquals(6, ModBlocks.DESK_SET.get().defaultBlockState()
                .setValue(DeskSetBlock.LOOK, look).getLightEmission());
        var e = assertThrows(IllegalArgumentException.class, () -> ModItems.part(ComputerKind.LAPTOP, PartType.CPU, 9));
        // An unknown tier throws IllegalArgumentException with this exact message.
        assertEquals("no laptop cpu of tier 9", e.getMessage());
    }

    @Test
    void c10_placeComputerAndPickItBack() {
        BlockPos o = area();
        ItemStack item = hold(new ItemStack(BuiltInRegistries.ITEM.get(id("desktop_t2_v2"))));
        // The copy keeps the stack's contents after placing uses up the held one.
        ItemStack placed = item.copy();
        assertTrue(useOn(o.below(), Direction.UP).consumesAction());
        var state = level().getBlockState(o);
        assertSame(ModBlocks.DESKTOP_CASE.get(), state.getBlock());
        assertEquals(2, state.getValue(TowerBlock.TIER));
        assertEquals(1, state.getValue(TowerBlock.STYLE));
        // The placed block entity holds a computer equal to the item, including its components.
        assertTrue(ItemStack.isSameItemSameComponents(placed, ((LaptopBlockEntity) level().getBlockEntity(o)).getComputer()));
        assertTrue(player().getMainHandItem().isEmpty(), "the item is used");
        // an entity in the way: FAIL, the item is kept
        hold(placed.copy());
        // The player is moved to stand on the target spot above o.offset(2, -1, 0), so they block
        // the placement.
        player().moveTo(o.getX() + 2.5, o.getY(), o.getZ() + 0.5, 0, 0);
        assertEquals(InteractionResult.FAIL, useOn(o.offset(2, -1, 0), Direction.UP));
        // A failed placement keeps the item in the hand.
        assertEquals(1, player().getMainHandItem().getCount());
        // breaking the block hands the computer back
        player().gameMode.destroyBlock(o);
        // The search box is inflated by 2 so drops that scatter slightly around o are still
        // counted.
        var drops = level().getEntitiesOfClass(ItemEntity.class, new AABB(o).inflate(2));
        assertEquals(1, drops.size());
        assertTrue(ItemStack.isSameItemSameComponents(placed, drops.get(0).getItem()));
        // a case set without an item (a command, a structure) rebuilds its computer from the state
        level().setBlock(o, state, 3);
        assertSame(placed.getItem(), ((LaptopBlockEntity) level().getBlockEntity(o)).getComputer().getItem());
    }

    @Test
    void c11_openCarriedComputer() {
        area();
        player().getInventory().setItem(3, ModItems.computer(ComputerKind.LAPTOP, 1));
        // The laptop sits in slot 3 while slot 0 is selected, so the key must find the computer
        // anywhere in the inventory, not only in the hand.
        player().getInventory().selected = 0;
        Keys.OPEN_LAPTOP.press();
        tick(1);
        LaptopMenu menu = assertInstanceOf(LaptopMenu.class, player().containerMenu);
        assertInstanceOf(LaptopScreen.class, mc().screen);
        var os = OsData.get(player().getInventory().getItem(3));
        // Opening records the player's UUID as the owner in the laptop's OS data.
        assertEquals(player().getUUID(), OsData.owner(os));
        // the slot holding the laptop is locked
        assertFalse(menu.slots.stream().filter(s -> s.container == player().getInventory() && s.getItem() == player().getInventory().getItem(3))
                .findFirst().orElseThrow().mayPickup(player()));
        // resetPlayer() empties the inventory, so the second key press has nothing to open.
        resetPlayer();
        // nothing carried
        Keys.OPEN_LAPTOP.press();
        tick(1);
        // With no computer carried, the key only sends a message.
        assertEquals("message.laptopmod.open_laptop.none", lastMessageKey());
    }

    /** A placed device broken in survival with a diamond pickaxe drops itself, once. */
    @Test
    void c19_brokenDevicesDropThemselves() {
        BlockPos o = area();
        // The test runs in survival, because drops depend on the game mode.
        assertEquals(GameType.SURVIVAL, player().gameMode.getGameModeForPlayer());
        // a wide monitor (its wings beside it), a gate, a ceiling lamp hung under a block, an ATM
        Item monitor = BuiltInRegistries.ITEM.get(id("monitor_gaming_t5"));
        // A wide monitor places wing blocks beside the screen, and the wing to the west is
        // checked.
        BlockPos screen = place(monitor, o.offset(3, 0, 8));
        BlockPos wing = screen.west();
        assertInstanceOf(MonitorWingBlock.class, level().getBlockState(wing).getBlock());
        ItemLike gate = ModElectronics.GATES.get(GateBlock.Kind.AND).get();
        BlockPos chip = place(gate, o.offset(7, 0, 8));
        BlockPos ceiling = o.offset(10, 3, 8);
        level().setBlock(ceiling, Blocks.STONE.defaultBlockState(), 3);
        Item lamp = BuiltInRegistries.ITEM.get(id("ceiling_dome_white"));
        hold(new ItemStack(lamp));
        // Using the lamp on the DOWN face of the stone block hangs it below the ceiling.
        useOn(ceiling, Direction.DOWN);
        BlockPos atm = place(ModItems.ATM.get(), o.offset(13, 0, 8));
        // The ATM fills two blocks, and the block above it is the upper half.
        assertEquals(DoubleBlockHalf.UPPER, level().getBlockState(atm.above()).getValue(AtmBlock.HALF));
        // broken by the monitor's wing, the chip, the lamp and the ATM's upper half: each drops its item once
        record Broken(BlockPos hit, BlockPos block, Item item) {}
        var box = new AABB(o).inflate(16);
        for (Broken b : List.of(new Broken(wing, screen, monitor), new Broken(chip, chip, gate.asItem()),
                new Broken(ceiling.below(), ceiling.below(), lamp), new Broken(atm.above(), atm, ModItems.ATM.get()))) {
            // Each device's block key matches its item's key.
            assertEquals(BuiltInRegistries.ITEM.getKey(b.item()), BuiltInRegistries.BLOCK.getKey(level().getBlockState(b.block()).getBlock()));
            // Item entities from earlier breaks are cleared, so each count covers only this break.
            level().getEntitiesOfClass(ItemEntity.class, box).forEach(ItemEntity::discard);
            hold(new ItemStack(Items.DIAMOND_PICKAXE));
            player().gameMode.destroyBlock(b.hit());
            // Breaking one part of a multi-block device removes both the part hit and the main
            // block.
            assertTrue(level().getBlockState(b.hit()).isAir() && level().getBlockState(b.block()).isAir(), b.item() + " gone");
            // Counts are summed over all matching entities, so two single drops would also fail
            // the check.
            assertEquals(1, level().getEntitiesOfClass(ItemEntity.class, box).stream()
                    .filter(e -> e.getItem().is(b.item())).mapToInt(e -> e.getItem().getCount()).sum(), b.item() + " dropped once");
        }
    }
}
