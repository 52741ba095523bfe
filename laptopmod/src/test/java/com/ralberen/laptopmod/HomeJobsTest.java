/*
 * Tests that build each home, security, datacenter and gadget feature in the shared host world,
 * then drive it the way a player or client would. They click blocks, hold items, press keys, send
 * payloads and advance ticks. Each test then checks block properties, block-entity values, chat
 * message keys shown as "key[args]", or what the client draws. All tests share one player and one
 * level, so the reset after each test undoes what a test may leave behind. Private client-side
 * state such as the watch counter, overlay data and HUD cards is read by reflection, because those
 * classes expose no getter for it.
 */
package com.ralberen.laptopmod;

import static org.junit.jupiter.api.Assertions.*;

import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.block.CameraBlock;
import com.ralberen.laptopmod.client.DiagnosticsScreen;
import com.ralberen.laptopmod.client.DisplayEditScreen;
import com.ralberen.laptopmod.client.GuideScreen;
import com.ralberen.laptopmod.client.Keys;
import com.ralberen.laptopmod.client.LaptopScreen;
import com.ralberen.laptopmod.client.NoticeHud;
import com.ralberen.laptopmod.client.NoticeScreen;
import com.ralberen.laptopmod.client.Overlays;
import com.ralberen.laptopmod.client.TabletScreen;
import com.ralberen.laptopmod.client.WatchHud;
import com.ralberen.laptopmod.datacenter.DcBlock;
import com.ralberen.laptopmod.diag.Diagnostics;
import com.ralberen.laptopmod.diag.OverlayService;
import com.ralberen.laptopmod.gadget.DisplayBlock;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.net.GadgetPayload;
import com.ralberen.laptopmod.net.OverlayRequestPayload;
import com.ralberen.laptopmod.os.Notifications;
import com.ralberen.laptopmod.os.OsWorldData;
import com.ralberen.laptopmod.registry.ModDatacenter;
import com.ralberen.laptopmod.registry.ModElectronics;
import com.ralberen.laptopmod.registry.ModSecurity;
import com.ralberen.laptopmod.security.EncryptionKeyItem;
import com.ralberen.laptopmod.security.FirewallBlock;
import com.ralberen.laptopmod.security.SecurityData;
import com.ralberen.laptopmod.security.SecurityOs;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.items.IItemHandler;
import org.lwjgl.glfw.GLFW;
import com.ralberen.laptopmod.ClientConfig;
import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.block.GridPower;
import com.ralberen.laptopmod.block.LampBlock;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.gadget.NasBlock;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModCreativeTabs;
import com.ralberen.laptopmod.registry.ModGadgets;
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.registry.ModSmartHome;
import com.ralberen.laptopmod.smarthome.ActuatorBlock;
import com.ralberen.laptopmod.smarthome.BlindsBlock;
import com.ralberen.laptopmod.smarthome.HubBlock;
import com.ralberen.laptopmod.smarthome.SensorBlock;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The smart home, security, datacenter, gadget, diagnostics, notice and guide jobs (H1-H20). */
class HomeJobsTest extends HostTest {

    /**
     * Runs after every test, because the player, screen, inventory and weather carry over into the
     * next test.
     */
    @AfterEach
    void reset() {
        // A player left sneaking would make the next test's clicks place blocks instead of using
        // them, as h04 relies on.
        player().setShiftKeyDown(false);
        // Creative mode lets the player through a locked door (h03), so survival is restored
        // before later tests check refusals.
        player().setGameMode(GameType.SURVIVAL);
        // The second check catches a screen that closing the container did not clear, such as the
        // notice, guide or diagnostics screens.
        if (mc().screen != null) mc().player.closeContainer();
        if (mc().screen != null) mc().setScreen(null);
        // Tests put watches, drives, keys and held items into the inventory; h12 depends on which
        // slot a watch sits in, so stray items must not remain.
        player().getInventory().clearContent();
        // The temperature reading in h01 is worked out for dry weather, so rain left on would
        // change the expected 18.
        level().getLevelData().setRaining(false);
    }

    // ---------------------------------------------------------------- helpers

    private static Block sensor(SensorBlock.Kind kind) {
        // Resolves the registered sensor block for a kind from the SENSORS map; each test places
        // it through the shared place helper.
        return ModSmartHome.SENSORS.get(kind).get();
    }

    private static Block actuator(ActuatorBlock.Kind kind) {
        // Same lookup as sensor, for the actuator map.
        return ModSmartHome.ACTUATORS.get(kind).get();
    }

    /**
     * Finds a lamp whose design id, with or without a "_white" suffix, equals id, so
     * "ceiling_panel_white" and "table_lamp" can both name a lamp; an unknown id throws and fails
     * the test.
     */
    private static LampBlock lamp(String id) {
        return ModBlocks.LAMPS.stream().map(b -> b.get()).filter(l -> (l.design.id() + "_white").equals(id)
                || l.design.id().equals(id)).findFirst().orElseThrow();
    }

    private static ListTag list(CompoundTag... tags) {
        // Collects the tags in argument order; the hub rule uses this for its then and else action
        // lists.
        ListTag l = new ListTag();
        for (CompoundTag t : tags) l.add(t);
        return l;
    }

    // ---------------------------------------------------------------- H1

    @Test
    void h01_sensorsMeasureAndDriveRedstone() {
        BlockPos o = area();
        // Day time 6000 puts the world in daytime, which is the "by day" case in the expected
        // temperature below.
        level().setDayTime(6000);
        BlockPos temp = place(sensor(SensorBlock.Kind.TEMPERATURE), o.offset(3, 0, 4));
        // Waits one tick past the sensor period, so at least one measurement has been taken before
        // value() is read.
        tick(SensorBlock.EVERY + 1);
        var t = (SensorBlock.SensorEntity) level().getBlockEntity(temp);
        // Worked from the assertion: a plains temperature of 0.8 gives 0.8*25 = 20, minus 2 gives
        // 18.
        assertEquals(18, t.value(), "plains (0.8), by day, dry: 0.8*25-2");
        // The signal maps the reading onto 0..15: (18+20)*15/80 = 570/80, and integer division
        // gives 7.
        assertEquals(7, level().getBlockState(temp).getSignal(level(), temp, Direction.NORTH), "(18+20)*15/80");
        // The second argument of use is false for a plain click and true for a sneak-click, as the
        // hub and firewall tests show.
        use(temp, false);
        assertEquals("message.laptopmod.sensor.reads[block.laptopmod.temperature_sensor[], os.laptopmod.home.val.temperature[18]]", last());

        // a level sensor reads the block behind it: a NAS holding half a stack in its one type
        BlockPos lvl = place(sensor(SensorBlock.Kind.LEVEL), o.offset(8, 0, 4));
        // The sensor faces the player, who stands to the north, so the block it reads sits behind
        // it to the south; the NAS is placed there next.
        assertEquals(Direction.NORTH, level().getBlockState(lvl).getValue(SensorBlock.FACING), "it faces the player");
        level().setBlock(lvl.south(), ModGadgets.NAS.get().defaultBlockState(), 3);
        var nas = (NasBlock.Entity) level().getBlockEntity(lvl.south());
        // A drive is installed first, because the NAS is given its storage by the drive before
        // insert can hold anything.
        nas.install(new ItemStack(ModItems.ALL_DRIVES.get(0).get()));
        nas.insert(new ItemStack(Items.COBBLESTONE), 32, false);
        tick(SensorBlock.EVERY + 1);
        var l = (SensorBlock.SensorEntity) level().getBlockEntity(lvl);
        // 32 cobblestone is half of one 64-item slot; spread over the NAS's 2 slots, that is 25
        // percent.
        assertEquals(25, l.value(), "32/64 over the NAS's 2 slots");
        // Level signal is 1 + value*14/100, so 1 + 350/100 = 1 + 3 = 4 with integer division.
        assertEquals(4, l.signal(), "1 + 25*14/100");

        // the motion sensor's click cycles its filter
        BlockPos motion = place(sensor(SensorBlock.Kind.MOTION), o.offset(12, 0, 4));
        // The first plain click on a motion sensor reports mode 1 instead of toggling anything
        // else.
        use(motion, false);
        assertEquals("message.laptopmod.sensor.mode[os.laptopmod.home.mode.1[]]", last());
    }

