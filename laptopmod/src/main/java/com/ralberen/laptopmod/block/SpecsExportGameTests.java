/*
 * A game test samples PartSpecs lookups over fixed index ranges, assembles them into one JSON
 * object and writes it pretty-printed. specs() builds every property through array(), which maps
 * indices 0 to count-1 through a lambda, and nests the drive sizes under one key per DriveType. If
 * the directory or file cannot be written, the test fails with the exception text; otherwise it
 * succeeds.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.CoolerType;
import com.ralberen.laptopmod.item.DriveType;
import com.ralberen.laptopmod.item.PartSpec;
import com.ralberen.laptopmod.item.PartSpecs;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.IntUnaryOperator;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Dumps {@link PartSpecs}' generated parameter arrays as JSON. Written to
 * {@code build/spec_export/part_specs.json}.
 */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class SpecsExportGameTests {

    public static final int COOLERS = 20;
    public static final int DRIVE_SIZES = 25;

    /**
     * Indices run from 0 to count-1, so a count of 0 yields an empty array.
     */
    private static JsonArray array(int count, java.util.function.IntUnaryOperator valueAt) {
        JsonArray result = new JsonArray();
        for (int i = 0; i < count; i++) {
            result.add(valueAt.applyAsInt(i));
        }
        return result;
    }

    static JsonObject specs() {
        JsonObject root = new JsonObject();

        // This is a fixed 4, not read from PartSpecs.
        root.addProperty("steps", 4);
        // Indices 0 to 4 are shifted to tiers 1 to 5, with the second argument held at 0.
        root.add("battery_wh", array(5, t -> PartSpecs.batteryWh(t + 1, 0)));
        root.add("fan_cooling", array(COOLERS, v -> PartSpecs.coolerWatts(CoolerType.FAN, v)));
        root.add("fan_draw", array(COOLERS, v -> PartSpecs.coolerDraw(CoolerType.FAN, v)));
        root.add("fan_tier", array(COOLERS, v -> PartSpecs.coolerTier(CoolerType.FAN, v)));
        root.add("liquid_cooling", array(COOLERS, v -> PartSpecs.coolerWatts(CoolerType.LIQUID, v)));
        root.add("liquid_tier", array(COOLERS, v -> PartSpecs.coolerTier(CoolerType.LIQUID, v)));
        root.addProperty("catalog_parts", PartSpec.ALL.size());
        JsonObject drives = new JsonObject();
        for (DriveType d : DriveType.values()) {
            // Locale.ROOT keeps the keys the same whatever the default locale is. Each drive type
            // gets 25 sizes, indices 0 to 24.
            drives.add(d.name().toLowerCase(Locale.ROOT), array(DRIVE_SIZES, v -> PartSpecs.driveMegabytes(d, v)));
        }
        root.add("drive_mb", drives);
        return root;
    }

    @GameTest(template = "empty")
    public static void exportPartSpecs(GameTestHelper helper) {
        // The path climbs one level above the game directory, and normalize() folds the ".." away.
        Path out = FMLPaths.GAMEDIR.get().resolve("../build/spec_export/part_specs.json").normalize();
        try {
            // Parent directories must exist before writeString runs. Directories that already
            // exist are accepted, and an existing file is overwritten.
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(specs()),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            helper.fail("could not write " + out + ": " + e);
            // Returning here keeps succeed() from running after a failure.
            return;
        }
        helper.succeed();
    }
}
