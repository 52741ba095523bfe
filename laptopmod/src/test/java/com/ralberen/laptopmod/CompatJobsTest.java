package com.ralberen.laptopmod;

import static org.junit.jupiter.api.Assertions.*;

import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.client.LaptopScreen;
import com.ralberen.laptopmod.compat.WeatherCompat;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.mcu.EepromItem;
import com.ralberen.laptopmod.mcu.McuBlock;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.netinfra.InfraBlock;
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.registry.ModNetwork;
import com.ralberen.laptopmod.registry.ModProgramming;
import dan200.computercraft.api.peripheral.IPeripheral;
import host.Launcher;
import host.compat.CcHost;
import host.compat.JadeHost;
import host.compat.JeiHost;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import yalter.mousetweaks.api.MouseTweaksDisableWheelTweak;

/**
 * The compat jobs (X1-X6), and the launcher run with the host mods loaded. This JVM boots with no host
 * mod loaded (as the other test classes expect): JEI and Jade load the plug-ins at their own start (their hosts' entry
 * points); what needs a mod loaded at boot (CC peripherals, mod-loaded recipes, the seasons mods) runs in a fresh JVM
 * booted with {@code -Dhost.mods}.
 */
class CompatJobsTest extends HostTest {

    // ---------------------------------------------------------------- setup

    /** Places a microcontroller on the floor at {@code at} and flashes an EEPROM with this program into it, as a player does. */
    private static BlockPos board(BlockPos at, String name, String source) {
        hold(new ItemStack(ModProgramming.MCU.get()));
        useOn(at.below(), Direction.UP);
        ItemStack chip = new ItemStack(ModProgramming.EEPROM.get());
        EepromItem.write(chip, name, source);
        hold(chip);
        useOn(at, Direction.NORTH);
        hold(ItemStack.EMPTY);
        tick(2);
        return at;
    }

    /** Places the laptop at {@code at}, opens it and waits for its desktop. */
    private static LaptopScreen desktop(ItemStack pc, BlockPos at) {
        openLaptop(pc, at);
        return (LaptopScreen) mc().screen;
    }

    /** Opens the Start menu and types into its search; the caller's Enter then opens the first match. */
    private static void startSearch(LaptopScreen screen, String text) {
        Object shell = field(screen, "shell");
        int left = (int) call(shell, "left"), top = (int) call(shell, "top");
        screen.mouseClicked(left + 18, top + 130, 0);
        screen.mouseReleased(left + 18, top + 130, 0);
        tick(1);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    /** The weather app opened from the Start menu at day time 7000: the report it gets for the request it sends at once. */
    private static CompoundTag weatherReport() {
        LaptopScreen screen = desktop(laptopNoWifi("weather"), area().offset(8, 0, 2));
        startSearch(screen, "weather");
        long time = level().getDayTime();
        level().setDayTime(7000);
        screen.keyPressed(257, 0, 0); // Enter opens the app, which asks at once
        level().setDayTime(time);
        receive();
        return ((LaptopMenu) mc().player.containerMenu).osAnswer("weather");
    }

    /** A tooltip line as key[args] and colour, e.g. "jade.laptopmod.mcu.program[blink] gray". */
    private static String line(Component c) {
        String text = c.getContents() instanceof TranslatableContents t
                ? t.getKey() + (t.getArgs().length == 0 ? "" : List.of(t.getArgs()).toString()) : c.getString();
        return c.getStyle().getColor() == null ? text : text + " " + c.getStyle().getColor().serialize();
    }

    private static List<String> tooltip(BlockPos pos) {
        return JadeHost.tooltip(level(), mc().level, pos).stream().map(CompatJobsTest::line).toList();
    }

    private static String id(ItemStack s) {
        return s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem());
    }

    private static <T> IRecipeCategory<T> category(String path) {
        @SuppressWarnings("unchecked")
        IRecipeCategory<T> c = (IRecipeCategory<T>) JeiHost.categories().stream()
                .filter(k -> k.getRecipeType().getUid().getPath().equals(path)).findFirst().orElseThrow();
        return c;
    }