    @Test
    void h01_blankCardOnTheReaderIsRefused() {
        // A card reader at a fresh spot, used with an unwritten bank card in hand.
        BlockPos reader = place(sensor(SensorBlock.Kind.CARD), area().offset(8, 0, 3));
        hold(new ItemStack(ModItems.BANK_CARD.get()));
        use(reader, false);
        assertEquals("message.laptopmod.sensor.blank_card[]", last());
        // A refused card leaves the reader's redstone output at zero.
        assertEquals(0, ((SensorBlock.SensorEntity) level().getBlockEntity(reader)).signal());
    }

    // ---------------------------------------------------------------- H2

    @Test
    void h02_switchActuatorsByHand() {
        BlockPos o = area();
        // [ups][cable][sprinkler], fire and dry farmland within its reach
        upsAndCables(o.offset(4, 0, 6), 1);
        BlockPos sprinkler = place(actuator(ActuatorBlock.Kind.SPRINKLER), o.offset(6, 0, 6));
        // The fire and the dry farmland are placed a few blocks off the sprinkler on both sides,
        // so one switch-on must reach both.
        BlockPos fire = o.offset(9, 0, 8), farm = o.offset(3, -1, 9);
        level().setBlock(fire, Blocks.FIRE.defaultBlockState(), 3);
        level().setBlock(farm, Blocks.FARMLAND.defaultBlockState(), 3);
        use(sprinkler, false);
        // Clicking the sprinkler switches it on, and its effects happen during that click, before
        // any tick.
        assertTrue(level().getBlockState(sprinkler).getValue(ActuatorBlock.ON));
        assertTrue(((ActuatorBlock.ActuatorEntity) level().getBlockEntity(sprinkler)).fed(), "20 W over the cable");
        assertTrue(level().getBlockState(fire).isAir(), "the fire is put out");
        // Moisture 7 is the wettest farmland state, so the sprinkler watered it fully.
        assertEquals(7, level().getBlockState(farm).getValue(FarmBlock.MOISTURE));

        // a plug switched off by hand cuts the cable line behind it
        BlockPos u2 = o.offset(4, 0, 10);
        // A second UPS line, four blocks south, so it does not join the first grid.
        upsAndCables(u2, 1);
        BlockPos plug = place(actuator(ActuatorBlock.Kind.PLUG), u2.offset(2, 0, 0));
        // The cable beyond the plug is the far end of the line; GridPower.boxes walks back from it
        // to find power boxes.
        BlockPos end = place(ModItems.CABLE.get(), u2.offset(3, 0, 0));
        // While the plug is on, the walk from the end cable passes through it and reaches exactly
        // one UPS.
        assertEquals(1, GridPower.boxes(level(), end, false).size(), "on: the UPS is reached through the plug");
        use(plug, false);
        // One click turns the plug off, and the same walk then finds no box.
        assertTrue(GridPower.boxes(level(), end, false).isEmpty(), "off: the line is cut");
    }

    @Test
    void h02_sirenWithoutPowerSaysSo() {
        // A siren with no cable or UPS near it.
        BlockPos siren = place(actuator(ActuatorBlock.Kind.SIREN), area().offset(8, 0, 3));
        use(siren, false);
        assertEquals("message.laptopmod.lamp_no_power[]", last());
        // The click still sets ON, so the siren state records the player's wish even while it has
        // no power.
        assertTrue(level().getBlockState(siren).getValue(ActuatorBlock.ON), "it is switched on, unfed");
    }

    // ---------------------------------------------------------------- H3

