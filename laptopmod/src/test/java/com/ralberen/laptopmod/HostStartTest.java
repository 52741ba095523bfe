/*
 * These tests drive the mod as a player would, through the helpers of HostTest. The first test
 * builds a UPS, a covered cable and a fuel generator in a row, with a laptop beside them. It
 * records their energy, block states, fuel status and world data, calls saveAndReload, and checks
 * that the new block entities and data match the recorded values, keep ticking, and drop the right
 * items when broken. The second test opens a console app by clicking and typing on the laptop
 * screen, renders a frame, writes it as a PNG and compares the file with the drawn image.
 */
package com.ralberen.laptopmod;

import static org.junit.jupiter.api.Assertions.*;

import com.ralberen.laptopmod.block.CableBlock;
import com.ralberen.laptopmod.block.CableBlockEntity;
import com.ralberen.laptopmod.block.GeneratorBlock;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.client.LaptopScreen;
import com.ralberen.laptopmod.client.os.OsShell;
import com.ralberen.laptopmod.item.CableCoverItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.os.OsWorldData;
import com.ralberen.laptopmod.registry.ModComponents;
import com.ralberen.laptopmod.registry.ModCreativeTabs;
import com.ralberen.laptopmod.registry.ModItems;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world saved and loaded as a server stop and start does it, and a screen saved as a PNG. */
class HostStartTest extends HostTest {

    /**
     * The UPS and the fuel generator are both read through this cast, so any position whose block
     * entity is not a PowerBoxEntity throws ClassCastException.
     */
    private static PowerBoxBlock.PowerBoxEntity box(BlockPos pos) {
        return (PowerBoxBlock.PowerBoxEntity) level().getBlockEntity(pos);
    }

    /** Right-clicks the generator with an empty hand: its status line's arguments, components rendered. */
    private static List<String> status(BlockPos generator) {
        useOn(generator, Direction.NORTH);
        var m = player().messages;
        // Only the newest message is read, and the cast assumes the generator answered with a
        // translatable message.
        var t = (TranslatableContents) m.get(m.size() - 1).text().getContents();
        // Component arguments are flattened with getString and others with String.valueOf, so
        // callers can compare the result as plain strings.
        return Arrays.stream(t.getArgs()).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toList();
    }