    /** The slots JEI lays out for a recipe: role, count and item. */
    private static <T> List<String> slots(IRecipeCategory<T> c, T recipe) {
        return JeiHost.layout(c, recipe).stream().map(s -> s.role() + " " + id(s.stacks().getFirst())).toList();
    }

    /** The text components a recipe page draws, as key[args]. */
    private static <T> List<String> drawn(IRecipeCategory<T> c, T recipe) {
        List<String> out = new ArrayList<>();
        JeiHost.draw(c, recipe, new GuiGraphics(mc(), c.getWidth(), c.getHeight()) {
            @Override
            public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
                out.add(line(text));
                return super.drawString(font, text, x, y, color, shadow);
            }
        });
        return out;
    }

    // ---------------------------------------------------------------- a JVM booted with host mods loaded

    /** Runs {@code cmd} (a main class and its arguments) in a fresh JVM on this classpath with these mods loaded; its output. */
    private static String runWithMods(String mods, String... cmd) throws Exception {
        List<String> line = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), "-Dhost.mods=" + mods));
        if (System.getProperty("host.runDir") != null) line.add("-Dhost.runDir=" + System.getProperty("host.runDir"));
        line.addAll(List.of(cmd));
        Process p = new ProcessBuilder(line).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** Runs one of this class's static checks in a JVM booted with these mods loaded; fails with its output if it failed. */
    private static void withModsLoaded(String mods, String check) throws Exception {
        runWithMods(mods, Loaded.class.getName(), check);
    }

    /** Main class of that JVM: boots the host (the mods in -Dhost.mods count as loaded), runs the named check. */
    static final class Loaded {
        public static void main(String[] args) {
            try {
                Launcher.boot();
                Method m = CompatJobsTest.class.getDeclaredMethod(args[0]);
                m.setAccessible(true);
                m.invoke(null);
                System.exit(0);
            } catch (Throwable t) {
                (t instanceof InvocationTargetException e ? e.getCause() : t).printStackTrace(System.out);
                System.exit(1);
            }
        }
    }

    // ---------------------------------------------------------------- jobs

    /** X1: with Jade, an MCU shows its status (coloured by its key) and program; a robot its energy; an infra device its address. */
    @Test
    void x1_jadeShowsDeviceDetails() throws Exception {
        JadeHost.load(); // Jade loading the plug-in at its start
        BlockPos o = area();
        BlockPos mcu = board(o.offset(8, 0, 2), "spin", "loop\n  print 1\nend");
        List<String> lines = tooltip(mcu);
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(0).startsWith("os.laptopmod.ide.st.running[") && lines.get(0).endsWith(" green"), lines.get(0));
        assertEquals("jade.laptopmod.mcu.program[spin] gray", lines.get(1));

        place(ups(1_000_000), o.offset(4, 0, 2));
        BlockPos robot = place(new ItemStack(ModProgramming.ROBOT.get()), o.offset(5, 0, 2));
        tick(41); // two charges of 400 FE: 800 of 50 000 is 1 %
        assertEquals(List.of("os.laptopmod.ide.st.empty[0] gray", "jade.laptopmod.robot.energy[1] gray"), tooltip(robot));

        BlockPos antenna = place(new ItemStack(ModNetwork.INFRA.get(InfraBlock.Kind.ANTENNA).get()), o.offset(11, 0, 2));
        String address = tooltip(antenna).getLast();
        assertTrue(address.matches("jade\\.laptopmod\\.infra\\.address\\[10\\.1\\.\\d+\\.\\d+] gray"), address);
    }

    /** X1 mistake: before any server data has arrived, the lamp's line shows nothing; with it, the lamp's state. */
    @Test
    void x1_lampLineWaitsForServerData() throws Exception {
        JadeHost.load();
        BlockPos lamp = place(new ItemStack(ModItems.LAMP_ITEMS.getFirst().get()), area().offset(8, 0, 2));
        assertEquals(List.of(), JadeHost.tooltip(null, mc().level, lamp));
        assertEquals(List.of("jade.laptopmod.no_power[20] red"), tooltip(lamp)); // wanted on, no grid
    }

    /**
     * X2: JEI's pages: the grower turns 4 silicon into 1 boule at 200 W for 20 s (no photomask, so no catalyst slot);
     * lithography shows its photomask as a catalyst and the tool-kept note; each machine is its page's catalyst; the
     * air-filter page fills in 8 and 40.
     */
    @Test
    void x2_jeiListsChipFabRecipes() throws Exception {
        JeiHost.load(); // JEI loading the plug-in at its start
        assertEquals(List.of("laptopmod:crystal_grower", "laptopmod:wafer_saw", "laptopmod:lithography", "laptopmod:wafer_dicer"),
                JeiHost.categories().stream().map(c -> c.getRecipeType().getUid().toString()).toList());
        IRecipeCategory<Object> grower = category("crystal_grower");
        Object boule = JeiHost.recipes(grower.getRecipeType()).getFirst();
        assertEquals(List.of("INPUT 4 laptopmod:silicon", "OUTPUT 1 laptopmod:silicon_boule"), slots(grower, boule));
        assertEquals(List.of("jei.laptopmod.machine.power[200, 20.0]"), drawn(grower, boule));
        assertEquals(List.of("1 laptopmod:crystal_grower"), JeiHost.catalysts(grower.getRecipeType()).stream().map(CompatJobsTest::id).toList());

        IRecipeCategory<Object> litho = category("lithography");
        Object cpu = JeiHost.recipes(litho.getRecipeType()).getFirst();
        assertTrue(slots(litho, cpu).contains("CATALYST 1 laptopmod:photomask_cpu"), slots(litho, cpu).toString());
        assertEquals("jei.laptopmod.machine.tool_kept", drawn(litho, cpu).getLast());

        List<String> airFilter = JeiHost.infos().stream().flatMap(i -> i.lines().stream()).map(CompatJobsTest::line)
                .filter(l -> l.startsWith("jei.laptopmod.info.air_filter")).toList();
        assertEquals(List.of("jei.laptopmod.info.air_filter[8, 40]"), airFilter);
    }

    /** X3: without CC: Tweaked here a board offers no peripheral; with it loaded, Lua's calls drive the board. */
    @Test
    void x3_driveBoardsFromComputerCraft() throws Exception {
        BlockPos pos = board(area().offset(8, 0, 2), "mail", "loop\nend");
        assertNull(CcHost.peripheral(level(), pos, null), "no CC: no peripheral");
        withModsLoaded("computercraft", "ccBoard");
    }

    /** In a JVM with computercraft loaded: peripheral.find("fsc_microcontroller"), then its @LuaFunctions by name. */
    static void ccBoard() throws Exception {
        BlockPos pos = board(area().offset(8, 0, 2), "mail",
                "loop\n  if messages(\"cmd\") > 0 then\n    print receive(\"cmd\")\n  end\nend");
        IPeripheral p = CcHost.peripheral(level(), pos, null);
        assertEquals("fsc_microcontroller", p.getType());
        assertEquals(new CcHost.Result("running", null), CcHost.call(p, "getStatus"));
        assertEquals(new CcHost.Result(null, null), CcHost.call(p, "send", "cmd", List.of(1, 2)));
        assertEquals(new CcHost.Result(1, null), CcHost.call(p, "messages", "cmd"));
        tick(1); // the board's program takes the mail
        McuBlock.McuEntity be = (McuBlock.McuEntity) level().getBlockEntity(pos);
        assertEquals(List.of("[1, 2]"), be.console());
        assertEquals(new CcHost.Result(0, null), CcHost.call(p, "messages", "cmd"));

        assertEquals("expected a number, text or a list", CcHost.call(p, "send", "x", null).error());
        assertEquals("a list holds numbers and text, not tables", CcHost.call(p, "send", "x", List.of(List.of(1))).error());
        assertEquals(new CcHost.Result(0, null), CcHost.call(p, "messages", "x"));
    }

    /**
     * X4: the laptop screen handles the wheel itself (Mouse Tweaks leaves it alone): one notch down over the file grid
     * moves it one row and moves no stacks; with nothing to scroll the wheel falls through to the default handler.
     */
    @Test
    void x4_wheelScrollsTheFileGrid() {
        assertTrue(LaptopScreen.class.isAnnotationPresent(MouseTweaksDisableWheelTweak.class));
        ItemStack pc = laptopNoWifi();
        LaptopStorage.writeStorage(pc, List.of(new ItemStack(Items.DIRT, 100), new ItemStack(Items.STONE, 7)));
        BlockPos pos = area().offset(8, 0, 2);
        LaptopScreen screen = desktop(pc, pos);
        startSearch(screen, "files");
        screen.keyPressed(257, 0, 0); // the Files entry leaves the desktop for the file grid
        tick(1);
        LaptopMenu menu = (LaptopMenu) mc().player.containerMenu;
        assertFalse(menu.osView, "the file grid is shown");
        assertTrue(menu.maxScroll() > 0);
        int left = (int) field(screen, "leftPos"), top = (int) field(screen, "topPos");
        double x = left + LaptopMenu.gridX(ComputerKind.LAPTOP) + 20, y = top + 40;
        LaptopBlockEntity be = (LaptopBlockEntity) level().getBlockEntity(pos);
        String stacks = LaptopStorage.readStorage(be.getComputer()) + " " + player().getInventory().items;
        assertTrue(screen.mouseScrolled(x, y, 0, -1));
        tick(1);
        assertEquals(1, menu.scroll(), "one row down");
        assertEquals(stacks, LaptopStorage.readStorage(be.getComputer()) + " " + player().getInventory().items);

        // a search with no hits leaves nothing to scroll: the wheel goes to the default handler
        EditBox search = (EditBox) field(screen, "search");
        screen.mouseClicked(search.getX() + 2, search.getY() + 2, 0);
        for (char c : "zzz".toCharArray()) screen.charTyped(c, 0);
        tick(2);
        assertEquals(0, menu.maxScroll());
        assertFalse(screen.mouseScrolled(x, y, 0, -1));
        tick(1);
        assertEquals(0, menu.scroll());
    }

    /** X5 with the mods loaded, and the launcher's run with the host mods loaded. */
    @Test
    void hostsLoaded_launcherReportsAndCompatRecipesLoad() throws Exception {
        String out = runWithMods("jei,jade,computercraft,mousetweaks,create,ae2,refinedstorage",
                "-Dhost.tests=compatgametests", Launcher.class.getName());
        assertTrue(out.contains("[host] jei: 4 categories (recipes: laptopmod:crystal_grower 1, laptopmod:wafer_saw 1, "
                + "laptopmod:lithography 3, laptopmod:wafer_dicer 3), 2 info pages"), out);
        assertTrue(out.contains(": Running | Battery: 100% | Storage used: 0%\n"), out);
        assertTrue(out.contains(": fsc_computer.getStatusName() = ok\n"), out);
        // CompatGameTests with its mods loaded: the CC board check runs, the create/ae2/refinedstorage recipes load
        assertTrue(out.contains("[PASS] compatgametests.sharedtagsandconditionalrecipes\n") && out.contains("3 passed, 0 failed"), out);
    }

    /** X6: the weather app's forecast in plains at y 64, day time 7000, dry, open sky: 16.9 + 4 = 20.9 °C from vanilla. */
    @Test
    void x6_weatherForecastFromVanilla() throws Exception {
        CompoundTag report = weatherReport();
        assertEquals(20.9, report.getDouble("celsius"), 1e-6, report.toString());
        assertEquals("vanilla", report.getString("source"));
        assertEquals(7000, report.getInt("dayTime"));
        withModsLoaded("sereneseasons,cold_sweat", "seasonsModsUnreachable");
    }

    /** X6 mistake, in a JVM with Serene Seasons and Cold Sweat marked loaded but their classes absent: their sections drop. */
    static void seasonsModsUnreachable() {
        assertTrue(WeatherCompat.sereneSeasons() && WeatherCompat.coldSweat(), "both count as loaded");
        CompoundTag report = weatherReport();
        assertEquals(20.9, report.getDouble("celsius"), 1e-6, report.toString());
        assertEquals("vanilla", report.getString("source"));
        assertFalse(report.contains("season") || report.contains("coldsweat"), report.toString());
    }
}
