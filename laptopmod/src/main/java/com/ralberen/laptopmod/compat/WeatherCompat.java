/*
 * Builds a CompoundTag describing the environment at a position. It holds the biome key, the day
 * counter, precipitation and sky flags, optional weather timers, an air temperature in °C with the
 * name of its source, and optional season and body-temperature sections. The vanilla estimate is
 * computed first. If Serene Seasons is loaded and returns a value, that value replaces the
 * estimate, and Cold Sweat, checked afterwards, overrides either one when it returns a value. Both
 * mods are reached only through Class.forName and method lookups by name and parameter count.
 * Every helper catches failures and returns null or leaves its section out, so the report keeps
 * whatever succeeded.
 */
package com.ralberen.laptopmod.compat;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.fml.ModList;

/**
 * Optional environment providers. Serene Seasons and Cold Sweat are
 * accessed reflectively so the mod never links against, nor requires, either of
 * them: when absent the report simply omits their section. Vanilla biome data is
 * always used as the base.
 */
public final class WeatherCompat {
    private WeatherCompat() {}

    /**
     * These mod ids are passed to ModList.isLoaded and also written as the "source" value when
     * that mod supplied the temperature.
     */
    private static final String SERENE = "sereneseasons";
    private static final String COLD_SWEAT = "cold_sweat";

    /** Factor from Cold Sweat's temperature units to °C. */
    private static final double MC_TO_C = 23.333333333;

    public static boolean sereneSeasons() {
        return ModList.get().isLoaded(SERENE);
    }

    public static boolean coldSweat() {
        return ModList.get().isLoaded(COLD_SWEAT);
    }

    public static CompoundTag report(ServerLevel level, BlockPos pos, LivingEntity viewer, boolean forecast) {
        CompoundTag out = new CompoundTag();

        // --- always-on vanilla environment ---
        Holder<Biome> biome = level.getBiome(pos);
        // The key becomes a translation-key-shaped string, for example minecraft:plains gives
        // "biome.minecraft.plains"; a holder without a key gives an empty string.
        out.putString("biome", biome.unwrapKey()
            .map(k -> "biome." + k.location().getNamespace() + "." + k.location().getPath()).orElse(""));

        long time = level.getDayTime();
        // A day is 24000 ticks and days are counted from 1: dayTime 30000 gives day 2 and time of
        // day 6000.
        out.putLong("day", time / 24000L + 1L);
        out.putInt("dayTime", (int) (time % 24000L));

        boolean raining = level.isRaining();
        boolean thundering = level.isThundering();
        boolean precip = biome.value().getPrecipitationAt(pos) != Biome.Precipitation.NONE;
        // Rain and thunder count only where the biome precipitates. Snow needs rain and a biome
        // cold enough to snow at this position, and "dry" marks biomes with no precipitation.
        out.putBoolean("rain", raining && precip);
        out.putBoolean("thunder", thundering && precip);
        out.putBoolean("snow", raining && biome.value().coldEnoughToSnow(pos));
        out.putBoolean("dry", !precip);
        // Sky is reported only for dimensions that have skylight and no ceiling.
        out.putBoolean("sky", level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling());

        // Weather timers are added only when forecast is requested and the level data is a
        // ServerLevelData; the values are the remaining ticks stored there.
        if (forecast && level.getLevelData() instanceof ServerLevelData sld) {
            out.putBoolean("forecast", true);
            out.putInt("clearTime", sld.getClearWeatherTime());
            out.putInt("rainTime", sld.getRainTime());
            out.putInt("thunderTime", sld.getThunderTime());
        }

        // Default air temperature: vanilla biome model (already °C). A mod below
        // can supersede it with the air temperature at the computer.
        double celsius = vanillaCelsius(level, biome, pos);
        String source = "vanilla";

        // Order sets priority: Cold Sweat runs second, so its temperature wins when both mods
        // answer. The season section is written even when the Serene temperature lookup returns
        // null.
        if (sereneSeasons()) {
            Double t = sereneTemperature(level, biome, pos);
            if (t != null) { celsius = toCelsius(t); source = SERENE; }
            season(level, biome, out);
        }
        if (coldSweat()) {
            Double mc = coldSweatWorld(level, pos);
            if (mc != null) { celsius = mc * MC_TO_C; source = COLD_SWEAT; }
            // The body section needs an entity, so it is skipped when no viewer is given.
            if (viewer != null) coldSweatBody(viewer, out);
        }

        out.putDouble("celsius", celsius);
        out.putString("source", source);
        return out;
    }