    /** Breaks the block as the player with a diamond pickaxe; returns (and removes) what it dropped. */
    private static List<ItemStack> breakBlock(BlockPos pos) {
        hold(new ItemStack(Items.DIAMOND_PICKAXE));
        player().gameMode.destroyBlock(pos);
        List<ItemStack> out = new ArrayList<>();
        // The box reaches half a block past the broken cube, so it overlaps the neighbouring
        // blocks.
        for (ItemEntity e : level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(0.5))) {
            out.add(e.getItem());
            // Discarding matters because the UPS, cable and generator sit side by side: without
            // it, the next break would collect these drops again.
            e.discard();
        }
        return out;
    }

    @Test
    void h1_placedBlocksSurviveASaveAndReload() {
        BlockPos o = area();
        // The UPS, cable and generator run east in a line, so the cable touches both power boxes;
        // the laptop stands apart.
        BlockPos laptop = o.offset(8, 0, 1), ups = o.offset(2, 0, 6), cable = ups.east(), gen = cable.east();
        place(ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1), laptop);
        // Starting from 50,000 FE lets the later check see that the charge grew.
        place(ups(50_000), ups);
        place(ModItems.CABLE.get(), cable);
        place(ModItems.GENERATORS.get(GeneratorBlock.Type.FUEL).get(), gen);
        hold(new ItemStack(ModItems.CABLE_COVER.get()));
        useOn(cable, Direction.UP);
        // With three coal, one burns and two wait, which the status check and the drop check both
        // rely on.
        hold(new ItemStack(Items.COAL, 3));
        useOn(gen, Direction.NORTH);
        // An empty hand makes the next use open the laptop instead of placing or using an item.
        hold(ItemStack.EMPTY);
        // the player opens the laptop once: its menu on the server, its screen on the client, and the world notes it
        useOn(laptop, Direction.NORTH);
        tick(1);
        assertInstanceOf(LaptopMenu.class, player().containerMenu);
        assertInstanceOf(LaptopScreen.class, mc().screen);
        mc().player.closeContainer();
        // Forty ticks with the screen closed give the generator time to burn and push energy
        // through the cable.
        tick(40);

        LaptopBlockEntity pc = (LaptopBlockEntity) level().getBlockEntity(laptop);
        assertEquals(0, pc.status(), "the laptop runs");
        ItemStack computer = pc.getComputer().copy();
        int upsCharge = box(ups).energy.getEnergyStored(), buffer = box(gen).energy.getEnergyStored();
        assertTrue(upsCharge > 50_000 && buffer > 0, "the generator burns and charges the UPS over the cable");
        BlockState cableState = level().getBlockState(cable), genState = level().getBlockState(gen);
        assertTrue(cableState.getValue(CableBlock.SIDES.get(Direction.WEST)) && cableState.getValue(CableBlock.SIDES.get(Direction.EAST)));
        List<String> burning = status(gen);
        assertEquals("2", burning.get(1), "one coal burns, two wait");
        OsWorldData world = OsWorldData.get(level().getServer());
        GlobalPos at = GlobalPos.of(level().dimension(), laptop);
        assertTrue(world.recentComputers(player().getUUID()).contains(at));

        // saveAndReload replaces the block entities and the saved world data; the assertNotSame
        // checks below prove that the values come from the save.
        level().getServer().saveAndReload();

        LaptopBlockEntity loaded = (LaptopBlockEntity) level().getBlockEntity(laptop);
        assertNotSame(pc, loaded, "a new block entity, loaded from its save");
        assertTrue(ItemStack.isSameItemSameComponents(computer, loaded.getComputer()), "the computer with its parts and OS");
        assertEquals(0, loaded.status());
        assertEquals(upsCharge, box(ups).energy.getEnergyStored());
        assertEquals(buffer, box(gen).energy.getEnergyStored());
        assertEquals(genState, level().getBlockState(gen), "still lit, facing the same way");
        // Only arguments 1 to 4 are compared, so argument 0 of the status line may differ after
        // the reload.
        assertEquals(burning.subList(1, 5), status(gen).subList(1, 5), "fuel left, burn progress and buffer as saved");
        assertEquals(cableState, level().getBlockState(cable));
        assertEquals(CableCoverItem.DEFAULT_LOOK, ((CableBlockEntity) level().getBlockEntity(cable)).cover(Direction.UP));
        OsWorldData reloaded = OsWorldData.get(level().getServer());
        assertNotSame(world, reloaded, "the saved data is read back from its tag");
        assertTrue(reloaded.recentComputers(player().getUUID()).contains(at));

        // the loaded block entities tick on
        tick(20);
        assertTrue(loaded.runningForRedstone(), "the laptop's first check after loading");
        // The sum must exceed the saved sum, which shows that the reloaded generator still
        // produces energy.
        assertTrue(box(gen).energy.getEnergyStored() + box(ups).energy.getEnergyStored() > buffer + upsCharge, "the coal still burns");

        // and break as their code says
        ItemStack now = loaded.getComputer().copy();
        List<ItemStack> drops = breakBlock(laptop);
        assertEquals(1, drops.size());
        assertTrue(ItemStack.isSameItemSameComponents(now, drops.get(0)), "the laptop hands its computer back");
        int stored = box(ups).energy.getEnergyStored();
        drops = breakBlock(ups);
        assertEquals(stored, drops.get(0).get(ModComponents.ENERGY.get()), "the UPS keeps its charge");
        drops = breakBlock(gen);
        // Two coal come back, because the third one was already burning.
        assertTrue(drops.stream().anyMatch(s -> s.is(Items.COAL) && s.getCount() == 2), "the waiting coal: " + drops);
        assertTrue(drops.stream().anyMatch(s -> s.is(ModItems.GENERATORS.get(GeneratorBlock.Type.FUEL).get())));
        drops = breakBlock(cable);
        assertTrue(drops.stream().anyMatch(s -> s.is(ModItems.CABLE_COVER.get())), "the plate: " + drops);
        assertTrue(drops.stream().anyMatch(s -> s.is(ModItems.CABLE.get())));
    }

    @Test
    void h2_screenSavedAsPngShowsTheAppsText(@TempDir Path dir) throws Exception {
        openLaptop(laptop("console"), area().offset(8, 0, 1));
        LaptopScreen screen = (LaptopScreen) mc().screen;
        // The shell is a private field of the screen, so it is read by reflection to get its
        // on-screen corner.
        OsShell shell = (OsShell) field(screen, "shell");
        // Start, type the app's name, Enter; then a line typed into the console
        screen.mouseClicked(shell.left() + 18, shell.top() + 130, 0);
        screen.mouseReleased(shell.left() + 18, shell.top() + 130, 0);
        for (String line : List.of("console", "echo Readable Words")) {
            for (char c : line.toCharArray()) screen.charTyped(c, 0);
            // 257 is GLFW's key code for Enter.
            screen.keyPressed(257, 0, 0);
            // Two ticks let the server run the request and the client receive the answer before
            // the next line is typed.
            tick(2);
        }
        GuiGraphics frame = mc().renderFrame(0, 0);
        Path file = dir.resolve("laptop.png");
        frame.savePng(file);
        BufferedImage png = ImageIO.read(file.toFile());
        BufferedImage drawn = frame.image();
        // The PNG is the GUI-scaled width times GuiGraphics.SCALE pixels wide.
        assertEquals(mc().getWindow().getGuiScaledWidth() * GuiGraphics.SCALE, png.getWidth());
        // Every seventh pixel on both axes is sampled, and each must match the in-memory image.
        for (int y = 0; y < png.getHeight(); y += 7)
            for (int x = 0; x < png.getWidth(); x += 7) assertEquals(drawn.getRGB(x, y), png.getRGB(x, y));
        assertTrue(frame.texts().contains("Readable Words"), "the console's output is drawn: " + frame.texts());
    }
}
