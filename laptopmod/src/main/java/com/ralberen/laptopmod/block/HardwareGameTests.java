package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.electronics.MachineBlock;
import com.ralberen.laptopmod.electronics.MachineRecipes;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.PartHealth;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartRules;
import com.ralberen.laptopmod.item.PartSpec;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.item.ServiceItem;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModComponents;
import com.ralberen.laptopmod.registry.ModCreativeTabs;
import com.ralberen.laptopmod.registry.ModHardware;
import com.ralberen.laptopmod.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the hardware: overclocking, part wear and failure, dust and
 * paste, servicing, the recycler and 3D printer, placed parts and tier rules.
 */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class HardwareGameTests {
    /**
     * The parts are copied into an ArrayList so tests can set slots freely.
     */
    private static List<ItemStack> parts(ComputerKind kind, int tier) {
        return new ArrayList<>(LaptopStorage.readParts(
                ModCreativeTabs.loadedComputer(kind, tier)));
    }

    /**
     * The CPU sits in slot 1 of every loaded computer; tierWindowAndSockets reads it from get(1).
     */
    private static int cpu() {
        return 1;
    }

    /**
     * A missing id gives the registry default, air, so a later ServiceItem cast fails instead of
     * returning null.
     */
    private static Item mod(String id) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("laptopmod", id));
    }

    // Overclocking costs power and heat and buys speed; the board and the
    // computer kind decide the highest level allowed.
    @GameTest(template = "empty")
    public static void overclockCostsAndPays(GameTestHelper h) {
        java.util.List<ItemStack> p = parts(ComputerKind.DESKTOP, 5);
        int watts = LaptopStorage.watts(p);
        int heat = LaptopStorage.heat(p);
        double before = bootScore(p);

        h.assertTrue(PartHealth.maxOverclock(ComputerKind.DESKTOP, p) == 3,
                "a tier 5 board allows level 3");
        h.assertTrue(PartHealth.maxOverclock(ComputerKind.LAPTOP,
                parts(ComputerKind.LAPTOP, 5)) == 1, "laptops one level");
        h.assertTrue(PartHealth.maxOverclock(ComputerKind.DESKTOP,
                parts(ComputerKind.DESKTOP, 2)) == 0, "a tier 2 board none");

        p.set(cpu(), PartHealth.withOverclock(p.get(cpu()), 3));
        // Slot 11 is where the GPU sits (see tierWindowAndSockets), so both CPU and GPU are
        // overclocked.
        p.set(11, PartHealth.withOverclock(p.get(11), 3));
        h.assertTrue(LaptopStorage.watts(p) > watts, "more power: " + watts + " -> " + LaptopStorage.watts(p));
        h.assertTrue(LaptopStorage.heat(p) > heat, "more heat: " + heat + " -> " + LaptopStorage.heat(p));
        h.assertTrue(bootScore(p) > before, "faster: " + before + " -> " + bootScore(p));

        h.assertTrue(PartHealth.overclock(PartHealth.withOverclock(p.get(cpu()), 9)) == 3, "clamped to 3");
        // Removing the component rather than storing 0 keeps the stack equal to a fresh part.
        h.assertFalse(PartHealth.withOverclock(p.get(cpu()), 0).has(ModComponents.OVERCLOCK.get()),
                "level 0 leaves no component, so the part stacks with new ones again");

        h.succeed();
    }

    /**
     * This is the inverse of boot ticks, so higher means faster; 40 ticks scores 0.025. The 0.2
     * argument is fixed so that only the parts change the score.
     */
    private static double bootScore(java.util.List<ItemStack> p) {
        return 1.0 / ComputerStatus.bootTicks(ComputerKind.DESKTOP, p, 0.2);
    }

    // A part at 100% wear has failed: the computer stops and the status names
    // the failed part instead of saying there is no CPU. A repair kit takes
    // 60% of the wear off and does nothing on a new computer.
    @GameTest(template = "empty")
    public static void brokenPartStopsAndRepairs(GameTestHelper h) {
        java.util.List<ItemStack> p = parts(ComputerKind.LAPTOP, 3);
        h.assertTrue(ComputerStatus.status(ComputerKind.LAPTOP, p) == 0, "runs when new");

        // Wear runs to 10000, which is 100%.
        p.set(cpu(), PartHealth.withWear(p.get(cpu()), 10000));
        h.assertTrue(PartHealth.broken(p.get(cpu())), "100% wear is a failed part");
        h.assertTrue(ComputerStatus.status(ComputerKind.LAPTOP, p)
                == 10,
                "says a part failed, not 'no CPU'");
        // The comparison is against a fresh loaded laptop of the same tier.
        int w = LaptopStorage.watts(p);
        h.assertTrue(w < LaptopStorage.watts(parts(ComputerKind.LAPTOP, 3)),
                "a failed CPU draws nothing");

        Item kit = ModHardware.REPAIR_KIT.get();
        java.util.List<ItemStack> fixed = ((ServiceItem) kit).apply(p);
        // Taking 60% of full wear off 10000 leaves 4000.
        h.assertTrue(fixed != null && PartHealth.wear(fixed.get(cpu())) == 4000,
                "60% off");
        h.assertTrue(ComputerStatus.status(ComputerKind.LAPTOP, fixed) == 0, "runs again");
        // Nothing is worn on a new computer.
        h.assertTrue(((ServiceItem) kit).apply(parts(ComputerKind.LAPTOP, 3)) == null,
                "nothing to repair on a new computer");

        // A worn-out drive only slows the computer down.
        java.util.List<ItemStack> d = parts(ComputerKind.LAPTOP, 3);
        double fast = ComputerStatus.driveFactor(d);
        int slot = LaptopStorage.storageIndex(0);
        d.set(slot, PartHealth.withWear(d.get(slot), 10000));
        h.assertTrue(ComputerStatus.driveFactor(d) < fast
                        && ComputerStatus.status(ComputerKind.LAPTOP, d) == 0,
                "a worn drive is slower but works");
        h.succeed();
    }

    // Dust halves the cooling and dry paste adds heat; the air duster and
    // thermal paste undo them.
    @GameTest(template = "empty")
    public static void dustAndPaste(GameTestHelper h) {
        java.util.List<ItemStack> p = parts(ComputerKind.DESKTOP, 4);
        int cooling = LaptopStorage.cooling(p);
        int heat = LaptopStorage.heat(p);

        // The dust on slot 16 is what this test counts toward cooling.
        int c = 16;
        p.set(c, PartHealth.withDust(p.get(c), 1000));
        // Cooling is an integer and cooling / 2 rounds down, so one unit of slack is allowed
        // either way.
        h.assertTrue(Math.abs(LaptopStorage.cooling(p) - cooling / 2) <= 1,
                "full of dust: half the cooling " + LaptopStorage.cooling(p));

        p.set(cpu(), PartHealth.withPaste(p.get(cpu()), 0));
        h.assertTrue(LaptopStorage.heat(p) > heat, "dry paste: hotter");

        // Only dust is cleared here; the dry paste remains, so heat is checked after the paste
        // below.
        java.util.List<ItemStack> clean = ModHardware.AIR_DUSTER.get().apply(p);
        h.assertTrue(clean != null && LaptopStorage.cooling(clean) == cooling, "dust blown out");

        ServiceItem paste = (ServiceItem) mod("thermal_paste");
        java.util.List<ItemStack> pasted = paste.apply(clean);
        h.assertTrue(pasted != null && LaptopStorage.heat(pasted) == heat, "fresh paste");
        // A service item returns null when there is nothing for it to do.
        h.assertTrue(paste.apply(pasted) == null && ModHardware.AIR_DUSTER.get().apply(pasted) == null,
                "nothing more to do");
        h.succeed();
    }

    // Ageing wears parts, dries paste and gathers dust, and reports crossing
    // the wear warning and failing.
    @GameTest(template = "empty")
    public static void agingAndWarnings(GameTestHelper h) {
        java.util.List<ItemStack> p = parts(ComputerKind.DESKTOP, 4);

        // Stock and cool: one wear step, the paste starting to dry out.
        PartHealth.Aged cool = PartHealth.age(p, 0.5, 1.0, 0.99);
        // These exact counts pin the per-step ageing rates; changing a rate means updating them.
        h.assertTrue(cool.changed() && PartHealth.wear(cool.parts().get(cpu())) == 1,
                "stock and cool: 1 step");
        h.assertTrue(PartHealth.paste(cool.parts().get(cpu())) == 998,
                "paste dries");
        h.assertTrue(PartHealth.dust(cool.parts().get(16)) == 3,
                "dust gathers");

        // An overclocked, hot CPU wears much faster.
        p.set(cpu(), PartHealth.withOverclock(p.get(cpu()), 3));
        // Against the cool run, the CPU is overclocked and the first argument rises from 0.5 to
        // 1.0.
        PartHealth.Aged hot = PartHealth.age(p, 1.0, 1.0, 0.99);
        int w = PartHealth.wear(hot.parts().get(cpu()));
        h.assertTrue(w == 48, "level 3 and hot: 48 steps, got " + w);

        // Crossing 80% wear warns, once.
        p.set(cpu(), PartHealth.withWear(p.get(cpu()), 7999));
        // 7999 is one step under 8000, the 80% mark, so a single cool step crosses it.
        PartHealth.Aged warn = PartHealth.age(p, 0.5, 1.0, 0.99);
        h.assertTrue(warn.events().stream().anyMatch(e -> e.what().equals("worn")
                        && e.slot() == cpu()), "crossing 80% warns");
        // The part is already past 80% here, so the warning must come from crossing the line, not
        // from being above it.
        PartHealth.Aged again = PartHealth.age(warn.parts(), 0.5, 1.0, 0.99);
        h.assertFalse(again.events().stream().anyMatch(e -> e.what().equals("worn")),
                "but only once");

        // Failing is told, not discovered.
        p.set(cpu(), PartHealth.withWear(p.get(cpu()), 9999));
        PartHealth.Aged dead = PartHealth.age(p, 1.0, 1.0, 0.99);
        h.assertTrue(dead.events().stream().anyMatch(e -> e.what().equals("broken")),
                "failing is told");
        // This passes if ageing hands back the same stack or the wear is still 10000; other
        // components of a failed part may still change.
        h.assertTrue(PartHealth.age(dead.parts(), 1.0, 1.0, 0.99).parts().get(cpu())
                .equals(dead.parts().get(cpu()))
                || PartHealth.wear(PartHealth.age(dead.parts(), 1.0, 1.0, 0.99).parts()
                        .get(cpu())) == 10000, "a failed part stays failed");

        h.assertFalse(PartHealth.age(p, 1.0, 0.0, 0.0).changed(),
                "a wear rate of 0 changes nothing");
        h.succeed();
    }

    // A placed computer wears its parts as its block entity ages them.
    @GameTest(template = "empty")
    public static void placedComputerAges(GameTestHelper h) {
        BlockPos at = new BlockPos(1, 1, 1);
        h.setBlock(at, ModBlocks.placedBlock(ComputerKind.LAPTOP));
        LaptopBlockEntity be = (LaptopBlockEntity) h.getBlockEntity(at);
        be.setComputer(ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 3));
        // Ageing here depends on the live level, so only a lower bound is checked: at least one
        // step per call, as in the stock, cool case.
        for (int i = 0; i < 3; i++) be.ageParts(h.getLevel());
        h.assertTrue(PartHealth.wear(be.parts().get(cpu())) >= 3,
                "the CPU wore: " + PartHealth.wear(be.parts().get(cpu())));
        h.succeed();
    }

    // The recycler salvages mod items for no more than went into them, and
    // refuses computers with parts and vanilla items.
    @GameTest(template = "empty")
    public static void recyclerRecipes(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ItemStack keyboard = new ItemStack(ModItems.KEYBOARD.get());
        MachineRecipes.Recipe r = MachineRecipes.recycle(level, keyboard);
        h.assertTrue(r != null && !r.out().isEmpty() && r.out().size() <= 2,
                "a keyboard has a salvage recipe");

        // No more material comes back than crafting used.
        MachineRecipes.Crafted c = MachineRecipes.crafted(level, keyboard.getItem());
        int back = r.out().stream().mapToInt(ItemStack::getCount).sum();
        // Crafting uses units to make makes items, so each item is worth units / makes, scaled by
        // r.count(). For example, 4 units making 2 with count 1 allows at most 2 back. Math.max
        // guards against makes being 0, and integer division rounds the bound down.
        h.assertTrue(back <= c.units() * r.count() / Math.max(1, c.makes()),
                "never more than went in");

        h.assertTrue(MachineRecipes.find(level, MachineBlock.Type.RECYCLER, keyboard, ItemStack.EMPTY) != null,
                "the machine finds it");

        h.assertFalse(MachineRecipes.recyclable(ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1)),
                "a computer with parts is refused");
        h.assertFalse(MachineRecipes.recyclable(new ItemStack(Items.IRON_BLOCK)),
                "vanilla items are refused");

        // A failed part can still be recycled.
        ItemStack worn = PartHealth.withWear(ModItems.part(ComputerKind.DESKTOP, PartType.CPU, 2),
                10000);
        h.assertTrue(MachineRecipes.recycle(level, worn) != null, "a failed CPU can be recycled");
        h.succeed();
    }

    // The 3D printer costs filament and prints simple items, not parts like
    // a CPU.
    @GameTest(template = "empty")
    public static void printerRecipes(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ItemStack mouse = new ItemStack(ModItems.MOUSE.get());
        MachineRecipes.Recipe r = MachineRecipes.print(level, mouse);
        h.assertTrue(r != null && r.count() >= 1 && r.count() <= 16,
                "a mouse is printable");
        h.assertTrue(r.out().get(0).is(ModItems.MOUSE.get()), "it prints a mouse");
        ItemStack filament = new ItemStack(ModHardware.FILAMENT.get(), r.count());
        h.assertTrue(MachineRecipes.find(level, MachineBlock.Type.PRINTER_3D, filament, mouse) != null,
                "with enough filament it runs");
        h.assertTrue(MachineRecipes.find(level, MachineBlock.Type.PRINTER_3D,
                        filament.copyWithCount(r.count() - 1), mouse) == null,
                "not with too little");
        ItemStack cpu = ModItems.part(ComputerKind.DESKTOP, PartType.CPU, 1);
        h.assertTrue(MachineRecipes.print(level, cpu) == null, "a CPU is not printable");
        // Input slot 0 takes filament only, never the item to print.
        h.assertTrue(MachineRecipes.accepts(MachineBlock.Type.PRINTER_3D, 0, filament)
                && !MachineRecipes.accepts(MachineBlock.Type.PRINTER_3D, 0, mouse),
                "filament goes on top");
        h.succeed();
    }

    // A part item placed on the ground holds that exact stack: break the block
    // and what drops is the item, components and all.
    @GameTest(template = "empty")
    public static void placedPartKeepsItsStack(GameTestHelper h) {
        BlockPos pos = new BlockPos(1, 2, 1);
        h.setBlock(pos.below(), Blocks.STONE);
        h.setBlock(pos, ModBlocks.PLACED_PART.get().defaultBlockState());
        ItemStack drive = new ItemStack(mod("hdd_05"));
        h.assertTrue(PlacedPartBlock.Kind.of(drive) == PlacedPartBlock.Kind.HDD, "an HDD lies as an HDD");
        h.assertTrue(PlacedPartBlock.Kind.of(new ItemStack(mod("liquid_cooler_03")))
                == PlacedPartBlock.Kind.LIQUID_COOLER, "liquid cooler kind");
        if (h.getBlockEntity(pos) instanceof PlacedPartBlock.Entity be) {
            // The stack is copied so the check below compares equal contents, not the same
            // instance.
            be.setPart(drive.copy());
            h.assertTrue(ItemStack.isSameItemSameComponents(be.getPart(), drive), "holds the drive");
            h.destroyBlock(pos);
            // The drop must land within 2 blocks of the broken block.
            h.assertItemEntityPresent(drive.getItem(), pos, 2.0);
            h.succeed();
        } else {
            h.fail("no block entity");
        }
    }

    // A slot takes parts within a tier window of the board, a board's socket
    // decides which CPUs it takes, and every preloaded build runs.
    @GameTest(template = "empty")
    public static void tierWindowAndSockets(GameTestHelper h) {
        // A tier 4 card fits a tier 5 board; a tier 2 card does not.
        PartType CPU = PartType.CPU, GPU = PartType.GPU;

        java.util.List<ItemStack> p = parts(ComputerKind.DESKTOP, 5);
        // The GPU slot is emptied first, so reject judges the candidate card alone and not against
        // the card already there.
        p.set(11, ItemStack.EMPTY);
        h.assertTrue(PartRules.reject(ComputerKind.DESKTOP, 5, p, 11,
                        ModItems.part(ComputerKind.DESKTOP, GPU, 4)) == null, "a tier 4 card fits a tier 5 board");
        h.assertTrue(PartRules.reject(ComputerKind.DESKTOP, 5, p, 11,
                        ModItems.part(ComputerKind.DESKTOP, GPU, 2)) != null, "a tier 2 card does not");

        // A tier 5 board for generation 15 does not take a tier 5 generation 14 CPU.
        PartSpec board = PartSpec.line(ComputerKind.DESKTOP, PartType.MOTHERBOARD)
                .stream().filter(s -> s.tier == 5 && s.genMin() == 15).findFirst().orElseThrow();
        PartSpec i9 = PartSpec.line(ComputerKind.DESKTOP, CPU)
                .stream().filter(s -> s.tier == 5 && s.generation() == 14).findFirst().orElseThrow();
        h.assertFalse(board.takesCpu(i9), board.id + " takes " + i9.id);

        // Every preloaded non-laptop build stays within its PSU and cooling,
        // and its CPU fits the board.
        for (ComputerKind kind : ComputerKind.values()) {
            // Laptops are skipped; only the other kinds are held to the PSU and cooling limits.
            if (kind == ComputerKind.LAPTOP) continue;
            for (int t = 1; t <= 5; t++) {
                java.util.List<ItemStack> q = parts(kind, t);
                // Multiplying both sides by 100 keeps the check in integers: draw must stay at or
                // below 80% of the PSU rating, so a 650 W rating allows at most 520 W.
                h.assertTrue(LaptopStorage.watts(q) * 100 <= ComputerStatus.psuRating(q) * 80
                                && LaptopStorage.heat(q) <= LaptopStorage.cooling(q),
                        kind.id + " tier " + t + " runs within its PSU and coolers");
                h.assertTrue(PartRules.cpuFits(PartRules.board(q),
                                (PartItem) q.get(1).getItem()),
                        kind.id + " tier " + t + " CPU fits");
            }
        }
        h.succeed();
    }
}
