package com.ralberen.laptopmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.MonitorBlock;
import com.ralberen.laptopmod.block.PlacedPartBlock;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.client.LaptopAnimation;
import com.ralberen.laptopmod.client.LaptopScreen;
import com.ralberen.laptopmod.client.ServerPoolScreen;
import com.ralberen.laptopmod.client.TerminalScreen;
import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.item.PartHealth;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.item.UsbItem;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.menu.ServerPoolMenu;
import com.ralberen.laptopmod.menu.TerminalMenu;
import com.ralberen.laptopmod.net.AssemblyActionPayload;
import com.ralberen.laptopmod.net.DeviceListPayload;
import com.ralberen.laptopmod.net.OsPayload;
import com.ralberen.laptopmod.net.ServerListPayload;
import com.ralberen.laptopmod.os.NotificationLog;
import com.ralberen.laptopmod.os.Notifications;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModCreativeTabs;
import com.ralberen.laptopmod.registry.ModHardware;
import com.ralberen.laptopmod.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs C19-C37 of the core computers area, each started as a player starts it. */
class ComputerUseJobsTest extends HostTest {

    @AfterEach
    void reset() {
        player().closeContainer();
        player().getInventory().clearContent();
    }

    /** A fresh area's spot right in front of the player, within reach of every use. */
    private static BlockPos spot() {
        return area().offset(8, 0, 1);
    }

    /** Places a ready-built computer on the floor at {@code at} by using its item, as a player does. */
    private static BlockPos place(ComputerKind kind, int tier, BlockPos at) {
        return place(ModCreativeTabs.loadedComputer(kind, tier), at);
    }

    /** Right-clicks a placed computer with an empty hand; returns the client's menu. */
    private static LaptopMenu open(BlockPos pos) {
        hold(ItemStack.EMPTY);
        useOn(pos, Direction.NORTH);
        return (LaptopMenu) mc().player.containerMenu;
    }

    /** Opens a placed computer and waits for its OS to boot; returns the server's menu. */
    private static LaptopMenu boot(BlockPos pos) {
        open(pos);
        LaptopMenu menu = (LaptopMenu) player().containerMenu;
        for (int i = 0; i < 1000 && !menu.booted(); i++) tick(1);
        assertTrue(menu.booted(), "the computer booted");
        return menu;
    }

    /** Sends an OS action from the open computer screen, as its apps do; returns the client's menu with the answers. */
    private static LaptopMenu os(String action, CompoundTag data) {
        LaptopMenu menu = (LaptopMenu) mc().player.containerMenu;
        PacketDistributor.sendToServer(new OsPayload(menu.containerId, action, data));
        receive();
        return menu;
    }

    /** A ready-built computer whose part in {@code slot} has gone through {@code edit}. */
    private static ItemStack computer(ComputerKind kind, int tier, int slot, UnaryOperator<ItemStack> edit) {
        ItemStack c = ModCreativeTabs.loadedComputer(kind, tier);
        List<ItemStack> parts = new ArrayList<>(LaptopStorage.readParts(c));
        parts.set(slot, edit.apply(parts.get(slot)));
        LaptopStorage.writeParts(c, parts);
        return c;
    }