    /** Biome temperature to °C: 0.15 maps to 0°C, 26°C per unit. */
    private static double toCelsius(double biomeTemp) {
        // For example, 0.8 gives (0.8 − 0.15) × 26 = 16.9 °C, and 1.15 gives 26 °C.
        return (biomeTemp - 0.15) * 26.0;
    }

    /**
     * Coarse ambient estimate from the biome's base temperature, cooled with
     * height above sea level, varied by time of day and lowered by rain.
     */
    private static double vanillaCelsius(Level level, Holder<Biome> biome, BlockPos pos) {
        double t = biome.value().getBaseTemperature();
        // Cooling starts 17 blocks above sea level. With sea level 63, y 120 is 40 blocks above,
        // which removes 0.05 biome units, or 1.3 °C.
        int above = pos.getY() - (level.getSeaLevel() + 17);
        if (above > 0) t -= above * 0.05 / 40.0; // 0.05 per 40 blocks
        double c = toCelsius(t);
        long dayTime = level.getDayTime() % 24000L;
        if (level.dimensionType().hasSkyLight()) {
            // day crest at 7000, night trough at 19000
            c += 4.0 * Math.sin((dayTime - 1000L) / 24000.0 * Math.PI * 2.0);
            if (level.isRaining() && biome.value().getPrecipitationAt(pos) != Biome.Precipitation.NONE) c -= 3.0;
        }
        return c;
    }

    // ---------------------------------------------------------------- reflection