    @Test
    void h03_smartLockGuardsDoors() {
        BlockPos o = area();
        BlockPos door = o.offset(8, 0, 3);
        // A door is two blocks; both halves are set by hand so the lock sees a complete door
        // without placing it as an item.
        level().setBlock(door, Blocks.OAK_DOOR.defaultBlockState(), 3);
        level().setBlock(door.above(), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        // The lock stands two blocks east of the door; its first click locks and reports so.
        BlockPos lock = place(actuator(ActuatorBlock.Kind.LOCK), o.offset(10, 0, 3));
        use(lock, false);
        assertEquals("message.laptopmod.lock.locked[]", last());
        // Clicking the upper half checks that the lock works out the door from either half.
        use(door.above(), false);
        assertEquals("message.laptopmod.lock.door_locked[]", last(), "the upper half is guarded too");
        // Clearing the messages makes last() return an empty string unless the next click produces
        // a message.
        player().messages.clear();
        player().setGameMode(GameType.CREATIVE);
        use(door, false);
        // An empty last() means the creative click produced no refusal message.
        assertEquals("", last(), "a creative player is let through");
    }

    // ---------------------------------------------------------------- H4

    @Test
    void h04_blindsMoveTogether() {
        BlockPos o = area();
        // a 2x3 wall of panels, stacked as a player does (sneaking, so a click on a panel places rather than turns it)
        List<BlockPos> panels = new ArrayList<>();
        // Sneaking makes a click on an existing panel place a new one against it instead of
        // opening it.
        player().setShiftKeyDown(true);
        // Rows are the outer loop, so index = y*2 + x: panels 0 and 1 form the bottom row, 2 and 3
        // the middle and 4 and 5 the top.
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 2; x++) panels.add(place(ModSmartHome.BLINDS.get(), o.offset(7 + x, y, 4)));
        player().setShiftKeyDown(false);
        // One click on the bottom-left panel must open all six joined panels.
        use(panels.get(0), false);
        for (BlockPos p : panels) assertTrue(level().getBlockState(p).getValue(BlindsBlock.OPEN), "joined panel " + p);
        // A click on the top-right panel (index 5) closes the whole group again, so joining works
        // from either end.
        use(panels.get(5), false);
        for (BlockPos p : panels) assertFalse(level().getBlockState(p).getValue(BlindsBlock.OPEN));

        // a redstone edge opens them; a neighbour update with no change of signal does nothing
        level().setBlock(panels.get(0).west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        for (BlockPos p : panels) assertTrue(level().getBlockState(p).getValue(BlindsBlock.OPEN));
        // The panels are closed by hand while the redstone block still powers them.
        use(panels.get(3), false);
        // Placing stone next to panel 0 only sends a neighbour update; the redstone level is
        // unchanged, so the blinds must stay closed.
        level().setBlock(panels.get(0).north(), Blocks.STONE.defaultBlockState(), 3);
        assertFalse(level().getBlockState(panels.get(0)).getValue(BlindsBlock.OPEN), "a steady signal does not re-open");
    }

    // ---------------------------------------------------------------- H6

    @Test
    void h06_placeAndSwitchLamps() {
        BlockPos o = area();
        // a ceiling panel hangs from a cable that runs to a UPS
        BlockPos ups = o.offset(4, 3, 8);
        level().setBlock(ups, ModBlocks.UPS.get().defaultBlockState(), 3);
        var box = (PowerBoxBlock.PowerBoxEntity) level().getBlockEntity(ups);
        // The UPS is filled directly so the lamp draws from a known store and the drain can be
        // measured.
        box.energy.receiveEnergy(100_000, false);
        level().setBlock(ups.east(), ModBlocks.CABLE.get().defaultBlockState(), 3);
        level().setBlock(ups.offset(2, 0, 0), ModBlocks.CABLE.get().defaultBlockState(), 3);
        // The lamp goes on the underside of the second cable, one block below it.
        BlockPos lampPos = ups.offset(2, 0, 0).below();
        hold(new ItemStack(lamp("ceiling_panel_white")));
        // Clicking the down face of the cable while holding the lamp places it as a ceiling lamp.
        useOn(ups.offset(2, 0, 0), Direction.DOWN);
        // An empty hand makes the next use a switch click instead of another placement.
        hold(ItemStack.EMPTY);
        assertInstanceOf(LampBlock.class, level().getBlockState(lampPos).getBlock());
        // Two ticks give the lamp time to find its power and light.
        tick(2);
        assertTrue(level().getBlockState(lampPos).getValue(LampBlock.LIT), "placed switched on and fed");
        assertEquals(15, level().getBlockState(lampPos).getLightEmission());
        int before = box.energy.getEnergyStored();
        tick(20);
        // Twenty ticks are one second, and the stored energy drops by 20 FE over them.
        assertEquals(20, before - box.energy.getEnergyStored(), "20 FE a second");
        use(lampPos, false);
        assertFalse(level().getBlockState(lampPos).getValue(LampBlock.LIT));

        // with no power it says so and stays dark
        BlockPos dark = place(lamp("table_lamp"), o.offset(12, 0, 4));
        // Placed lamps start switched on, as the ceiling lamp shows, so this click turns the
        // unpowered lamp off and the next one asks for on, which reports that there is no power.
        use(dark, false);
        use(dark, false);
        assertEquals("message.laptopmod.lamp_no_power[]", last());
        assertFalse(level().getBlockState(dark).getValue(LampBlock.LIT));
    }

    // ---------------------------------------------------------------- H5

    private static CompoundTag act(BlockPos dev, String cmd) {
        // The device is named by its position packed into one long with asLong, and the rule
        // stores that long.
        return tag("t", 1, "dev", dev.asLong(), "cmd", cmd);
    }

    /** The message of the latest OS answer {@code reply}, shown as "key[args]". */
    private static String osMsg(String reply) {
        // Takes the menu's latest answer of the given type, parses its "msg" JSON into a component
        // with the level's registries, and renders it as a key string.
        return show(Component.Serializer.fromJson(menu().osAnswer(reply).getString("msg"), level().registryAccess()));
    }

    @Test
    void h05_hubRuleFollowsMotion() {
        BlockPos o = area();
        // [ups][cable][cable][cable][hub]; a table lamp stands on the first cable; a motion sensor far off
        upsAndCables(o.offset(2, 0, 6), 3);
        BlockPos hub = place(ModSmartHome.HUB.get(), o.offset(6, 0, 6));
        hold(new ItemStack(lamp("table_lamp")));
        // Clicking the top of the first cable places the table lamp on it, at one block above that
        // cable.
        useOn(o.offset(3, 0, 6), Direction.UP);
        hold(ItemStack.EMPTY);
        BlockPos lampPos = o.offset(3, 1, 6);
        // The lamp is switched off by hand first, so a later "on" can only come from the hub rule.
        use(lampPos, false);
        assertFalse(((LampBlock.LampEntity) level().getBlockEntity(lampPos)).wanted(), "switched off by hand");
        // The motion sensor stands far from where the player starts, so it reads idle until the
        // player walks over.
        BlockPos motion = place(sensor(SensorBlock.Kind.MOTION), o.offset(12, 0, 13));
        tick(20);
        assertTrue(((HubBlock.HubEntity) level().getBlockEntity(hub)).powered(), "10 W over the cable");

        // the SmartHome app saves the rule on the hub
        openLaptop(laptop("home"), o.offset(8, 0, 2));
        // The rule holds for 5 seconds; its then branch switches the lamp on and its else branch
        // switches it off.
        CompoundTag rule = tag("name", "porch", "on", true, "trig", 0, "dev", motion.asLong(), "op", 0, "hold", 5,
                "then", list(act(lampPos, "on")), "else", list(act(lampPos, "off")));
        // Index -1 appends a new rule; the reply is the hub's rule list, and it also names the hub
        // that stores the rules.
        CompoundTag home = send("home_rule_save", tag("index", -1, "rule", rule), "home_list");
        assertEquals(1, home.getList("rules", 10).size());
        assertEquals(hub.asLong(), home.getLong("hub"));
        // 23 more saves on top of the first one make 24 rules.
        for (int i = 1; i < 24; i++) send("home_rule_save", tag("index", -1, "rule", rule), "home_list");
        // This 25th save is refused, so the list stays at 24.
        assertEquals(24, send("home_rule_save", tag("index", -1, "rule", rule), "home_list").getList("rules", 10).size());
        assertEquals("os.laptopmod.home.full[24]", osMsg("home_msg"), "a 25th rule is refused");
        // Deleting from the highest index down keeps the lower indexes in place, so only rule 0
        // remains.
        for (int i = 23; i > 0; i--) send("home_rule_delete", tag("index", i), "home_list");
        // The delete names a position one block above the hub, where there is no hub.
        CompoundTag gone = tag("index", 0, "hub", hub.above().asLong());
        assertEquals(1, send("home_rule_delete", gone, "home_list").getList("rules", 10).size(),
                "a delete aimed at a hub that is gone leaves this hub's rule");
        // The laptop screen is closed so the player can move and the rule can run in the world.
        mc().player.closeContainer();

        // a player walks up to the sensor: the lamp goes on; five seconds after leaving, off
        player().moveTo(o.getX() + 12.5, o.getY(), o.getZ() + 12.5, 0, 0);
        // 25 ticks give the sensor a sample and the hub a pass to apply the then branch.
        tick(25);
        var lampBe = (LampBlock.LampEntity) level().getBlockEntity(lampPos);
        assertTrue(lampBe.wanted(), "the rule switched the lamp on");
        assertTrue(level().getBlockState(lampPos).getValue(LampBlock.LIT), "and it is fed over the cable");
        // Moving back beside the laptop takes the player out of the sensor's range.
        player().moveTo(o.getX() + 8.5, o.getY(), o.getZ() - 1.5, 0, 0);
        // 60 ticks are 3 seconds, less than the 5-second hold, so the lamp is still wanted on.
        tick(60);
        assertTrue(lampBe.wanted(), "held for 5 s after the sensor went idle");
        // After another 60 ticks, 6 seconds have passed in all, more than the hold, so the else
        // branch has run.
        tick(60);
        assertFalse(lampBe.wanted(), "the else branch switched it off");

        // sneak-use arms the hub (the owner)
        use(hub, true);
        assertEquals("message.laptopmod.hub.armed[]", last());
    }

    // ---------------------------------------------------------------- H7

    @Test
    void h07_hardwareFirewallGuardsItsCables() {
        BlockPos o = area();
        // UPS at x+2 and cables at x+3 and x+4, so the firewall at x+5 sits at the end of the
        // line.
        upsAndCables(o.offset(2, 0, 6), 2);
        BlockPos fw = place(ModSecurity.FIREWALL.get(), o.offset(5, 0, 6));
        BlockPos cable = o.offset(3, 0, 6);
        // Waits just over a second so the firewall has checked its power supply.
        tick(21);
        var fe = (FirewallBlock.FirewallEntity) level().getBlockEntity(fw);
        assertTrue(fe.powered(), "15 W from the UPS");
        // Guard level 1 is the standard mode; at that level an outside caller is not filtered on
        // the next line.
        assertEquals(1, FirewallBlock.guard(level(), cable, null), "standard");
        assertFalse(SecurityOs.filtered(level(), cable, null));
        // A sneak-click cycles the firewall's mode, here to mode 2, strict.
        use(fw, true);
        assertEquals("message.laptopmod.hardware_firewall.mode[os.laptopmod.security.fw_mode.2[]]", last());
        assertEquals(2, FirewallBlock.guard(level(), cable, null), "strict");
        assertTrue(SecurityOs.filtered(level(), cable, null), "an outside caller is filtered");
        // Passing the firewall's own position as the caller counts as being on its own cable
        // network, so it is not filtered.
        assertFalse(SecurityOs.filtered(level(), cable, fw), "one on its own cables passes");
        // Only the strict check with a null caller was blocked; the earlier standard-mode check
        // did not count.
        assertEquals(1, fe.blocked());
        use(fw, false);
        // Only the start and end of the status message are checked; the argument between them is
        // not pinned down.
        assertTrue(last().startsWith("message.laptopmod.hardware_firewall.status[block.laptopmod.hardware_firewall[], "
                + "os.laptopmod.security.fw_mode.2[], "), last());
        assertTrue(last().endsWith(", 1]"), "one blocked: " + last());

        // unpowered, it says so and guards nothing
        BlockPos lone = place(ModSecurity.FIREWALL.get(), o.offset(12, 0, 12));
        tick(21);
        use(lone, false);
        // The no-power message names the block and its 15 W need, and an unpowered firewall guards
        // at level 0.
        assertEquals("message.laptopmod.infra.no_power[block.laptopmod.hardware_firewall[], 15]", last());
        assertEquals(0, FirewallBlock.guard(level(), lone, null));
    }

    // ---------------------------------------------------------------- H8

    private static List<ItemStack> files(BlockPos pc) {
        // Reads the items stored in the laptop's computer stack, the same files the security app
        // works with.
        return LaptopStorage.readStorage(((LaptopBlockEntity) level().getBlockEntity(pc)).getComputer());
    }

    @Test
    void h08_bindEncryptionKey() {
        BlockPos o = area();
        // A blank key placed in the laptop's files for the security app to bind.
        ItemStack blank = new ItemStack(ModSecurity.ENCRYPTION_KEY.get());
        BlockPos pc = openLaptop(laptopWith(List.of(blank), "security"), o.offset(8, 0, 2));
        // Turning the key on binds the blank key in the files to this computer and answers with
        // the security info.
        CompoundTag info = send("security_key", tag("on", true), "security_info");
        assertTrue(info.getBoolean("ok") && info.getBoolean("key"), "bound: " + info);
        // The computer's key id is read from its OS data; a bound id is nonzero.
        long id = SecurityData.keyId(osOf(pc));
        ItemStack key = files(pc).stream().filter(s -> s.getItem() instanceof EncryptionKeyItem).findFirst().orElseThrow();
        assertNotEquals(0L, id);
        // The bound key now found in the files carries the same id as the computer.
        assertEquals(id, EncryptionKeyItem.keyId(key), "the key in the files carries the computer's id");
        assertTrue(key.getItem().isFoil(key), "a bound key glints");
        List<Component> tip = new ArrayList<>();
        key.getItem().appendHoverText(key, Item.TooltipContext.EMPTY, tip, TooltipFlag.NORMAL);
        // The tooltip ends with the low 16 bits of the id as four upper-case hex digits, so id
        // 0x1234ABCD would end in ", ABCD]".
        assertTrue(show(tip.get(0)).endsWith(", " + String.format("%04X", (int) (id & 0xFFFF)) + "]"), show(tip.get(0)));
        // The defence score is 1, plus 2 for the bound key, giving 3.
        assertEquals(3, SecurityOs.defence(level(), ((LaptopBlockEntity) level().getBlockEntity(pc)).getComputer(), null).score(),
                "1 + 2 for the key");

        // with a password set and the screen locked, carrying the key unlocks it
        send("password", tag("old", "", "new", "secret"), "password");
        send("lock", new CompoundTag(), "lock");
        // A copy of the bound key is put in the player's inventory; the one in the files stays
        // where it is.
        player().getInventory().add(key.copy());
        // The password sent is wrong on purpose, so only the carried key can explain the unlock.
        CompoundTag un = send("unlock", tag("password", "wrong"), "unlock");
        assertTrue(un.getBoolean("ok"), "the carried key unlocks: " + un);
        // The key is removed again so later checks and tests do not carry it.
        player().getInventory().clearContent();

        // no blank key left: nothing is bound again
        info = send("security_key", tag("on", true), "security_info");
        assertFalse(info.getBoolean("ok"));
        assertTrue(info.getList("lines", 8).getString(0).contains("os.laptopmod.security.key_none"), info.toString());
        // A failed bind leaves the computer's key id unchanged.
        assertEquals(id, SecurityData.keyId(osOf(pc)));
    }

    // ---------------------------------------------------------------- H9

    @Test
    void h09_placeCheckAndAimCamera() {
        BlockPos o = area();
        // UPS at x+2 and cables at x+3 and x+4, so the camera at x+5 sits beside the last cable.
        upsAndCables(o.offset(2, 0, 6), 2);
        // a wall camera, hung on the north face of a block, beside the last cable
        level().setBlock(o.offset(5, 0, 7), Blocks.STONE.defaultBlockState(), 3);
        hold(new ItemStack(ModItems.CAMERA.get()));
        // Clicking the stone's north face hangs the camera on that face, one block north, facing
        // north.
        useOn(o.offset(5, 0, 7), Direction.NORTH);
        hold(ItemStack.EMPTY);
        BlockPos cam = o.offset(5, 0, 6);
        assertEquals(AttachFace.WALL, level().getBlockState(cam).getValue(CameraBlock.FACE));
        assertEquals(Direction.NORTH, level().getBlockState(cam).getValue(CameraBlock.FACING));
        // Waits just over a second so the camera has picked up power from the cable.
        tick(21);
        use(cam, false);
        assertEquals("message.laptopmod.camera_on[block.laptopmod.security_camera[], 4]", last());

        // the Camera app aims it; pan and tilt are clamped
        BlockPos dark = place(ModItems.CAMERA.get(), o.offset(12, 0, 12));
        openLaptop(laptop("camera"), o.offset(8, 0, 2));
        // The requested pan 120 and tilt -50 are both outside the allowed ranges.
        send("camera_move", tag("pos", cam.asLong(), "pan", 120f, "tilt", -50f), "camera_move");
        var ce = (CameraBlock.CameraEntity) level().getBlockEntity(cam);
        // Pan is clamped to 80 and tilt to -30.
        assertEquals(80f, ce.pan());
        assertEquals(-30f, ce.tilt());
        // Yaw is the facing's rotation plus the clamped pan.
        assertEquals(Direction.NORTH.toYRot() + 80f, ce.yaw());
        // an unpowered camera ignores aim requests
        send("camera_move", tag("pos", dark.asLong(), "pan", 40f, "tilt", 10f), "camera_move");
        // The unpowered camera keeps its pan of 0.
        assertEquals(0f, ((CameraBlock.CameraEntity) level().getBlockEntity(dark)).pan());
    }

    // ---------------------------------------------------------------- H10

    @Test
    void h10_datacenterPoolsCooling() {
        BlockPos o = area();
        // a cable row with the controller, two coolers and a rack along its south side, a server (with its
        // monitor) on its north side
        upsAndCables(o.offset(2, 0, 6), 6);
        BlockPos ctrl = place(ModDatacenter.BLOCKS.get(DcBlock.Kind.CONTROLLER).get(), o.offset(4, 0, 7));
        BlockPos c1 = place(ModDatacenter.BLOCKS.get(DcBlock.Kind.COOLER).get(), o.offset(5, 0, 7));
        place(ModDatacenter.BLOCKS.get(DcBlock.Kind.COOLER).get(), o.offset(6, 0, 7));
        BlockPos rack = place(ModDatacenter.BLOCKS.get(DcBlock.Kind.RACK).get(), o.offset(7, 0, 7));
        // The monitor is placed directly beside the server position before the server itself is
        // placed.
        level().setBlock(o.offset(9, 0, 5), ModBlocks.monitor(MonitorSpecs.standard(1)).defaultBlockState(), 3);
        BlockPos srv = place(ModCreativeTabs.loadedComputer(ComputerKind.SERVER, 1), o.offset(8, 0, 5));
        // Waits for the controller's scan of its coolers, racks and servers to complete.
        tick(25);
        var c = (DcBlock.ControllerEntity) level().getBlockEntity(ctrl);
        // The controller draws 30 W, and each of the two coolers 20 W.
        assertTrue(c.powered(), "30 + 2*20 W from the UPS");
        assertEquals(2, c.coolers());
        assertEquals(1, c.racks());
        assertEquals(1, c.servers());
        assertEquals(1, c.running());
        var server = (LaptopBlockEntity) level().getBlockEntity(srv);
        // Compute is the server's CPU limit divided by 1000, but at least 1: a limit of 2500 gives
        // 2, and 800 gives max(1, 0) = 1.
        assertEquals(Math.max(1, LaptopStorage.cpuLimit(server.parts()) / 1000), c.compute());
        assertEquals(100, c.coolEff(), "nothing blocks the server's aisle");
        // Two coolers at 3000 each make a cooling pool of 6000.
        assertEquals(6000, c.coolPool(), "2 coolers * 3000");
        assertTrue(level().getBlockState(ctrl).getValue(DcBlock.POWERED));
        assertTrue(level().getBlockState(c1).getValue(DcBlock.POWERED), "the coolers light with the controller");
        assertTrue(level().getBlockState(rack).getValue(DcBlock.POWERED), "the rack lights while a server runs");
        // With no backbone route the datacenter is offline and earns nothing.
        assertEquals(0L, c.incomePerDay(), "offline (no backbone route): no rent");
        use(ctrl, false);
        // The status lists servers and running counts, cooling used, the 6000 pool and zero income
        // formatted as money.
        assertEquals("message.laptopmod.datacenter_controller.status[block.laptopmod.datacenter_controller[], 1, 1, "
                + c.coolUsed() + ", 6000, " + Money.format(0) + "]", last());

        // the console lists it
        openLaptop(laptop("console", "dc"), o.offset(8, 0, 2));
        ListTag lines = send("console_exec", tag("line", "dc"), "console_exec").getList("lines", 8);
        assertTrue(lines.toString().contains("os.laptopmod.console.dc.cooling"), lines.toString());
        mc().player.closeContainer();

        // without power it says so
        BlockPos lone = place(ModDatacenter.BLOCKS.get(DcBlock.Kind.CONTROLLER).get(), o.offset(13, 0, 13));
        tick(21);
        use(lone, false);
        assertEquals("message.laptopmod.datacenter_controller.no_power[block.laptopmod.datacenter_controller[], 30]", last());
    }

    // ---------------------------------------------------------------- H11

    @Test
    void h11_phoneAndTabletReachComputers() {
        BlockPos o = area();
        // A router puts the computers in network range of the tablet and phone.
        router(o.offset(2, 0, 10));
        // a bare laptop (not running) used first, then a working one: the working one is #0
        BlockPos bare = place(ModItems.computer(ComputerKind.LAPTOP, 1), o.offset(12, 0, 2));
        useOn(bare, Direction.NORTH);
        mc().player.closeContainer();
        // The working laptop is opened last, so it is newest and becomes entry #0.
        BlockPos pc = openLaptop(laptop(), o.offset(8, 0, 2));
        mc().player.closeContainer();

        hold(new ItemStack(ModGadgets.TABLET.get()));
        // Using the tablet from the main hand opens the tablet screen on the client.
        mc().gameMode.useItem(mc().player, InteractionHand.MAIN_HAND);
        tick(1);
        TabletScreen tablet = assertInstanceOf(TabletScreen.class, mc().screen);
        List<Button> open = new ArrayList<>();
        // Open buttons are found by their translated label, one per recent computer.
        for (var w : tablet.children()) if (w instanceof Button b && b.getMessage().getString().equals(
                Component.translatable("gui.laptopmod.tablet.open").getString())) open.add(b);
        assertTrue(open.size() >= 2, "a row per recent computer, newest first");
        assertTrue(open.get(0).active, "#0 is ok");
        assertFalse(open.get(1).active, "#1 is not running");
        // A rendered frame shows the not-running reason beside the stopped computer's row.
        String drawn = String.join("|", mc().renderFrame(0, 0).texts());
        assertTrue(drawn.contains(Component.translatable("gui.laptopmod.tablet.fail.not_running").getString()), drawn);
        // Pressing #0's button asks the server to open that computer remotely.
        open.get(0).onPress();
        tick(2);
        assertInstanceOf(LaptopScreen.class, mc().screen, "the tablet opens #0 remotely");
        assertEquals(pc, menu().placedPos());
        mc().player.closeContainer();

        // a forged request for the stopped one is answered with the reason
        PacketDistributor.sendToServer(new GadgetPayload("tablet_open", tag("index", 1)));
        tick(1);
        // The refusal carries the configured remote access range as its argument.
        assertEquals("message.laptopmod.remote.not_running[" + Config.REMOTE_ACCESS_RANGE.get() + "]", last());

        // the phone opens the most recent computer at once
        hold(new ItemStack(ModGadgets.PHONE.get()));
        // The phone opens the newest computer as soon as it is used, with no list screen in
        // between.
        mc().gameMode.useItem(mc().player, InteractionHand.MAIN_HAND);
        tick(2);
        assertInstanceOf(LaptopScreen.class, mc().screen);
        assertEquals(pc, menu().placedPos());
    }

    // ---------------------------------------------------------------- H12

    private static String hud() {
        // Renders a frame and joins every drawn text with "|", so a check can require two texts
        // drawn one after the other, such as a time and then the day.
        return String.join("|", mc().renderFrame(0, 0).texts());
    }

    /**
     * Reads WatchHud's private static counter of received notices by reflection; any reflection
     * failure becomes an IllegalStateException so the test errors out.
     */
    private static int watchCount() {
        try {
            var f = WatchHud.class.getDeclaredField("received");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void h12_wearSmartwatch() {
        area();
        // Slot 20 lies outside the 0-8 hotbar, in the main inventory.
        player().getInventory().setItem(20, new ItemStack(ModGadgets.WATCH.get()));
        // Day time 0 shows as 06:00 on day 1.
        level().setDayTime(0);
        assertFalse(hud().contains("06:00"), "a watch kept in the backpack draws nothing");
        player().getInventory().setItem(20, ItemStack.EMPTY);
        // Slot 3 is in the hotbar, where the watch does draw.
        player().getInventory().setItem(3, new ItemStack(ModGadgets.WATCH.get()));
        String h = hud();
        assertTrue(h.contains("06:00|" + Component.translatable("gui.laptopmod.watch.day", 1).getString()), h);
        // 18000 ticks at 1000 a game hour are 18 hours after 06:00, which is 00:00 on day 2.
        level().setDayTime(18000);
        h = hud();
        assertTrue(h.contains("00:00|" + Component.translatable("gui.laptopmod.watch.day", 2).getString()), h);

        // The counter is read before posting because earlier tests may have raised it.
        int before = watchCount();
        for (int i = 1; i <= 3; i++)
            Notifications.post(level().getServer(), player().getUUID(), "mail", Component.literal("note " + i), Notifications.Severity.INFO);
        receive();
        h = hud();
        assertTrue(h.contains(Component.translatable("gui.laptopmod.watch.count", before + 3).getString() + "|note 3"), h);
        // a notice that comes in while a computer's screen is open still reaches the watch
        openLaptop(laptop(), area().offset(8, 0, 2));
        Notifications.post(level().getServer(), player().getUUID(), "mail", Component.literal("note 4"), Notifications.Severity.INFO);
        receive();
        assertEquals(before + 4, watchCount());
        // The watch is removed so later HUD frames do not draw it.
        player().getInventory().setItem(3, ItemStack.EMPTY);
    }

    // ---------------------------------------------------------------- H13

    @Test
    void h13_storeItemsInNas() {
        BlockPos o = area();
        // UPS at x+2 and cables at x+3 and x+4, so the NAS at x+5 sits at the end of the line.
        upsAndCables(o.offset(2, 0, 6), 2);
        BlockPos nas = place(ModGadgets.NAS.get(), o.offset(5, 0, 6));
        // The drive is chosen by its registry path, so the test does not depend on the order of
        // ALL_DRIVES.
        Item hdd = ModItems.ALL_DRIVES.stream().filter(d -> d.getId().getPath().equals("hdd_25")).findFirst().orElseThrow().get();
        ItemStack drive = new ItemStack(hdd);
        hold(drive);
        use(nas, false);
        // Using the NAS with the drive in hand takes the drive out of that stack, leaving it
        // empty.
        assertTrue(drive.isEmpty(), "the drive went in");
        var e = (NasBlock.Entity) level().getBlockEntity(nas);
        assertEquals(1500, e.capacity());
        assertEquals(16, e.maxTypes());
        assertEquals("message.laptopmod.nas.drive_in[1500]", last());
        tick(21);
        assertTrue(e.powered(), "12+ W over the cable");
        // a hopper-like pipe puts items in through the capability
        IItemHandler h = level().getCapability(Capabilities.ItemHandler.BLOCK, nas, Direction.UP);
        // insertItem returns whatever did not fit; an empty remainder means all 40 were stored.
        assertTrue(h.insertItem(0, new ItemStack(Items.COBBLESTONE, 40), false).isEmpty());
        assertEquals(40, e.used());
        // the one drive can't go while it holds the items
        use(nas, true);
        assertEquals("message.laptopmod.nas.drive_stuck[]", last());
        // Taking up to 64 from slot 0 removes all 40 stored items.
        h.extractItem(0, 64, false);
        // With the NAS now empty, the same sneak-click pulls the drive out.
        use(nas, true);
        assertEquals(0, e.driveCount(), "pulled once empty");
        assertTrue(player().getInventory().contains(new ItemStack(hdd)), "into the player's inventory");
        // broken while it holds items, the NAS drops them along with its drive
        hold(new ItemStack(hdd));
        use(nas, false);
        // 40 and then 60 cobblestone make 100 stored items, well under the drive's 1500.
        assertTrue(h.insertItem(0, new ItemStack(Items.COBBLESTONE, 40), false).isEmpty());
        assertTrue(h.insertItem(0, new ItemStack(Items.COBBLESTONE, 60), false).isEmpty());
        // The false flag only covers the block's own drop; stored contents are expected to drop
        // anyway.
        level().destroyBlock(nas, false);
        // Sums the cobblestone item entities within two blocks of the NAS; all 100 must appear.
        assertEquals(100, level().getEntitiesOfClass(ItemEntity.class, new AABB(nas).inflate(2)).stream()
                .filter(i -> i.getItem().is(Items.COBBLESTONE)).mapToInt(i -> i.getItem().getCount()).sum(), "stored items drop");
    }

    // ---------------------------------------------------------------- H14

    @Test
    void h14_writeOnDisplaySign() {
        BlockPos o = area();
        upsAndCables(o.offset(2, 0, 6), 2);
        // UPS at x+2 and cables at x+3 and x+4, so the sign at x+5 sits beside the cable line.
        BlockPos sign = place(ModGadgets.SIGN.get(), o.offset(5, 0, 6));
        // Moves the player three blocks north of the sign, within reach of it.
        player().moveTo(o.getX() + 5.5, o.getY(), o.getZ() + 3.5, 0, 0);
        use(sign, false);
        // The edit screen opens after a reply from the server, so it is awaited.
        receive();
        DisplayEditScreen edit = assertInstanceOf(DisplayEditScreen.class, mc().screen);
        EditBox first = null;
        for (var w : edit.children()) if (w instanceof EditBox b) { first = b; break; }
        assertNotNull(first);
        // Clicking inside the first edit box gives it focus so the typed characters go into it.
        edit.mouseClicked(first.getX() + 2, first.getY() + 2, 0);
        // 40 characters are typed into a line that keeps only 32.
        for (char ch : "0123456789012345678901234567890123456789".toCharArray()) edit.charTyped(ch, 0);
        // Every colour button is pressed twice; with them, the saved colour comes out as 2.
        for (var w : edit.children())
            if (w instanceof Button b && b.getMessage().getContents() instanceof TranslatableContents t
                    && t.getKey().startsWith("gui.laptopmod.display.color.")) { b.onPress(); b.onPress(); }
        // The save button is found by its translation key and pressed once.
        for (var w : edit.children())
            if (w instanceof Button b && b.getMessage().getContents() instanceof TranslatableContents t
                    && t.getKey().equals("gui.laptopmod.display.save")) { b.onPress(); break; }
        tick(1);
        var d = (DisplayBlock.Entity) level().getBlockEntity(sign);
        assertEquals("01234567890123456789012345678901", d.line(0), "32 characters kept");
        assertEquals(2, d.color());
        tick(21);
        // The sign needs 15 W, and it is checked after just over a second.
        assertTrue(d.powered(), "15 W over the cable");
        // a forged save wraps the colour
        PacketDistributor.sendToServer(new GadgetPayload("display_save", tag("pos", sign.asLong(), "color", -1)));
        assertEquals(7, d.color());

        // someone else's display refuses
        ServerPlayer other = otherPlayer("Other");
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(sign), Direction.NORTH, sign, false);
        // The other player clicks the sign's north face with an empty hand, through the
        // server-side game mode.
        other.gameMode.useItemOn(other, level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        var m = other.messages;
        // The refusal is the newest message the other player received.
        assertEquals("message.laptopmod.display.not_owner[]", show(m.get(m.size() - 1).text()));
    }

    // ---------------------------------------------------------------- H15

    @Test
    void h15_multimeterDiagnosesDevices() {
        BlockPos o = area();
        // A modem on its own, with no router to connect to.
        BlockPos modem = place(ModItems.MODEM.get(), o.offset(8, 0, 4));
        hold(new ItemStack(ModElectronics.MULTIMETER.get()));
        // Using the multimeter on the modem opens the diagnostics screen once the server answers.
        useOn(modem, Direction.NORTH);
        receive();
        List<Diagnostics.Line> lines = diagLines();
        assertTrue(lines.stream().anyMatch(l -> l.status() == Diagnostics.Status.FAIL), "a modem with no router is red");

        // a block it does not know: one "nothing" line, then the redstone read-out
        useOn(o.offset(8, -1, 8), Direction.UP);
        receive();
        lines = diagLines();
        // The first line for an unknown block is an INFO "nothing" line.
        assertEquals(Diagnostics.Status.INFO, lines.get(0).status());
        assertTrue(show(lines.get(0).text()).startsWith("diag.laptopmod.nothing"), show(lines.get(0).text()));
    }

    @SuppressWarnings("unchecked")
    private static List<Diagnostics.Line> diagLines() {
        // The screen's private lines list is read through the shared field helper; the cast is
        // unchecked because the field is read as Object.
        return (List<Diagnostics.Line>) field(assertInstanceOf(DiagnosticsScreen.class, mc().screen), "lines");
    }

    // ---------------------------------------------------------------- H16

    private static OverlayService.Result overlay() {
        // Reads Overlays' private static data field by reflection, since the client overlay has no
        // public getter for the result.
        try {
            var f = Overlays.class.getDeclaredField("data");
            f.setAccessible(true);
            return (OverlayService.Result) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void h16_overlaysFollowTheHeldTool() {
        BlockPos o = area();
        // UPS at x+2 and cables at x+3..x+5; the router at x+10 is not joined to the cable line.
        upsAndCables(o.offset(2, 0, 6), 3);
        BlockPos router = place(ModBlocks.ROUTER.get(), o.offset(10, 0, 6));
        // Clearing first keeps an earlier test's overlay from passing the check.
        Overlays.clear();
        hold(new ItemStack(ModItems.CABLE.get()));
        // Aiming the crosshair at the first cable lets the held-cable overlay pick it as its
        // origin.
        mc().hitResult = new BlockHitResult(Vec3.atCenterOf(o.offset(3, 0, 6)), Direction.UP, o.offset(3, 0, 6), false);
        tick(1);
        receive();
        OverlayService.Result r = overlay();
        // The origin is the aimed cable, and its network reaches back to the UPS.
        assertEquals(o.offset(3, 0, 6), r.origin(), "a cable shows its network");
        assertTrue(r.network().contains(o.offset(2, 0, 6)), "the UPS on it: " + r.network());
        assertTrue(r.routers().isEmpty(), "a cable shows no routers");

        hold(new ItemStack(ModItems.ROUTER.get()));
        // Forty ticks give the client time to ask again for the router tool and get the answer.
        tick(40);
        r = overlay();
        assertNull(r.origin(), "a router shows no cables");
        assertTrue(r.routers().stream().anyMatch(x -> x.pos().equals(router)), r.routers().toString());

        // a request claiming a tool the player does not hold gets no answer (an answer, even an empty one, would
        // arrive as a new Result in place of the EMPTY instance; looked at as the client's next tick starts, before
        // the empty hand's tick clears the overlay again)
        hold(ItemStack.EMPTY);
        // The overlay is set to the EMPTY instance itself, so assertSame can tell whether a new
        // Result later replaced it.
        Overlays.clear();
        Overlays.arrived(OverlayService.Result.EMPTY);
        tick(40);
        PacketDistributor.sendToServer(new OverlayRequestPayload(OverlayService.ALL, true, o.offset(3, 0, 6)));
        // A one-element array holds the value, because the lambda can only write to an effectively
        // final local.
        OverlayService.Result[] seen = new OverlayService.Result[1];
        java.util.function.Consumer<ClientTickEvent.Pre> look = e -> seen[0] = overlay();
        // The listener runs at the start of each client tick while receive waits, recording what
        // the overlay held at that moment.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Pre.class, look);
        receive();
        // The listener is removed at once, so it does not keep running in later tests.
        NeoForge.EVENT_BUS.unregister(look);
        assertSame(OverlayService.Result.EMPTY, seen[0]);
        // Dropping the forced crosshair target keeps later tests from aiming at this cable.
        mc().hitResult = null;
    }

    // ---------------------------------------------------------------- H17

    private static Button button(String key) {
        // Buttons are matched by translation key instead of by rendered text, which would depend
        // on the language in use.
        for (var w : mc().screen.children())
            if (w instanceof Button b && b.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(key)) return b;
        throw new AssertionError("no button " + key);
    }

    @Test
    void h17_notificationCentre() {
        area();
        // The notifications key opens the notice centre on the next tick.
        Keys.NOTIFICATIONS.press();
        tick(1);
        NoticeScreen screen = assertInstanceOf(NoticeScreen.class, mc().screen);
        // Clearing the centre's notices makes the unread count start from zero.
        button("os.laptopmod.notify.clear").onPress();
        tick(1);
        // Two notices are posted, so the unread count becomes 2.
        for (int i = 0; i < 2; i++)
            Notifications.post(level().getServer(), player().getUUID(), "bank", Component.literal("paid " + i), Notifications.Severity.INFO);
        tick(1);
        receive(); // the open centre asked again when the notices came; its list comes back
        String unread2 = Component.translatable("os.laptopmod.notify.unread", 2).getString();
        assertTrue(hud().contains(unread2), hud());
        // the rows start 22 px under the panel's top; the first (newest) row is clicked
        int left = (screen.width - 230) / 2, top = (screen.height - 176) / 2;
        screen.mouseClicked(left + 20, top + 22 + 5, 0);
        tick(1);
        // Reading the newest notice drops the unread count from 2 to 1.
        assertTrue(hud().contains(Component.translatable("os.laptopmod.notify.unread", 1).getString()), hud());
        // a row already read is consumed and sends nothing
        CompoundTag log = OsWorldData.get(level().getServer()).noticeLog(player().getUUID()).copy();
        // Clicking the row that was already read still counts as handled and returns true, but
        // leaves the log unchanged.
        assertTrue(screen.mouseClicked(left + 20, top + 22 + 5, 0));
        assertEquals(log, OsWorldData.get(level().getServer()).noticeLog(player().getUUID()));
        // Read-all marks every notice as read, so the count falls to 0.
        button("os.laptopmod.notify.read_all").onPress();
        tick(1);
        assertTrue(hud().contains(Component.translatable("os.laptopmod.notify.unread", 0).getString()), hud());
    }

    // ---------------------------------------------------------------- H18, H19

    @SuppressWarnings("unchecked")
    private static List<Object> cards() {
        // Reads NoticeHud's private static CARDS list by reflection; a reflection failure becomes
        // an IllegalStateException.
        try {
            var f = NoticeHud.class.getDeclaredField("CARDS");
            f.setAccessible(true);
            return (List<Object>) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void h18_hudCardsPopUp() {
        area();
        // Clearing starts with no cards; the HUD settings are then fixed so the timing and
        // position below are known.
        NoticeHud.clear();
        ClientConfig.HUD_SECONDS.set(6);
        ClientConfig.HUD_CORNER.set(ClientConfig.Corner.BOTTOM_RIGHT);
        Notifications.post(level().getServer(), player().getUUID(), "bank", Component.literal("alarm"), Notifications.Severity.CRITICAL);
        // The card must already be there after receive, before any further tick.
        receive(); // the tick the card arrives on is its first
        assertEquals(1, cards().size());
        tick(20);
        var g = mc().renderFrame(0, 0);
        assertTrue(g.texts().contains("alarm"), g.texts().toString());
        // the card's body sits at the bottom right: 160x26, 6 px from the edges (nothing at the bottom left)
        int y = (g.guiHeight() - 6 - 13) * GuiGraphics.SCALE;
        // The top-left pixel is taken as the background colour.
        int bg = g.image().getRGB(0, 0);
        // 3 px inside the right edge, where the card is drawn.
        assertNotEquals(bg, g.image().getRGB((g.guiWidth() - 6 - 3) * GuiGraphics.SCALE, y), "the card's right end");
        // 2 px left of the 160 px card, which must still show background.
        assertEquals(bg, g.image().getRGB((g.guiWidth() - 6 - 160 - 2) * GuiGraphics.SCALE, y), "left of the card");
        // A point near the left edge at the same height is clear, so the card was not drawn at the
        // bottom left.
        assertEquals(bg, g.image().getRGB(20 * GuiGraphics.SCALE, y), "the bottom left is clear");
        // The card lives 6*20+14 = 134 ticks; its arrival tick plus 20 plus these 112 makes 133,
        // one short.
        tick(6 * 20 + 14 - 22);
        assertEquals(1, cards().size(), "still there at 133 ticks");
        // The 134th tick removes it.
        tick(1);
        assertEquals(0, cards().size(), "gone after 6*20+14 ticks");
        // Four warnings are posted, more than the HUD keeps at once, so the count stops at
        // MAX_CARDS.
        for (int i = 0; i < 4; i++)
            Notifications.post(level().getServer(), player().getUUID(), "bank", Component.literal("n" + i), Notifications.Severity.WARNING);
        receive();
        assertEquals(NoticeHud.MAX_CARDS, cards().size(), "a 4th card pushes out the oldest");
        // below hudMinSeverity: no card, but the watch counts it
        NoticeHud.clear();
        // The old minimum severity is saved so it can be restored.
        var min = ClientConfig.HUD_MIN_SEVERITY.get();
        ClientConfig.HUD_MIN_SEVERITY.set(Notifications.Severity.WARNING);
        int before = watchCount();
        Notifications.post(level().getServer(), player().getUUID(), "bank", Component.literal("fyi"), Notifications.Severity.INFO);
        receive();
        // It is restored before the assertions, so a failed check does not leave WARNING set for
        // later tests.
        ClientConfig.HUD_MIN_SEVERITY.set(min);
        assertEquals(0, cards().size());
        // The INFO notice made no card, but the watch still counted it.
        assertEquals(before + 1, watchCount());
    }

    @Test
    void h19_toggleHudCardsWithKey() throws Exception {
        area();
        // The toggle is forced on first, so the key press has a known effect.
        ClientConfig.HUD_NOTIFICATIONS.set(true);
        Notifications.post(level().getServer(), player().getUUID(), "bank", Component.literal("x"), Notifications.Severity.CRITICAL);
        receive();
        assertFalse(cards().isEmpty());
        // The toggle key turns the HUD cards off on the next tick.
        Keys.TOGGLE_HUD.press();
        tick(1);
        // The finally block presses the key again, so the cards come back on even if a check
        // fails.
        try {
            assertFalse(ClientConfig.HUD_NOTIFICATIONS.get());
            assertTrue(cards().isEmpty(), "the visible cards vanish");
            // The newest client message is the one the toggle sent.
            var m = mc().player.messages.get(mc().player.messages.size() - 1);
            assertEquals("message.laptopmod.hud.off[]", show(m.text()));
            assertTrue(m.actionBar(), "on the action bar");
            // Reads the private file field of the config spec to open the saved client config file
            // and check that the off setting was written to disk.
            var f = ModConfigSpec.class.getDeclaredField("file");
            f.setAccessible(true);
            java.nio.file.Path file = (java.nio.file.Path) f.get(ClientConfig.SPEC);
            assertTrue(java.nio.file.Files.readString(file).contains("hudNotifications = false"), java.nio.file.Files.readString(file));
        } finally {
            Keys.TOGGLE_HUD.press();
            tick(1);
        }
        // After the second press the setting is back on.
        assertTrue(ClientConfig.HUD_NOTIFICATIONS.get());
    }

    // ---------------------------------------------------------------- H20

    @Test
    void h20_firstJoinBringsTheGuideBookOnce() {
        var book = ModItems.GUIDE_BOOK.get();
        // A fresh player joining for the first time receives exactly one guide book.
        ServerPlayer anna = otherPlayer("Anna");
        assertEquals(1, anna.getInventory().countItem(book), "the first join brings the book");
        // Removing the player and placing them again simulates a second join.
        level().getServer().getPlayerList().remove(anna);
        level().getServer().getPlayerList().placeNewPlayer(anna);
        assertEquals(1, anna.getInventory().countItem(book), "a later join brings no second one");
        // The finally block turns the config back on, so later joins get a book again.
        Config.GIVE_GUIDE_BOOK.set(false);
        try {
            assertEquals(0, otherPlayer("Ben").getInventory().countItem(book), "giveGuideBook off: no book");
        } finally {
            Config.GIVE_GUIDE_BOOK.set(true);
        }
    }

    @Test
    void h20_readTheGuideBook() {
        area();
        hold(new ItemStack(ModItems.GUIDE_BOOK.get()));
        // Using the book opens the guide screen right away on the client, without a server round
        // trip.
        mc().gameMode.useItem(mc().player, InteractionHand.MAIN_HAND);
        GuideScreen guide = assertInstanceOf(GuideScreen.class, mc().screen, "the guide opens on the client");
        // pick the "power" chapter in the list on the left
        int h = Math.min(guide.height - 16, 232), top = (guide.height - h) / 2, left = (guide.width - Math.min(guide.width - 16, 340)) / 2;
        // Rows are 12 px tall and start 24 px down, so 24 + 4*12 + 2 lands 2 px into the fifth
        // row, the power chapter.
        guide.mouseClicked(left + 10, top + 24 + 4 * 12 + 2, 0);
        // the chapter's sections from the lang file, wrapped into its pages (the two short sections fit on one)
        String drawn = hud();
        assertTrue(drawn.contains(Component.translatable("guide.laptopmod.power.title").getString()), drawn);
        assertTrue(drawn.contains("Laptops run on their battery;"), drawn);
        // The page counter reads 1 of 1, since both sections fit on one page.
        assertTrue(drawn.contains(Component.translatable("guide.laptopmod.page", 1, 1).getString()), drawn);
        // at the chapter's last page, the right arrow key turns into the next chapter
        guide.keyPressed(GLFW.GLFW_KEY_RIGHT, 0, 0);
        String electronics = Component.translatable("guide.laptopmod.electronics.title").getString();
        assertTrue(hud().contains(electronics));
        // closed and opened again, it remembers the chapter
        mc().setScreen(null);
        mc().gameMode.useItem(mc().player, InteractionHand.MAIN_HAND);
        assertNotSame(guide, mc().screen);
        // The new screen opens on the chapter left open, electronics.
        assertTrue(hud().contains(electronics), "reopens where it was left");
        ((GuideScreen) mc().screen).keyPressed(GLFW.GLFW_KEY_PAGE_UP, 0, 0);
        assertTrue(hud().contains("Laptops run on their battery;"), "PgUp turns back into the power chapter");
    }
}