    private static ItemStack mod(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("laptopmod", id)));
    }

    /** Places the given computer item on the floor at {@code at}, as a player does. */
    private static LaptopBlockEntity placeComputer(ItemStack computer, BlockPos at) {
        place(computer, at);
        return (LaptopBlockEntity) level().getBlockEntity(at);
    }

    /** A ready-built computer whose files hold the given stacks. */
    private static ItemStack withFiles(ComputerKind kind, int tier, ItemStack... files) {
        ItemStack c = ModCreativeTabs.loadedComputer(kind, tier);
        LaptopStorage.writeStorage(c, List.of(files));
        return c;
    }

    private static int capacity(ItemStack computer) {
        return OsData.fileCapacity(computer, LaptopStorage.readParts(computer));
    }

    private static int files(LaptopBlockEntity be, Item item) {
        return LaptopStorage.readStorage(be.getComputer()).stream().filter(f -> f.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /** Sends a screwdriver-assembly action from the client, as the assembly screen does. */
    private static void assembly(String action, BlockPos pos, int slot, int inv) {
        PacketDistributor.sendToServer(new AssemblyActionPayload(action, pos, slot, inv));
    }

    /** Uses a screwdriver on a placed computer and unscrews its case. */
    private static void openCase(BlockPos pos) {
        hold(new ItemStack(ModItems.SCREWDRIVER.get()));
        useOn(pos, Direction.NORTH);
        assembly("open", pos, 0, 0);
    }

    /** Shift-clicks a slot of the open screen's menu, as the screen does. */
    private static void shiftClick(int slot) {
        mc().gameMode.handleInventoryMouseClick(mc().player.containerMenu.containerId, slot, 0, ClickType.QUICK_MOVE, mc().player);
    }

    private static ItemStack card(ExpansionItem.Card card) {
        return new ItemStack(ModItems.CARDS.get(card).get());
    }

    private static void click(int slot, int button, ClickType type) {
        mc().gameMode.handleInventoryMouseClick(mc().player.containerMenu.containerId, slot, button, type, mc().player);
    }

    /** Menu slot of main-inventory slot {@code i} (9..35) in a computer screen. */
    private static final int INV = 22 + LaptopMenu.PAGE_SIZE - 9;

    /** The player's inventory slot holding the item, -1 if none. */
    private static int slotOf(net.minecraft.world.item.Item item) {
        for (int i = 0; i < player().getInventory().getContainerSize(); i++)
            if (player().getInventory().getItem(i).is(item)) return i;
        return -1;
    }

    /**
     * Two servers on either side of a cable at {@code cable}, a UPS and a 1st-tier monitor on its other sides;
     * runs 40 ticks so the servers start.
     */
    private static LaptopBlockEntity[] servers(BlockPos cable, ItemStack a, ItemStack b) {
        return servers(cable, a, b, 100_000);
    }

    private static LaptopBlockEntity[] servers(BlockPos cable, ItemStack a, ItemStack b, int fe) {
        LaptopBlockEntity[] out = {placeComputer(a, cable.north()), null};
        place(new ItemStack(ModItems.CABLE.get()), cable);
        out[1] = b == null ? null : placeComputer(b, cable.south());
        place(ups(fe), cable.east());
        place(mod("monitor_office_t1"), cable.west());
        tick(40);
        return out;
    }

    /** Clicks the desktop's first icon, the file explorer, on the booted computer's screen. */
    private static void filesView() {
        tick(2);
        LaptopScreen screen = (LaptopScreen) mc().screen;
        assertTrue(((LaptopMenu) mc().player.containerMenu).osView, "the OS boots to its desktop");
        screen.mouseClicked(screen.guiLeft() + 8 + 15, screen.guiTop() + 8 + 17, 0);
        screen.mouseReleased(screen.guiLeft() + 8 + 15, screen.guiTop() + 8 + 17, 0);
        assertTrue(!((LaptopMenu) mc().player.containerMenu).osView, "the file explorer shows");
    }

    private static void type(LaptopScreen screen, String text) {
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    private static Object[] lastArgs() {
        var m = player().messages.get(player().messages.size() - 1).text();
        return ((TranslatableContents) m.getContents()).getArgs();
    }

    @Test
    void c19_overclockCpuFromTheBios() {
        BlockPos at = place(ComputerKind.DESKTOP, 3, spot());
        open(at);
        int watts = ((LaptopMenu) player().containerMenu).watts();
        CompoundTag info = os("bios_oc", tag("slot", 1, "level", 5)).osAnswer("bios_info");
        ItemStack cpu = ((LaptopMenu) player().containerMenu).installedParts().get(1);
        assertEquals(3, PartHealth.overclock(cpu), "level 5 is clamped to the board's 3");
        assertEquals(1.45, PartHealth.ocLoad(cpu), 1e-9);
        assertEquals(3, info.getList("parts", 10).getCompound(0).getInt("oc"), "the BIOS readout shows it");
        assertTrue(((LaptopMenu) player().containerMenu).watts() > watts, "overclocking costs watts");
    }

    @Test
    void c20_placedComputerAgesItsParts() {
        // A laptop whose CPU is one step from failing runs on its battery for two ageing periods:
        // the first pass only records the time, the second wears the CPU out.
        LaptopBlockEntity be = placeComputer(computer(ComputerKind.LAPTOP, 3, 1, s -> PartHealth.withWear(s, 9999)),
                spot());
        tick(2 * LaptopBlockEntity.AGE_TICKS + 40);
        assertEquals(10000, PartHealth.wear(be.parts().get(1)), "the CPU failed");
        List<CompoundTag> log = NotificationLog.entries(Notifications.log(OsData.get(be.getComputer())));
        assertTrue(log.stream().anyMatch(e -> e.getString("key").equals("part_broken1") && e.getByte("sev") == 2),
                "a critical notice keyed part_broken1: " + log);
    }

    @Test
    void c21_serviceWornParts() {
        // Repair kit with a worn CPU in the other hand: 60% of full wear comes off.
        ItemStack cpu = LaptopStorage.readParts(ModCreativeTabs.loadedComputer(ComputerKind.DESKTOP, 3)).get(1);
        hold(new ItemStack(ModHardware.REPAIR_KIT.get()));
        player().setItemInHand(InteractionHand.OFF_HAND, PartHealth.withWear(cpu, 8000));
        useItem();
        assertEquals(2000, PartHealth.wear(player().getOffhandItem()));
        assertTrue(player().getMainHandItem().isEmpty(), "the kit is used up");

        // Air duster with a dusty cooler in the other hand: dust 700 -> 0, one durability spent.
        ItemStack cooler = LaptopStorage.readParts(ModCreativeTabs.loadedComputer(ComputerKind.DESKTOP, 3)).get(16);
        hold(new ItemStack(ModHardware.AIR_DUSTER.get()));
        player().setItemInHand(InteractionHand.OFF_HAND, PartHealth.withDust(cooler, 700));
        useItem();
        assertEquals(0, PartHealth.dust(player().getOffhandItem()));
        assertEquals(1, player().getMainHandItem().getDamageValue());
        player().setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);

        // Repair kit on a placed computer with a failed CPU: 10000 -> 4000, and it runs again.
        LaptopBlockEntity be = placeComputer(computer(ComputerKind.LAPTOP, 3, 1, s -> PartHealth.withWear(s, 10000)),
                spot());
        hold(new ItemStack(ModHardware.REPAIR_KIT.get()));
        useOn(be.getBlockPos(), Direction.NORTH);
        assertEquals(4000, PartHealth.wear(be.parts().get(1)));
        assertEquals(0, be.status(), "it runs again");
    }

    @Test
    void c22_powerSaverCutsTheDraw() {
        // A desktop's saver is taken out and fitted again with the screwdriver.
        LaptopBlockEntity be = placeComputer(ModCreativeTabs.loadedComputer(ComputerKind.DESKTOP, 3), spot());
        BlockPos pos = be.getBlockPos();
        openCase(pos);
        assembly("remove", pos, 21, 0);
        int raw = LaptopStorage.watts(be.parts());
        int inv = slotOf(ModItems.POWER_SAVERS.get(2).get());
        assembly("install", pos, 21, inv);
        assembly("close", pos, 0, 0);
        assertEquals(13, LaptopStorage.saverPercent(be.parts()), "a tier-3 saver saves 13%");
        assertEquals(raw - raw * 13 / 100, LaptopStorage.watts(be.parts()));
        assertEquals(raw, LaptopStorage.rawWatts(be.parts()));
    }

    @Test
    void c23_fitExpansionCards() {
        LaptopBlockEntity be = placeComputer(ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 3), spot());
        open(be.getBlockPos());
        var inv = player().getInventory();
        inv.setItem(9, card(ExpansionItem.Card.WIFI));
        inv.setItem(10, card(ExpansionItem.Card.NETWORK));
        inv.setItem(11, card(ExpansionItem.Card.WEBCAM));
        inv.setItem(12, card(ExpansionItem.Card.WIFI));
        for (int i = 9; i <= 12; i++) shiftClick(INV + i);
        player().closeContainer();
        List<ItemStack> cards = OsData.expansions(be.getComputer());
        assertEquals(List.of(ExpansionItem.Card.WIFI, ExpansionItem.Card.NETWORK, ExpansionItem.Card.WEBCAM),
                cards.stream().map(c -> ((ExpansionItem) c.getItem()).card).toList());
        assertTrue(inv.getItem(9).isEmpty() && inv.getItem(10).isEmpty() && inv.getItem(11).isEmpty());
    }

    @Test
    void c24_storeAndTakeFiles() {
        // Files hold stone, 40 cobblestone and 30 dirt, with room for 80 more items.
        ItemStack computer = ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 3);
        int cap = OsData.fileCapacity(computer, LaptopStorage.readParts(computer));
        LaptopStorage.writeStorage(computer, List.of(new ItemStack(Items.STONE, cap - 150),
                new ItemStack(Items.COBBLESTONE, 40), new ItemStack(Items.DIRT, 30)));
        LaptopBlockEntity be = placeComputer(computer, spot());
        LaptopMenu menu = boot(be.getBlockPos());
        var inv = player().getInventory();
        inv.setItem(9, new ItemStack(Items.DIRT, 64));
        inv.setItem(10, new ItemStack(Items.DIRT, 64));
        shiftClick(INV + 9);
        shiftClick(INV + 10);
        assertEquals(48, inv.getItem(10).getCount(), "the dirt cell grows only to 110: 16 of the second stack fit");
        assertEquals(cap, menu.usedItems());
        // The files re-sort by count (dirt now second); shift+right-click on the dirt takes 10.
        click(22 + 1, 1, ClickType.QUICK_MOVE);
        assertEquals(48 + 10, inv.countItem(Items.DIRT));
        player().closeContainer();
        List<ItemStack> files = LaptopStorage.readStorage(be.getComputer());
        assertEquals(List.of("stone " + (cap - 150), "dirt 100", "cobblestone 40"), files.stream().filter(f -> !f.isEmpty())
                .map(f -> f.getItem().toString().replace("minecraft:", "") + " " + f.getCount()).toList());
    }

    @Test
    void c25_searchAndScrollFiles() {
        ItemStack computer = ModCreativeTabs.loadedComputer(ComputerKind.DESKTOP, 3);
        LaptopStorage.writeStorage(computer, List.of(new ItemStack(Items.DIRT, 1234), new ItemStack(Items.DIAMOND, 20)));
        BlockPos pos = spot();
        place(ups(100_000), pos.east());
        place(mod("monitor_office_t3"), pos.west());
        placeComputer(computer, pos);
        LaptopMenu menu = boot(pos);
        filesView();
        LaptopScreen screen = (LaptopScreen) mc().screen;
        assertTrue(mc().renderFrame(0, 0).texts().contains("1.2k"), "1234 dirt show as 1.2k");

        // Typed into the search box: ">10" needs a CODING monitor, so here it is plain text and nothing matches.
        screen.mouseClicked(screen.getGuiLeft() + LaptopMenu.gridX(ComputerKind.DESKTOP) + 2, screen.getGuiTop() + 8, 0);
        type(screen, "dia >10");
        tick(1);
        assertEquals(0, menu.visibleSlots());
        for (int i = 0; i < 4; i++) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        tick(1);
        assertEquals(1, menu.visibleSlots(), "\"dia\" finds the diamonds");
        assertTrue(menu.slots.get(22).getItem().is(Items.DIAMOND));

        // Cleared again, the 1500 file slots make 167 rows; dragging the handle to the middle of
        // the scrollbar scrolls to the middle row.
        for (int i = 0; i < 3; i++) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        tick(1);
        int track = screen.getGuiLeft() + LaptopMenu.gridX(ComputerKind.DESKTOP) + 162 + 4 - 1;
        screen.mouseClicked(track + 1, screen.getGuiTop() + 20 + 54, 0);
        tick(1);
        assertEquals(Math.round(0.5 * menu.maxScroll()), menu.scroll());
    }

    @Test
    void c26_hoppersAndPipesMoveFiles() {
        // A laptop with 10 items of room takes 10 of 64 cobblestone and hands 54 back.
        int cap = capacity(ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1));
        BlockPos pos = spot();
        LaptopBlockEntity laptop = placeComputer(withFiles(ComputerKind.LAPTOP, 1, new ItemStack(Items.DIRT, cap - 10)), pos);
        tick(40);
        IItemHandler pipe = level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        assertEquals(54, pipe.insertItem(0, new ItemStack(Items.COBBLESTONE, 64), false).getCount());
        assertEquals(10, files(laptop, Items.COBBLESTONE));

        // A server with the same room passes the rest to the next server on its cable.
        cap = capacity(ModCreativeTabs.loadedComputer(ComputerKind.SERVER, 1));
        LaptopBlockEntity[] servers = servers(pos.offset(0, 0, 2),
                withFiles(ComputerKind.SERVER, 1, new ItemStack(Items.DIRT, cap - 10)), ModCreativeTabs.loadedComputer(ComputerKind.SERVER, 1));
        LaptopBlockEntity a = servers[0], b = servers[1];
        IItemHandler hopper = level().getCapability(Capabilities.ItemHandler.BLOCK, a.getBlockPos(), Direction.UP);
        assertTrue(hopper.insertItem(0, new ItemStack(Items.COBBLESTONE, 64), false).isEmpty());
        assertEquals(10, files(a, Items.COBBLESTONE));
        assertEquals(54, files(b, Items.COBBLESTONE));
    }

    @Test
    void c27_usbStickMovesFiles() {
        LaptopBlockEntity be = placeComputer(withFiles(ComputerKind.LAPTOP, 3, new ItemStack(Items.COBBLESTONE, 300)), spot());
        tick(40);
        ItemStack usb = hold(new ItemStack(ModItems.USB_DRIVE.get()));
        useOn(be.getBlockPos(), Direction.NORTH);
        assertEquals(256, UsbItem.count(usb));
        assertEquals(44, files(be, Items.COBBLESTONE));
        assertEquals("message.laptopmod.usb_moved", lastKey());
        assertEquals(256, lastArgs()[0]);
        useOn(be.getBlockPos(), Direction.NORTH);
        assertEquals(0, UsbItem.count(usb));
        assertEquals(300, files(be, Items.COBBLESTONE), "the next click puts them back");
    }

    @Test
    void c28_chargeLaptopWithRedstone() {
        // A laptop with the tier-1 step-0 battery at 3000.
        ItemStack laptop = hold(computer(ComputerKind.LAPTOP, 1, LaptopStorage.BATTERY, b -> {
            ItemStack battery = mod(ComputerKind.partId(ComputerKind.LAPTOP, PartType.BATTERY, 1, 0));
            BatteryItem.setCharge(battery, 3000);
            return battery;
        }));
        assertEquals(4000, ((BatteryItem) LaptopStorage.readParts(laptop).get(LaptopStorage.BATTERY).getItem()).maxCharge());
        player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.REDSTONE, 5));
        player().setShiftKeyDown(true);
        useItem();
        player().setShiftKeyDown(false);
        assertEquals(4000, LaptopStorage.getCharge(laptop), "+1000 accepted (1200 offered)");
        assertEquals(4, player().getOffhandItem().getCount(), "one redstone used");
    }

    @Test
    void c29_chargingStandChargesOverCable() {
        // UPS, three cables, charging stand; an empty laptop put on it by hand for 200 ticks.
        BlockPos pos = spot();
        place(ups(100_000), pos);
        for (int z = 1; z <= 3; z++) place(new ItemStack(ModItems.CABLE.get()), pos.offset(0, 0, z));
        BlockPos stand = pos.offset(0, 0, 4);
        place(new ItemStack(ModItems.CHARGING_STAND.get()), stand);
        hold(computer(ComputerKind.LAPTOP, 1, LaptopStorage.BATTERY, b -> {
            BatteryItem.setCharge(b, 0);
            return b;
        }));
        useOn(stand, Direction.NORTH);
        assertTrue(player().getMainHandItem().isEmpty(), "the laptop sits on the stand");
        tick(200);
        useOn(stand, Direction.NORTH);
        int charge = LaptopStorage.getCharge(player().getMainHandItem());
        // 180 W for 10 s: 9 FE a tick, 1800 units a point, 180 * 10 * 100 / 1800 = 100 points, give or take a fifth.
        assertTrue(Math.abs(charge - 100) <= 22, "charge " + charge);
    }

    @Test
    void c30_placeWideMonitorWithWings() {
        BlockPos pos = spot();
        place(mod("monitor_gaming_t5"), pos);
        BlockState state = level().getBlockState(pos);
        MonitorSpecs.Monitor spec = ((MonitorBlock) state.getBlock()).spec;
        assertEquals(49.0, spec.inches());
        assertEquals("5120x1440", spec.resolution());
        assertEquals(265, spec.refreshHz());
        assertEquals(1.4, ComputerStatus.screenSpeed(spec.refreshHz()), 1e-9);
        assertEquals(13, state.setValue(MonitorBlock.POWERED, true).getLightEmission());
        assertEquals(16.0, ((MonitorBlock) state.getBlock()).overhang());
        Direction facing = state.getValue(MonitorBlock.FACING);
        assertTrue(level().getBlockState(MonitorBlock.side(pos, facing, -1)).is(ModBlocks.MONITOR_WING.get()));
        assertTrue(level().getBlockState(MonitorBlock.side(pos, facing, 1)).is(ModBlocks.MONITOR_WING.get()));

        // A 27-inch panel needs no wings.
        BlockPos small = pos.offset(0, 0, 3);
        place(mod("monitor_gaming_t3"), small);
        assertEquals(0.0, ((MonitorBlock) level().getBlockState(small).getBlock()).overhang());
        assertTrue(level().getBlockState(MonitorBlock.side(small, facing, -1)).isAir());
        assertTrue(level().getBlockState(MonitorBlock.side(small, facing, 1)).isAir());
    }

    @Test
    void c31_monitorLightsAndOpensItsComputer() {
        BlockPos pos = spot();
        LaptopBlockEntity laptop = placeComputer(ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 3), pos.offset(0, 0, 3));
        place(mod("monitor_office_t3"), pos);
        assertFalse(level().getBlockState(pos).getValue(MonitorBlock.POWERED));
        // Right-click the 24-inch screen: its computer opens; once the OS is up the screen lights.
        useOn(pos, Direction.NORTH);
        LaptopMenu menu = (LaptopMenu) player().containerMenu;
        assertTrue(menu.shows(laptop.getBlockPos()) && menu.remote());
        for (int i = 0; i < 400 && !level().getBlockState(pos).getValue(MonitorBlock.POWERED); i++) tick(1);
        assertTrue(menu.booted());
        assertEquals(5, level().getBlockState(pos).getLightEmission(), "lit at round(24 / 5)");
    }

    @Test
    void c32_browseServerPool() {
        BlockPos cable = spot().offset(0, 0, 2);
        servers(cable, withFiles(ComputerKind.SERVER, 1, new ItemStack(Items.COBBLESTONE, 100)),
                withFiles(ComputerKind.SERVER, 1, new ItemStack(Items.COBBLESTONE, 50)));
        useOn(cable.west(), Direction.NORTH);
        ServerPoolMenu menu = (ServerPoolMenu) mc().player.containerMenu;
        assertTrue(mc().screen instanceof ServerPoolScreen);
        for (int i = 0; i < 400 && !menu.booted(); i++) tick(1);
        assertEquals(2, menu.servers().size());
        assertEquals(150, menu.slots.get(0).getItem().getCount(), "one cell holds both servers' cobblestone");
        click(0, 0, ClickType.PICKUP);
        assertEquals(64, player().containerMenu.getCarried().getCount(), "a left click takes a stack");
        click(0, 0, ClickType.PICKUP);
        tick(2);
        click(0, 1, ClickType.PICKUP);
        assertEquals(75, player().containerMenu.getCarried().getCount(), "a right click takes half");
    }

    @Test
    void c33_powerTerminalOverviewAndExport() {
        // A running server and a UPS at 5% on one cable, with the terminal at its end.
        BlockPos cable = spot().offset(0, 0, 2);
        servers(cable, ModCreativeTabs.loadedComputer(ComputerKind.SERVER, 1), null, PowerBoxBlock.UPS_CAPACITY / 20);
        place(new ItemStack(ModItems.CABLE.get()), cable.south());
        BlockPos terminal = cable.south().south();
        place(new ItemStack(ModItems.TERMINAL.get()), terminal);
        useOn(terminal, Direction.NORTH);
        assertTrue(mc().screen instanceof TerminalScreen);
        tick(12);
        TerminalMenu menu = (TerminalMenu) mc().player.containerMenu;
        List<DeviceListPayload.Entry> devices = menu.deviceList();
        assertEquals(cable.north(), devices.get(0).pos(), "the running server comes first (group 0)");
        assertEquals(DeviceListPayload.ON, devices.get(0).state());
        assertEquals(cable.east(), devices.get(1).pos(), "then the UPS (group 1)");
        assertEquals(DeviceListPayload.PROBLEM, devices.get(1).state(), "at 5% it is an alert");
        assertEquals(1, menu.running());
        player().closeContainer();

        // Sneak-use switches to export; another mod's wire then draws at most the UPS's rate.
        player().setShiftKeyDown(true);
        useOn(terminal, Direction.NORTH);
        player().setShiftKeyDown(false);
        assertEquals("message.laptopmod.terminal.export", lastKey());
        IEnergyStorage wire = level().getCapability(Capabilities.EnergyStorage.BLOCK, terminal, Direction.SOUTH);
        assertEquals(3750, wire.extractEnergy(8000, false));
    }

    @Test
    void c34_printerAndDeskSet() {
        // A running, idle laptop holding 25 different stacks, with a printer beside it.
        List<ItemStack> files = BuiltInRegistries.ITEM.stream().filter(i -> i != Items.AIR && !(i instanceof ComputerItem))
                .limit(25).map(i -> new ItemStack(i, 2)).toList();
        ItemStack computer = ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 3);
        LaptopStorage.writeStorage(computer, files);
        BlockPos pos = spot();
        LaptopBlockEntity laptop = placeComputer(computer, pos.offset(0, 0, 2));
        place(new ItemStack(ModItems.PRINTER.get()), pos);
        tick(40);
        hold(new ItemStack(Items.PAPER, 3));
        useOn(pos, Direction.NORTH);
        assertEquals(2, player().getMainHandItem().getCount(), "one sheet used");
        WrittenBookContent book = player().getInventory().getItem(slotOf(Items.WRITTEN_BOOK)).get(DataComponents.WRITTEN_BOOK_CONTENT);
        assertEquals("Printout", book.title().raw());
        assertEquals("Printer", book.author());
        assertEquals(List.of(12, 12, 1), book.pages().subList(0, 3).stream()
                .map(pg -> pg.raw().getString().split("\n").length).toList());
        assertEquals("Σ 50", book.pages().get(3).raw().getString());

        // A mouse used on a keyboard makes a desk set, which opens the computer.
        BlockPos desk = pos.offset(2, 0, 0);
        place(new ItemStack(ModItems.KEYBOARD.get()), desk);
        hold(new ItemStack(ModItems.MOUSE.get()));
        useOn(desk, Direction.NORTH);
        assertTrue(level().getBlockState(desk).is(ModBlocks.DESK_SET.get()));
        hold(ItemStack.EMPTY);
        useOn(desk, Direction.NORTH);
        assertTrue(player().containerMenu instanceof LaptopMenu m && m.shows(laptop.getBlockPos()));
    }

    @Test
    void c35_layPartDownAndBreakIt() {
        BlockPos pos = spot();
        ItemStack hdd = PartHealth.withWear(mod("hdd_05"), 1234);
        hold(hdd.copyWithCount(2));
        useOn(pos.below(), Direction.UP);
        BlockState state = level().getBlockState(pos);
        assertEquals(PlacedPartBlock.Kind.HDD, state.getValue(PlacedPartBlock.KIND));
        assertEquals(Direction.NORTH, state.getValue(PlacedPartBlock.FACING), "it faces the player");
        assertTrue(ItemStack.matches(hdd, ((PlacedPartBlock.Entity) level().getBlockEntity(pos)).getPart()), "it holds one HDD");
        assertEquals(1, player().getMainHandItem().getCount());
        player().gameMode.destroyBlock(pos);
        List<ItemEntity> drops = level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2));
        assertEquals(1, drops.size());
        assertTrue(ItemStack.matches(hdd, drops.get(0).getItem()), "the drop is that exact stack");
    }

    @Test
    void c36_syncDataSlotsAndLists() {
        // A terminal on a cable with a UPS at 100,000 FE: the wide value reaches the client whole.
        BlockPos cable = spot().offset(0, 0, 2);
        place(new ItemStack(ModItems.CABLE.get()), cable);
        place(ups(100_000), cable.east());
        place(new ItemStack(ModItems.TERMINAL.get()), cable.south());
        useOn(cable.south(), Direction.NORTH);
        tick(12);
        TerminalMenu terminal = (TerminalMenu) mc().player.containerMenu;
        assertEquals(100_000, terminal.stored());
        // Device lists are cut at 512 rows on the wire.
        var row = terminal.deviceList().get(0);
        PacketDistributor.sendToPlayer(player(), new DeviceListPayload(terminal.containerId, java.util.Collections.nCopies(600, row)));
        receive();
        assertEquals(DeviceListPayload.MAX_ENTRIES, terminal.deviceList().size());
        player().closeContainer();

        // Server lists are cut at 200 rows.
        BlockPos rack = spot().offset(0, 0, 2);
        servers(rack, ModCreativeTabs.loadedComputer(ComputerKind.SERVER, 1), ModCreativeTabs.loadedComputer(ComputerKind.SERVER, 1));
        useOn(rack.west(), Direction.NORTH);
        tick(2);
        ServerPoolMenu pool = (ServerPoolMenu) mc().player.containerMenu;
        assertEquals(2, pool.servers().size());
        var server = pool.servers().get(0);
        PacketDistributor.sendToPlayer(player(), new ServerListPayload(pool.containerId, java.util.Collections.nCopies(250, server)));
        receive();
        assertEquals(ServerListPayload.MAX_ENTRIES, pool.servers().size());
    }

    @Test
    void c37_carriedLaptopOpensItsLid() {
        tick(10); // any lid left open by an earlier screen closes
        assertEquals(0f, LaptopAnimation.progress());
        hold(ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1));
        useItem();
        assertTrue(mc().screen instanceof LaptopScreen s && s.getMenu().inHand());
        // 0.12 a tick, eased with smoothstep; frames fall between ticks (partial tick 0), so three
        // ticks show the second step: p = 0.24 -> 0.24^2 * (3 - 0.48).
        tick(3);
        assertEquals(0.24f * 0.24f * (3f - 0.48f), LaptopAnimation.progress(), 1e-6);
        tick(10);
        assertEquals(1f, LaptopAnimation.progress(), "fully open");
        player().closeContainer();
        tick(10);
        assertEquals(0f, LaptopAnimation.progress(), "closed again with the screen");
    }

    // ---- the mistakes the jobs check for ----

    @Test
    void refusals_biosAndAssembly() {
        // C19: a tier-2 board allows no overclock.
        BlockPos pos = spot();
        placeComputer(ModCreativeTabs.loadedComputer(ComputerKind.DESKTOP, 2), pos);
        open(pos);
        CompoundTag answer = os("bios_oc", tag("slot", 1, "level", 1)).osAnswer("bios_oc");
        assertFalse(answer.getBoolean("ok"));
        assertTrue(answer.getString("msg").contains("os.laptopmod.bios.no_oc"), answer.toString());
        assertEquals(0, PartHealth.overclock(((LaptopMenu) player().containerMenu).installedParts().get(1)));
        player().closeContainer();

        // C22: servers take no power saver (their chassis has no saver slot, which is checked first).
        LaptopBlockEntity server = placeComputer(ModCreativeTabs.loadedComputer(ComputerKind.SERVER, 3), pos.offset(2, 0, 0));
        player().getInventory().setItem(9, new ItemStack(ModItems.POWER_SAVERS.get(2).get()));
        openCase(server.getBlockPos());
        assembly("install", server.getBlockPos(), 21, 9);
        assertEquals("gui.laptopmod.reject.no_slot", lastKey());
        assertTrue(server.parts().get(21).isEmpty());
        assembly("close", server.getBlockPos(), 0, 0);
    }

    @Test
    void refusals_computerInUse() {
        // While its screen is open, service items, USB sticks and the printer leave the computer alone.
        BlockPos pos = spot();
        LaptopBlockEntity laptop = placeComputer(computer(ComputerKind.LAPTOP, 3, 1, c -> PartHealth.withWear(c, 9000)), pos);
        place(new ItemStack(ModItems.PRINTER.get()), pos.offset(2, 0, 0));
        tick(40);
        open(pos);
        hold(new ItemStack(ModHardware.REPAIR_KIT.get()));
        useOn(pos, Direction.NORTH);
        assertEquals("message.laptopmod.service.in_use", lastKey());
        assertEquals(1, player().getMainHandItem().getCount(), "the kit is kept");
        ItemStack usb = hold(new ItemStack(ModItems.USB_DRIVE.get()));
        useOn(pos, Direction.NORTH);
        assertEquals("message.laptopmod.usb_busy", lastKey());
        hold(new ItemStack(Items.PAPER));
        useOn(pos.offset(2, 0, 0), Direction.NORTH);
        assertEquals("message.laptopmod.printer_busy", lastKey());
        assertEquals(1, player().getMainHandItem().getCount(), "the paper is kept");
        assertEquals(9000, PartHealth.wear(laptop.parts().get(1)));
    }

    @Test
    void refusals_files() {
        LaptopBlockEntity be = placeComputer(withFiles(ComputerKind.LAPTOP, 3, new ItemStack(Items.DIRT, 10)), spot());
        LaptopMenu menu = boot(be.getBlockPos());
        // C24: a computer that still holds files cannot be stored as a file.
        player().getInventory().setItem(9, withFiles(ComputerKind.LAPTOP, 1, new ItemStack(Items.STONE)));
        shiftClick(INV + 9);
        assertTrue(player().getInventory().getItem(9).getItem() instanceof ComputerItem);
        // C23: a locked screen refuses cards.
        os("password", tag("new", "pw"));
        os("lock", new CompoundTag());
        tick(1);
        assertTrue(menu.locked());
        player().getInventory().setItem(10, card(ExpansionItem.Card.WIFI));
        shiftClick(INV + 10);
        assertTrue(menu.cards().stream().allMatch(ItemStack::isEmpty));
        player().closeContainer();
        // C26: automation cannot take files from a computer with a password.
        tick(40);
        IItemHandler hopper = level().getCapability(Capabilities.ItemHandler.BLOCK, be.getBlockPos(), Direction.UP);
        assertEquals(1, hopper.getSlots() - 1, "the file is there");
        assertTrue(hopper.extractItem(0, 64, false).isEmpty());
    }

    @Test
    void refusals_placementAndPower() {
        BlockPos pos = spot();
        // C28: a full battery takes no redstone.
        hold(ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1));
        player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.REDSTONE, 5));
        player().setShiftKeyDown(true);
        useItem();
        player().setShiftKeyDown(false);
        assertEquals("message.laptopmod.no_battery_or_full", lastKey());
        assertEquals(5, player().getOffhandItem().getCount());
        player().setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);

        // C30: no room for a wing: nothing is placed.
        place(new ItemStack(Items.STONE), pos.east());
        place(mod("monitor_gaming_t5"), pos);
        assertEquals("message.laptopmod.monitor_no_room", lastKey());
        assertTrue(level().getBlockState(pos).isAir());

        // C31: a monitor with no computer near.
        place(mod("monitor_office_t1"), pos.offset(0, 0, 3));
        useOn(pos.offset(0, 0, 3), Direction.NORTH);
        assertEquals("message.laptopmod.monitor_no_computer", lastKey());

        // C35: a drive held against the side of a block, with nothing under it, does not lie down.
        place(new ItemStack(Items.STONE), pos.offset(0, 0, 6));
        place(new ItemStack(Items.STONE), pos.offset(0, 1, 6));
        hold(mod("hdd_05"));
        useOn(pos.offset(0, 1, 6), Direction.NORTH);
        assertTrue(level().getBlockState(pos.offset(0, 1, 5)).isAir());
        assertEquals(1, player().getMainHandItem().getCount());

        // C33: in import mode a terminal with no storage box on its cable accepts nothing.
        place(new ItemStack(ModItems.TERMINAL.get()), pos.offset(4, 0, 0));
        IEnergyStorage wire = level().getCapability(Capabilities.EnergyStorage.BLOCK, pos.offset(4, 0, 0), Direction.UP);
        assertEquals(0, wire.receiveEnergy(1000, false));

        // C29: a stand with no stored FE does not charge.
        BlockPos stand = pos.offset(6, 0, 0);
        place(new ItemStack(ModItems.CHARGING_STAND.get()), stand);
        hold(computer(ComputerKind.LAPTOP, 1, LaptopStorage.BATTERY, b -> {
            BatteryItem.setCharge(b, 0);
            return b;
        }));
        useOn(stand, Direction.NORTH);
        tick(40);
        useOn(stand, Direction.NORTH);
        assertEquals(0, LaptopStorage.getCharge(player().getMainHandItem()));
    }

    @Test
    void refusals_offlinePoolAndStoppedComputer() {
        // C32: servers with no power: the pool never boots and clicks take nothing.
        BlockPos cable = spot().offset(0, 0, 2);
        place(new ItemStack(ModItems.CABLE.get()), cable);
        placeComputer(withFiles(ComputerKind.SERVER, 1, new ItemStack(Items.COBBLESTONE, 100)), cable.north());
        place(mod("monitor_office_t1"), cable.west());
        useOn(cable.west(), Direction.NORTH);
        tick(40);
        ServerPoolMenu pool = (ServerPoolMenu) mc().player.containerMenu;
        assertFalse(pool.booted());
        click(0, 0, ClickType.PICKUP);
        assertTrue(player().containerMenu.getCarried().isEmpty());
        player().closeContainer();

        // C20: a computer that does not run (flat battery) does not age.
        LaptopBlockEntity flat = placeComputer(computer(ComputerKind.LAPTOP, 3, LaptopStorage.BATTERY, b -> {
            BatteryItem.setCharge(b, 0);
            return b;
        }), spot());
        ItemStack cpu = flat.parts().get(1);
        tick(2 * LaptopBlockEntity.AGE_TICKS + 40);
        assertTrue(ItemStack.matches(cpu, flat.parts().get(1)));
    }
}
