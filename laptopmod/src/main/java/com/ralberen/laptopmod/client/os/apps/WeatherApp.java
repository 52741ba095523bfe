package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * The weather dashboard, reading server-side data.
 * <p>
 * Poll-based and read-only: while open it asks for fresh weather every two seconds, nothing to
 * configure. Coldsweat's body-temperature section only appears when the data includes it; the
 * player's season is shown when the data has one.
 */
public class WeatherApp extends OsApp {

    /** Session preference only: shared by every instance and never saved. */
    private static boolean fahrenheit;

    /** The last snapshot from the laptop, null until it arrives. */
    private CompoundTag data;
    /**
     * Client ticks since the last request; at 40 (two seconds at 20 ticks a second) it resets and
     * polls again.
     */
    private int ticks;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.weather");
    }

    @Override
    public void opened() {
        // Ask at once on open so the first snapshot doesn't wait for the two-second poll.
        request("weather");
    }

    @Override
    public void tick() {
        // Refresh every 2 seconds.
        if (++ticks >= 40) {
            ticks = 0;
            request("weather");
        }
    }

    @Override
    public void onData(String action, CompoundTag response) {
        if (action.equals("weather")) {
            // A reply carrying "msg" is shown as a toast and leaves the previous snapshot on
            // screen.
            if (response.contains("msg")) {
                toastAnswer(response);
            } else {
                // Each snapshot replaces the last one whole, so a key missing from it drops out of
                // the display.
                data = response;
            }
        }
    }

    /**
     * Locale.ROOT keeps the number format the same in every locale, and %.0f rounds to whole
     * degrees, e.g. 20 °C becomes 68 °F.
     */
    private String temp(double celsius) {
        return fahrenheit
                ? String.format(Locale.ROOT, "%.0f°F", celsius * 1.8 + 32)
                : String.format(Locale.ROOT, "%.0f°C", celsius);
    }

    private static Component inTime(int ticks) {
        // round to whole minutes, never below one, so a three-tick wait doesn't read as "0 min"
        int minutes = Math.max(1, Math.round(ticks / 1200f));
        if (minutes >= 60) return Component.translatable("os.laptopmod.weather.hours", String.format(Locale.ROOT, "%.1f", minutes / 60f));
        return Component.translatable("os.laptopmod.weather.minutes", minutes);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        if (data == null) {
            text(g, Component.translatable("os.laptopmod.loading"), x, y, 0xFF9AA0AA);
            return;
        }
        boolean thunder = data.getBoolean("thunder");
        boolean rain = data.getBoolean("rain");
        boolean snow = data.getBoolean("snow");
        int dayTime = data.getInt("dayTime");
        // Day time 13000 up to 22999 counts as night, which is 19:00 to 04:59 on the clock below.
        boolean night = dayTime >= 13000 && dayTime < 23000;
        boolean sky = data.getBoolean("sky");

        // -- Left column: current conditions --
        drawSky(g, x + 2, y + 2, thunder, rain, snow, night, sky);

        // The temperature is the hero of the left column, so it gets drawn bigger.
        g.pose().pushPose();
        // Translate first, then scale, so the 1.6x scale enlarges the text without moving its
        // corner away from (x+30, y+3).
        g.pose().translate(x + 30, y + 3, 0);
        g.pose().scale(1.6F, 1.6F, 1f);
        g.drawString(font, temp(data.getDouble("celsius")), 0, 0, 0xFFE6E6E6, false);
        g.pose().popPose();

        // No sky overrides everything, then thunder beats snow, snow beats rain, and night only
        // matters when nothing falls.
        String cond = !sky ? "none"
                : thunder ? "thunder" : snow ? "snow" : rain ? "rain" : night ? "clear_night" : "clear";
        fit(g, Component.translatable("os.laptopmod.weather.cond." + cond), x + 30, y + 18, 90, 0xFF9AA0AA);

        String biome = data.getString("biome");
        // An empty biome draws nothing instead of looking up an empty translation key.
        fit(g, biome.isEmpty() ? Component.empty() : Component.translatable(biome), x, y + 30, 118, 0xFFE6E6E6);

        // Day time 0 is 06:00 on a watch.
        int hours = (dayTime / 1000 + 6) % 24;
        // Each 1000 ticks is an hour, so 6500 gives 12:30 and 18000 wraps to 00:00.
        int minutes = (dayTime % 1000) * 60 / 1000;
        fit(g, Component.translatable("os.laptopmod.weather.time",
                        data.getLong("day"), String.format(Locale.ROOT, "%02d:%02d", hours, minutes)),
                x, y + 40, 118, 0xFF9AA0AA);

        // Bottom-left: the unit switch.
        button(g, "unit", x, y + h - 12, 26, 11, Component.literal(fahrenheit ? "°F" : "°C"), mx, my);
        small(g, Component.translatable("os.laptopmod.weather.source." + data.getString("source")),
                x + 30, y + h - 9, 0xFF9AA0AA, 0.6f);

        // The player's place in the year, below the temperature.
        int ty = y + 52;
        if (data.contains("season")) {
            CompoundTag s = data.getCompound("season");
            // A tropical name is used only when the flag is set and the name is non-empty;
            // otherwise the sub-season name is shown.
            boolean tropical = s.getBoolean("isTropical") && !s.getString("tropical").isEmpty();
            Component name = tropical
                    ? Component.translatable("os.laptopmod.weather.tropical." + s.getString("tropical"))
                    : Component.translatable("os.laptopmod.weather.sub." + s.getString("sub"));
            fit(g, name, x, ty, 118, seasonColor(s.getString("season"), tropical));
            if (s.contains("dayOfSeason")) {
                fit(g, Component.translatable("os.laptopmod.weather.season_day",
                                s.getInt("dayOfSeason"), s.getInt("daysPerSeason")), x, ty + 10, 118, 0xFF9AA0AA);
                // How far through the current sub-season we are.
                float f = 1f - (float) s.getInt("subLeft") / Math.max(1, s.getInt("subLength"));
                bar(g, x, ty + 21, 112, 3, f, seasonColor(s.getString("season"), tropical));
            }
        } else {
            wrap(g, Component.translatable("os.laptopmod.weather.no_seasons"), x, ty, 118, 0xFF9AA0AA, 3);
        }

        // -- Right column: forecast, and body temperature when Coldsweat is here --
        int rx = x + 124;
        int rw = w - 124;
        g.fill(rx - 4, y - 1, x + w, y + h, 0xC0101218);
        text(g, Component.translatable("os.laptopmod.weather.forecast"), rx, y, 0xFFE6E6E6);

        int fy = y + 11;
        if (!sky) {
            // Under cover there's nothing to predict.
            wrap(g, Component.translatable("os.laptopmod.weather.no_sky"), rx, fy, rw - 2, 0xFF9AA0AA, 3);
            // Leave room for the up to three wrapped lines above.
            fy += 28;
        } else if (data.getBoolean("forecast")) {
            // Snow counts as wet here, so the rain timer reads as "stops" during snow too.
            fy = forecast(g, rx, fy, rw - 2, rain || snow, thunder);
        } else {
            wrap(g, Component.translatable("os.laptopmod.weather.offline"), rx, fy, rw - 2, 0xFF9AA0AA, 3);
            fy += 28;
        }

        if (data.contains("coldsweat")) {
            CompoundTag c = data.getCompound("coldsweat");
            fy += 3;
            text(g, Component.translatable("os.laptopmod.weather.body_title"), rx, fy, 0xFFE6E6E6);
            fy += 10;
            if (c.contains("body")) {
                // Negative is cold, positive is hot, 0 is fine; past 50 either way counts as uncomfortable.
                double body = c.getDouble("body");
                // Exactly 50 already counts as cold or hot but is colored WARN; 100 and past is
                // BAD. The %+ format always shows the sign.
                int color = Math.abs(body) < 50 ? GOOD : Math.abs(body) < 100 ? WARN : BAD;
                String state = body <= -50 ? "cold" : body >= 50 ? "hot" : "fine";
                fit(g, Component.translatable("os.laptopmod.weather.body." + state,
                                String.format(Locale.ROOT, "%+.0f", body)), rx, fy, rw - 2, color);
                fy += 9;
            }
            if (c.contains("feels")) {
                fit(g, Component.translatable("os.laptopmod.weather.feels", temp(c.getDouble("feels"))), rx, fy, rw - 2, 0xFF9AA0AA);
                fy += 9;
            }
            // Only "min" is checked; "max" is read alongside it.
            if (c.contains("min")) {
                fit(g, Component.translatable("os.laptopmod.weather.comfort",
                        temp(c.getDouble("min")), temp(c.getDouble("max"))), rx, fy, rw - 2, 0xFF9AA0AA);
            }
        }
    }

    /** Draws the two countdowns and returns the y below them. */
    private int forecast(GuiGraphics g, int fx, int fy, int fw, boolean wet, boolean thunder) {
        int clear = data.getInt("clearTime");
        int rain = data.getInt("rainTime");
        int storm = data.getInt("thunderTime");
        boolean dry = data.getBoolean("dry");

        // Timers are in ticks; only a positive clear time counts as set.
        if (clear > 0) {
            // A set clear spell replaces the other two timers.
            fit(g, Component.translatable("os.laptopmod.weather.clear_for", inTime(clear)), fx, fy, fw, GOOD);
            return fy + 10;
        }
        // When dry, the same rain timer is worded as a dry spell instead of a coming rain.
        if (wet) fit(g, Component.translatable("os.laptopmod.weather.rain_stops", inTime(rain)), fx, fy, fw, 0xFFE6E6E6);
        else fit(g, Component.translatable(dry ? "os.laptopmod.weather.dry_until" : "os.laptopmod.weather.rain_starts",
                inTime(rain)), fx, fy, fw, 0xFFE6E6E6);
        fy += 10;
        if (thunder) fit(g, Component.translatable("os.laptopmod.weather.storm_stops", inTime(storm)), fx, fy, fw, WARN);
        else fit(g, Component.translatable("os.laptopmod.weather.storm_possible", inTime(storm)), fx, fy, fw, 0xFF9AA0AA);
        return fy + 10;
    }

    /** A distinct color per season. */
    private static int seasonColor(String season, boolean tropical) {
        // Tropical overrides the season color; an unknown or empty season falls to the default
        // grey.
        if (tropical) return 0xFF7FD0FF;
        return switch (season) {
            case "spring" -> 0xFF8BC34A;
            case "summer" -> 0xFFFFC040;
            case "autumn" -> 0xFFE08040;
            case "winter" -> 0xFFB0D8FF;
            default -> 0xFFE6E6E6;
        };
    }

    /** The sky itself, in the app's style: sun, moon, or a cloud with rain. */
    private void drawSky(GuiGraphics g, int px, int py, boolean thunder, boolean rain, boolean snow, boolean night, boolean sky) {
        // When the sky is out of reach the sun and moon aren't drawn either.
        g.fill(px, py, px + 24, py + 24, !sky ? 0xFF2A1A1A : night ? 0xFF101830 : (rain || thunder ? 0xFF4A5468 : 0xFF4A8AD0));
        // Only the background is drawn without sky access.
        if (!sky) return;
        if (rain || thunder) {
            // The cloud turns darker grey while thundering.
            g.fill(px + 3, py + 6, px + 21, py + 13, thunder ? 0xFF6A6E78 : 0xFFC8CED8);
            g.fill(px + 6, py + 3, px + 16, py + 7, thunder ? 0xFF6A6E78 : 0xFFC8CED8);
            if (thunder) {
                g.fill(px + 11, py + 13, px + 14, py + 16, 0xFFFFE040);
                g.fill(px + 9, py + 16, px + 12, py + 19, 0xFFFFE040);
                g.fill(px + 8, py + 19, px + 10, py + 22, 0xFFFFE040);
            }
            int drop = snow ? 0xFFFFFFFF : 0xFF7FB8FF;
            // Four drops at x offsets 4, 9, 14 and 19, alternating between y 15 and 18; snow drops
            // are 2 px wide, rain 1 px.
            for (int i = 0; i < 4; i++) g.fill(px + 4 + i * 5, py + 15 + i % 2 * 3, px + 4 + i * 5 + (snow ? 2 : 1), py + 15 + i % 2 * 3 + 2, drop);
        } else if (night) {
            g.fill(px + 7, py + 7, px + 17, py + 17, 0xFFE8E8F0);
            // A square in the night background color cuts the disc into a crescent.
            g.fill(px + 11, py + 6, px + 18, py + 13, 0xFF101830);
        } else {
            g.fill(px + 7, py + 7, px + 17, py + 17, 0xFFFFD040);
        }
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        // The unit is static, so it flips for every open weather app at once.
        if (id.equals("unit")) fahrenheit = !fahrenheit;
    }
}
