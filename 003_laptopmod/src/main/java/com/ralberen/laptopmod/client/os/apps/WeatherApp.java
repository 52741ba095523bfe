/*
 * Shows the current weather reported by a "weather" data request. It requests the data when opened
 * and again every 40 ticks, keeps the latest reply in data, and redraws everything from that tag
 * each frame. The left column holds a drawn sky icon, temperature, condition, biome, clock, a unit
 * toggle button, the data source and an optional season block. The right column holds a forecast
 * and an optional body-temperature block read from the "coldsweat" sub-tag. Clicking the "unit"
 * button flips a static flag that every temperature string reads.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class WeatherApp extends OsApp {
    /**
     * Latest reply tag; it stays null until the first non-message reply arrives, and render shows
     * only the loading text while it is null.
     */
    private CompoundTag data;
    private int ticks;
    /**
     * Static, so the °C/°F choice is shared by every WeatherApp instance and survives closing and
     * reopening the app.
     */
    private static boolean fahrenheit;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.weather");
    }

    @Override
    public void opened() {
        request("weather");
    }

    @Override
    public void tick() {
        // The counter is reset to 0 on each request, so requests repeat every 40 ticks while the
        // app keeps ticking.
        if (++ticks >= 40) {
            ticks = 0;
            request("weather");
        }
    }

    @Override
    public void onData(String action, CompoundTag d) {
        if (action.equals("weather")) {
            // A reply carrying "msg" is passed to toastAnswer and leaves the previously stored
            // data on screen.
            if (d.contains("msg")) toastAnswer(d);
            else data = d;
        }
    }

    private String temp(double celsius) {
        // Rounds to whole degrees, so 20 °C shows as "68°F" (20 × 1.8 + 32). Locale.ROOT keeps the
        // number format independent of the user's locale.
        return fahrenheit
                ? String.format(Locale.ROOT, "%.0f°F", celsius * 1.8 + 32)
                : String.format(Locale.ROOT, "%.0f°C", celsius);
    }

    private static Component inTime(int ticks) {
        // Converts ticks at 1200 per minute and never shows less than 1 minute, so 0 ticks reads
        // as 1 minute. From 60 minutes on it switches to hours with one decimal, so 96000 ticks
        // gives 80 minutes and shows "1.3" hours.
        int minutes = Math.max(1, Math.round(ticks / 1200f));
        return minutes >= 60
                ? Component.translatable("os.laptopmod.weather.hours", String.format(Locale.ROOT, "%.1f", minutes / 60f))
                : Component.translatable("os.laptopmod.weather.minutes", minutes);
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
        // A dayTime of 13000 up to but not including 23000 counts as night; 12999 is still day.
        boolean night = dayTime >= 13000 && dayTime < 23000;
        boolean sky = data.getBoolean("sky");
        // weather icon and temperature
        drawSky(g, x + 2, y + 2, thunder, rain, snow, night, sky);
        g.pose().pushPose();
        g.pose().translate(x + 30, y + 3, 0);
        g.pose().scale(1.6f, 1.6f, 1f);
        g.drawString(font, temp(data.getDouble("celsius")), 0, 0, 0xFFE6E6E6, false);
        g.pose().popPose();
        // Picks the first match in priority order: no sky, then thunder, snow, rain and night, so
        // a thundering snowfall reads as thunder.
        String cond = !sky ? "none" : thunder ? "thunder" : snow ? "snow" : rain ? "rain" : night ? "clear_night" : "clear";
        fit(g, Component.translatable("os.laptopmod.weather.cond." + cond), x + 30, y + 18, 90, 0xFF9AA0AA);
        // biome and time
        String biome = data.getString("biome");
        fit(g, biome.isEmpty() ? Component.empty() : Component.translatable(biome), x, y + 30, 118, 0xFFE6E6E6);
        // Day time 0 maps to 06:00. For example, 13500 gives hour (13 + 6) % 24 = 19 and minute
        // 500 × 60 / 1000 = 30, so it shows 19:30.
        int hours = (dayTime / 1000 + 6) % 24;
        int minutes = (dayTime % 1000) * 60 / 1000;
        fit(g, Component.translatable("os.laptopmod.weather.time",
                data.getLong("day"), String.format(Locale.ROOT, "%02d:%02d", hours, minutes)), x, y + 40, 118, 0xFF9AA0AA);
        button(g, "unit", x, y + h - 12, 26, 11,
                Component.literal(fahrenheit ? "°F" : "°C"), mx, my);
        small(g, Component.translatable("os.laptopmod.weather.source." + data.getString("source")),
                x + 30, y + h - 9, 0xFF9AA0AA, 0.6f);
        // season column
        int ty = y + 52;
        if (data.contains("season")) {
            CompoundTag s = data.getCompound("season");
            // The tropical label is used only when the flag is set and a tropical key is present;
            // otherwise the sub-season key is used.
            boolean tropical = s.getBoolean("isTropical") && !s.getString("tropical").isEmpty();
            Component name = tropical
                    ? Component.translatable("os.laptopmod.weather.tropical." + s.getString("tropical"))
                    : Component.translatable("os.laptopmod.weather.sub." + s.getString("sub"));
            fit(g, name, x, ty, 118, seasonColor(s.getString("season"), tropical));
            if (s.contains("dayOfSeason")) {
                fit(g, Component.translatable("os.laptopmod.weather.season_day",
                        s.getInt("dayOfSeason"), s.getInt("daysPerSeason")), x, ty + 10, 118, 0xFF9AA0AA);
                // Fraction of the sub-season already elapsed. With subLeft 6 and subLength 8 the
                // bar is 0.25 full, and Math.max keeps a zero length from dividing by zero.
                float f = 1f - (float) s.getInt("subLeft") / Math.max(1, s.getInt("subLength"));
                bar(g, x, ty + 21, 112, 3, f, seasonColor(s.getString("season"), tropical));
            }
        } else wrap(g, Component.translatable("os.laptopmod.weather.no_seasons"),
                x, ty, 118, 0xFF9AA0AA, 3);
        // right column: forecast and coldsweat
        int rx = x + 124;
        int rw = w - 124;
        // Darker backdrop for the right column, starting 4 px left of its text and reaching the
        // app's right edge.
        g.fill(rx - 4, y - 1, x + w, y + h, 0xC0101218);
        text(g, Component.translatable("os.laptopmod.weather.forecast"), rx, y, 0xFFE6E6E6);
        int fy = y + 11;
        // When the data has no sky, or the forecast is offline, a wrapped note replaces the
        // forecast and fy moves down a fixed 28 px. Otherwise forecast() returns the next free y.
        if (!sky) {
            wrap(g, Component.translatable("os.laptopmod.weather.no_sky"), rx, fy, rw - 2, 0xFF9AA0AA, 3);
            fy += 28;
        } else if (data.getBoolean("forecast")) {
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
                double body = c.getDouble("body");
                // Colour follows the size of the deviation and the label follows its sign. For
                // example, -62 is yellow, because 50 <= 62 < 100, and is labelled "cold", shown as
                // "-62".
                int color = Math.abs(body) < 50 ? 0xFF55DD77 : Math.abs(body) < 100 ? 0xFFF0C040 : 0xFFFF7070;
                String state = body <= -50 ? "cold" : body >= 50 ? "hot" : "fine";
                fit(g, Component.translatable("os.laptopmod.weather.body." + state,
                        String.format(Locale.ROOT, "%+.0f", body)), rx, fy, rw - 2, color);
                fy += 9;
            }
            if (c.contains("feels")) {
                fit(g, Component.translatable("os.laptopmod.weather.feels", temp(c.getDouble("feels"))),
                        rx, fy, rw - 2, 0xFF9AA0AA);
                fy += 9;
            }
            if (c.contains("min")) {
                fit(g, Component.translatable("os.laptopmod.weather.comfort",
                        temp(c.getDouble("min")), temp(c.getDouble("max"))), rx, fy, rw - 2, 0xFF9AA0AA);
            }
        }
    }

    /**
     * Draws one or two 10 px forecast lines from the tick counters in data and returns the y just
     * below the last line. Passing wet and thunder in chooses whether each line says "stops" or
     * "starts/possible".
     */
    private int forecast(GuiGraphics g, int fx, int fy, int fw, boolean wet, boolean thunder) {
        int clear = data.getInt("clearTime");
        int rain = data.getInt("rainTime");
        int storm = data.getInt("thunderTime");
        boolean dry = data.getBoolean("dry");
        // Any remaining clear time suppresses the rain and storm lines entirely.
        if (clear > 0) {
            fit(g, Component.translatable("os.laptopmod.weather.clear_for", inTime(clear)), fx, fy, fw, 0xFF55DD77);
            return fy + 10;
        }
        if (wet) {
            fit(g, Component.translatable("os.laptopmod.weather.rain_stops", inTime(rain)), fx, fy, fw, 0xFFE6E6E6);
        } else {
            fit(g, Component.translatable(dry ? "os.laptopmod.weather.dry_until"
                    : "os.laptopmod.weather.rain_starts", inTime(rain)), fx, fy, fw, 0xFFE6E6E6);
        }
        fy += 10;
        if (thunder) {
            fit(g, Component.translatable("os.laptopmod.weather.storm_stops", inTime(storm)), fx, fy, fw, 0xFFF0C040);
        } else {
            fit(g, Component.translatable("os.laptopmod.weather.storm_possible", inTime(storm)), fx, fy, fw, 0xFF9AA0AA);
        }
        return fy + 10;
    }

    private static int seasonColor(String season, boolean tropical) {
        if (tropical) return 0xFF7FD0FF;
        return switch (season) {
            case "spring" -> 0xFF8BC34A;
            case "summer" -> 0xFFFFC040;
            case "autumn" -> 0xFFE08040;
            case "winter" -> 0xFFB0D8FF;
            default -> 0xFFE6E6E6;
        };
    }

    private void drawSky(GuiGraphics g, int px, int py, boolean thunder, boolean rain,
                         boolean snow, boolean night, boolean sky) {
        // No sky gives a dark red square, night gives dark blue, dry daytime gives light blue, and
        // rain or thunder in daytime gives grey.
        g.fill(px, py, px + 24, py + 24, !sky ? 0xFF2A1A1A : night ? 0xFF101830
                : !rain && !thunder ? 0xFF4A8AD0 : 0xFF4A5468);
        if (!sky) return;
        // Cloud made of two overlapping rectangles; it is darker in a storm, and a storm also adds
        // a three-step yellow bolt. Snow alone without rain or thunder takes the sun/moon branch.
        if (rain || thunder) {
            g.fill(px + 3, py + 6, px + 21, py + 13, thunder ? 0xFF6A6E78 : 0xFFC8CED8);
            g.fill(px + 6, py + 3, px + 16, py + 7, thunder ? 0xFF6A6E78 : 0xFFC8CED8);
            if (thunder) {
                g.fill(px + 11, py + 13, px + 14, py + 16, 0xFFFFE040);
                g.fill(px + 9, py + 16, px + 12, py + 19, 0xFFFFE040);
                g.fill(px + 8, py + 19, px + 10, py + 22, 0xFFFFE040);
            }
            int drop = snow ? 0xFFFFFFFF : 0xFF7FB8FF;
            // Four drops at x offsets 4, 9, 14 and 19, alternating between rows 15 and 18.
            // Snowflakes are 2 px wide and white; raindrops are 1 px wide and blue.
            for (int i = 0; i < 4; i++) {
                int dx = px + 4 + i * 5;
                int dy = py + 15 + (i % 2) * 3;
                g.fill(dx, dy, dx + (snow ? 2 : 1), dy + 2, drop);
            }
        } else {
            int c = night ? 0xFFE8E8F0 : 0xFFFFD040;
            g.fill(px + 7, py + 7, px + 17, py + 17, c);
            // Covers the upper-right part of the moon square in the night background colour,
            // leaving a crescent shape.
            if (night) g.fill(px + 11, py + 6, px + 18, py + 13, 0xFF101830);
        }
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        // Only the "unit" button is handled here; other ids are ignored.
        if (id.equals("unit")) fahrenheit = !fahrenheit;
    }
}
