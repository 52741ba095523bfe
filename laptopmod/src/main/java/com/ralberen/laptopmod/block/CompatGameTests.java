package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.registry.ModProgramming;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Optional compatibility: features appear exactly when their mods are installed,
 *  and unit definitions come from plain JSON files (data packs). */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class CompatGameTests {
    /** A board is a CC peripheral: scripts can see it in a peripheral list and
     *  send it messages – only when Computer Craft is loaded. */
    @GameTest(template = "empty")
    public static void ccPeripheralOnBoards(GameTestHelper h) {
        // Returning before any CC type is touched keeps those classes from loading when Computer
        // Craft is absent, so the test passes without it.
        if (!net.neoforged.fml.ModList.get().isLoaded("computercraft")) { h.succeed(); return; }
        var at = new net.minecraft.core.BlockPos(1, 1, 1);
        h.setBlock(at.below(), net.minecraft.world.level.block.Blocks.STONE);
        h.setBlock(at, ModProgramming.MCU.get());
        // setBlock takes test-relative positions, while the level's capability and block-entity
        // lookups need absolute ones.
        var abs = h.absolutePos(at);
        var p = h.getLevel().getCapability(dan200.computercraft.api.peripheral.PeripheralCapability.get(),
                abs, null);
        h.assertTrue(p != null && p.getType().equals("fsc_microcontroller"),
                "the board is a peripheral: " + p);
        if (h.getLevel().getBlockEntity(abs) instanceof com.ralberen.laptopmod.mcu.McuBlock.McuEntity e) {
            e.deliverFromOutside("ch", 7L);
            h.assertTrue(e.messages("ch") == 1 && Long.valueOf(7L).equals(e.receive("ch", true)),
                    "the message reached the inbox");
        }
        h.succeed();
    }

    /** The packaged unit definitions can be replaced by JSON files. */
    @GameTest(template = "empty")
    public static void partSpecsFromDataPacks(GameTestHelper h) {
        var desktop = com.ralberen.laptopmod.item.ComputerKind.DESKTOP;
        var cpu = com.ralberen.laptopmod.item.PartSpec.line(desktop,
                com.ralberen.laptopmod.item.PartType.CPU).get(0);
        // Read before the override so the +11 change can be told apart from the packaged figure.
        int before = cpu.watts();
        int battery = com.ralberen.laptopmod.item.PartSpecs.batteryWh(1, 0);
        // Of this JSON only the battery_wh row and the known part should count (rows == 2);
        // screen_hz, the top-level "nope" and the unknown part must not.
        int rows = com.ralberen.laptopmod.item.PartSpecsData.applyJson(
                "{\"battery_wh\": [1, 2, 3, 4, 5], \"screen_hz\": [1, 2], \"nope\": [1], "
                + "\"parts\": {\"" + cpu.id + "\": {\"watts\": " + (before + 11) + ", \"nope\": 1}, "
                + "\"no_such_part\": {\"watts\": 1}}}");
        try {
            h.assertTrue(rows == 2, "a good row and a part taken, got " + rows);
            // The new battery row gives 1 for (1, 0).
            h.assertTrue(com.ralberen.laptopmod.item.PartSpecs.batteryWh(1, 0) == 1, "battery row in force");
            h.assertTrue(cpu.watts() == before + 11, "cpu figure in force");
        } finally {
            // An empty document puts the packaged defaults back. It runs in finally so a failed
            // assertion cannot leave the overrides in place for other tests.
            com.ralberen.laptopmod.item.PartSpecsData.applyJson("{}");
        }
        h.assertTrue(cpu.watts() == before
                && com.ralberen.laptopmod.item.PartSpecs.batteryWh(1, 0) == battery,
                "the defaults come back");
        h.succeed();
    }

    /** The shared `c:silicon` tag is present and other mods' recipe files only
     *  load when those mods are loaded. */
    @GameTest(template = "empty")
    public static void sharedTagsAndConditionalRecipes(GameTestHelper h) {
        // our silicon belongs to the `c:silicon` tag
        var si = new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
                .get(net.minecraft.resources.ResourceLocation
                        .fromNamespaceAndPath("laptopmod", "silicon")));
        h.assertTrue(si.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("c", "silicon"))),
                "silicon is c:silicon");

        // Conditional recipes: present exactly when the supporting mod is.
        var recipes = h.getLevel().getRecipeManager();
        for (String mod : new String[]{"create", "ae2", "refinedstorage"}) {
            // Compat recipe files are named compat/<modid>_*
            boolean any = recipes.getRecipes().stream()
                    .anyMatch(r -> r.id().getNamespace().equals("laptopmod")
                            && r.id().getPath().startsWith("compat/"
                            + (mod.equals("refinedstorage") ? "refinedstorage" : mod) + "_"));
            // Checked both ways: recipes missing with the mod loaded fail, and recipes present
            // without it fail too.
            h.assertTrue(any == net.neoforged.fml.ModList.get().isLoaded(mod),
                    mod + " recipes load only with " + mod);
        }
        h.succeed();
    }
}