    private static java.lang.reflect.Method find(Class<?> c, String name, int arity) {
        // getMethods covers public methods, including inherited ones. The first method matching
        // the name and arity is returned without checking parameter types, so among overloads with
        // the same count the choice follows the array's unspecified order.
        for (java.lang.reflect.Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == arity) return m;
        }
        return null;
    }

    /**
     * A missing method, a failed invoke, or a null target, whose getClass throws, all yield null
     * instead of an exception.
     */
    private static Object call(Object target, String name) {
        try {
            java.lang.reflect.Method m = find(target.getClass(), name, 0);
            return m == null ? null : m.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static int intOf(Object o) {
        // Non-numbers, including null, become -1, which the positive-length guard in season() then
        // rejects.
        return o instanceof Number n ? n.intValue() : -1;
    }

    private static String nameOf(Object enumConst) {
        // Enum constants become lower-case names; anything else, including null, becomes an empty
        // string.
        return enumConst instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : "";
    }

    // ---------------------------------------------------------------- sereneseasons

    private static void season(Level level, Holder<Biome> biome, CompoundTag out) {
        try {
            Class<?> s = Class.forName("sereneseasons.api.season.SeasonHelper");
            java.lang.reflect.Method get = find(s, "getSeasonState", 1);
            // getSeasonState is invoked as a static method with the level as its only argument; a
            // null state leaves the season section out.
            Object st = get == null ? null : get.invoke(null, level);
            if (st == null) return;

            CompoundTag se = new CompoundTag();
            se.putString("season", nameOf(call(st, "getSeason")));
            se.putString("sub", nameOf(call(st, "getSubSeason")));
            se.putString("tropical", nameOf(call(st, "getTropicalSeason")));
            int day = intOf(call(st, "getDayDuration"));
            int subLen = intOf(call(st, "getSubSeasonDuration"));
            int seasonLen = intOf(call(st, "getSeasonDuration"));
            int cycle = intOf(call(st, "getSeasonCycleTicks"));
            // The guard prevents division by zero. With day 24000, subLen 72000, seasonLen 216000
            // and cycle 250000, the results are dayOfSeason 34000/24000+1 = 2, daysPerSeason 9,
            // and subLeft 72000 − 34000 = 38000.
            if (day > 0 && subLen > 0 && seasonLen > 0 && cycle >= 0) {
                se.putInt("dayOfSeason", (cycle % seasonLen) / day + 1);
                se.putInt("daysPerSeason", seasonLen / day);
                se.putInt("subLeft", subLen - cycle % subLen);
                se.putInt("subLength", subLen);
            }
            // Whether this biome follows tropical seasons.
            java.lang.reflect.Method uses = find(s, "usesTropicalSeasons", 1);
            if (uses != null) {
                // Boolean.TRUE.equals turns a null or non-Boolean result into false.
                se.putBoolean("isTropical", Boolean.TRUE.equals(uses.invoke(null, biome)));
            }
            // The section is attached only after every read has finished, so an exception partway
            // through drops the whole season entry.
            out.put("season", se);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
    }

    private static Double sereneTemperature(Level level, Holder<Biome> biome, BlockPos pos) {
        try {
            Class<?> h = Class.forName("sereneseasons.season.SeasonHooks");
            java.lang.reflect.Method m = find(h, "getBiomeTemperature", 3);
            if (m == null) return null;
            Object t = m.invoke(null, level, biome, pos);
            // The value is in raw biome units; report converts it with toCelsius.
            return t instanceof Number n ? n.doubleValue() : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    // ---------------------------------------------------------------- cold sweat

    private static Double coldSweatWorld(Level level, BlockPos pos) {
        try {
            Class<?> w = Class.forName("com.momosoftworks.coldsweat.util.world.WorldHelper");
            java.lang.reflect.Method m = find(w, "getTemperatureAt", 2);
            if (m == null) return null;
            // The result is in Cold Sweat's units; report scales it by MC_TO_C.
            Object t = m.invoke(null, level, pos);
            return t instanceof Number n ? n.doubleValue() : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    // Any reflection or linkage failure leaves the coldsweat section out
    // instead of crashing.
    private static void coldSweatBody(LivingEntity viewer, CompoundTag out) {
        try {
            Class<?> temperature = Class.forName("com.momosoftworks.coldsweat.api.util.Temperature");
            Class<?> trait = Class.forName("com.momosoftworks.coldsweat.api.util.Temperature$Trait");
            // Only a get(entity, Trait) overload that accepts the viewer is used.
            java.lang.reflect.Method get = null;
            // The loop keeps the last matching overload. Its first parameter must accept the
            // viewer's runtime class, so invoking it with the viewer cannot fail on the argument
            // type.
            for (java.lang.reflect.Method m : temperature.getMethods()) {
                if (m.getName().equals("get") && m.getParameterCount() == 2
                        && m.getParameterTypes()[1] == trait
                        && m.getParameterTypes()[0].isAssignableFrom(viewer.getClass())) {
                    get = m;
                }
            }
            if (get == null) return;

            CompoundTag cs = new CompoundTag();
            // Body is stored as returned, while min, max and feels are scaled by MC_TO_C. For
            // example, a FREEZING_POINT of 0.5 is stored as about 11.7.
            Double body = traitValue(get, viewer, trait, "BODY");
            if (body != null) cs.putDouble("body", body);
            Double min = traitValue(get, viewer, trait, "FREEZING_POINT");
            Double max = traitValue(get, viewer, trait, "BURNING_POINT");
            // Min and max are written only as a pair.
            if (min != null && max != null) {
                cs.putDouble("min", min * MC_TO_C);
                cs.putDouble("max", max * MC_TO_C);
            }
            Double feels = traitValue(get, viewer, trait, "WORLD");
            if (feels != null) cs.putDouble("feels", feels * MC_TO_C);
            // The coldsweat compound is attached even if every trait lookup returned null and it
            // is empty.
            out.put("coldsweat", cs);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
    }

    private static Double traitValue(java.lang.reflect.Method get, LivingEntity viewer, Class<?> trait, String name) {
        try {
            // An unknown constant name throws IllegalArgumentException, which is caught here, so
            // one missing trait yields null without dropping the other values.
            Object t = Enum.valueOf((Class<Enum>) trait, name);
            Object v = get.invoke(null, viewer, t);
            return v instanceof Number n ? n.doubleValue() : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return null;
    }
}
