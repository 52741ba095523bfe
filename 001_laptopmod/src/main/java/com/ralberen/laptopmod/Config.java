/*
 * Builds every LaptopMod common setting as a static handle on one shared ModConfigSpec builder and
 * freezes them into SPEC, which LaptopMod registers as the COMMON config. The fields are defined
 * in declaration order, so their order here is the order of keys and sections in the file. All
 * keys sit at the top level except the four check intervals, which a push opens and a pop closes
 * as a "performance" section. The price list starts empty, and each entry is accepted only if it
 * is a String containing "=", so "minecraft:iron_ingot=10" passes while "minecraft:iron_ingot" is
 * rejected.
 */
package com.ralberen.laptopmod;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** LaptopMod's common config (saved as config/laptopmod-common.toml). */
public final class Config {
    /**
     * Every field below writes into this builder, and static initialisers run top to bottom, so a
     * push or pop changes the section of all later defines.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    // ── disk speeds ─────────────────────────────────────────────────────────
    public static final ModConfigSpec.DoubleValue HDD_SPEED = B
            .comment("Loading speed of computers with HDDs (1.0 = SATA SSD)")
            .defineInRange("hddSpeed", 0.75, 0.05, 10.0);
    /**
     * The speeds are factors against a SATA SSD at 1.0, each limited to 0.05..10.0, so by default
     * an NVMe drive counts double and an HDD three quarters.
     */
    public static final ModConfigSpec.DoubleValue SSD_SPEED = B
            .comment("Loading speed factor of SATA SSDs").defineInRange("ssdSpeed", 1.0, 0.05, 10.0);
    public static final ModConfigSpec.DoubleValue NVME_SPEED = B
            .comment("Loading speed factor of NVMe SSDs").defineInRange("nvmeSpeed", 2.0, 0.05, 10.0);

    // ── boot ────────────────────────────────────────────────────────────────
    public static final ModConfigSpec.IntValue BOOT_BASE_TICKS = B
            .comment("Ticks the loading bar takes for an average computer (CPU, RAM, GPU and drives make it faster or slower)")
            .defineInRange("bootBaseTicks", 50, 1, 6000);
    /**
     * At 20 ticks per second the default limits of 10 and 150 ticks are 0.5 s and 7.5 s, around
     * the 50-tick (2.5 s) base.
     */
    public static final ModConfigSpec.IntValue BOOT_MIN_TICKS = B
            .comment("Shortest possible loading time in ticks").defineInRange("bootMinTicks", 10, 0, 6000);
    public static final ModConfigSpec.IntValue BOOT_MAX_TICKS = B
            .comment("Longest possible loading time in ticks").defineInRange("bootMaxTicks", 150, 1, 12000);

    // ── servers ─────────────────────────────────────────────────────────────
    public static final ModConfigSpec.IntValue SERVER_SCREEN_SECONDS = B
            .comment("Seconds a monitor on servers stays on after a server is opened, for a tier 1 graphics card (better cards keep it on longer, none shorter)")
            .defineInRange("serverScreenSeconds", 300, 10, 36000);
    /**
     * At the default 75, a server that would draw 100 FE/s still pulls 75 FE/s while asleep, and 0
     * lets a sleeping server draw nothing.
     */
    public static final ModConfigSpec.IntValue SERVER_SLEEP_POWER = B
            .comment("Percent of its normal power draw a sleeping server (nobody opened it for a while) still pulls")
            .defineInRange("serverSleepPower", 75, 0, 100);

    // ── villager trading market ─────────────────────────────────────────────
    public static final ModConfigSpec.IntValue VILLAGER_MARKET_SERVERS = B
            .comment("Power draw of the villager trading market, in servers (1 = what a running tier 2 server with a full set of tier 2 parts pulls)")
            .defineInRange("villagerMarketServers", 2, 0, 64);
    /**
     * Counted each way from the market, so the cube side is 2 × range + 1: 90 gives 181, and the
     * maximum of 128 gives 257.
     */
    public static final ModConfigSpec.IntValue VILLAGER_MARKET_RANGE = B
            .comment("Blocks the villager trading market looks for trading villagers in each direction (90 = a 181x181x181 cube)")
            .defineInRange("villagerMarketRange", 90, 1, 128);

    // ── power ───────────────────────────────────────────────────────────────
    public static final ModConfigSpec.IntValue CHARGER_WATTS = B
            .comment("Charging power of the charging pad in watts (FE/s it draws; a 40 Wh battery takes 40 / watts in-game hours, 1 in-game hour = 30 real minutes)")
            .defineInRange("chargerWatts", 120, 1, 100000);
    /**
     * At the defaults a 40 Wh battery takes 40 / 180 ≈ 0.22 in-game hours on the stand (about 6.7
     * real minutes), against 40 / 120 = 1/3 hour (10 real minutes) on the pad.
     */
    public static final ModConfigSpec.IntValue STAND_WATTS = B
            .comment("Charging power of the laptop charging stand in watts")
            .defineInRange("standWatts", 180, 1, 100000);
    public static final ModConfigSpec.IntValue ROUTER_WATTS = B
            .comment("Power a Wi-Fi router draws from its cable network (or a power box next to it), FE/s. 0 = routers need no power")
            .defineInRange("routerWatts", 20, 0, 100000);
    public static final ModConfigSpec.IntValue MODEM_WIFI_RANGE = B
            .comment("Blocks a modem with a linked internet card shares its internet over Wi-Fi (the signal weakens with distance)")
            .defineInRange("modemWifiRange", 64, 4, 512);
    public static final ModConfigSpec.IntValue MODEM_MBPS = B
            .comment("Top speed (Mbit/s) of a modem's internet right next to it, before the CPU factor")
            .defineInRange("modemMbps", 600, 1, 100000);
    public static final ModConfigSpec.IntValue ATM_WATTS = B
            .comment("Power an ATM draws from its cable network or a power box next to it, FE/s. 0 = ATMs need no power")
            .defineInRange("atmWatts", 40, 0, 100000);
    /**
     * Off by default, so an overloaded network only smokes and loses 10% of its power instead of
     * losing cables.
     */
    public static final ModConfigSpec.BooleanValue CABLE_BURN = B
            .comment("An overloaded cable network (more current than its weakest cable is rated for) burns one cable through every 5 seconds. Off: it only smokes and loses 10% of the power as heat")
            .define("cableBurn", false);

    // ── price list ──────────────────────────────────────────────────────────
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ORE_VALUES = B.comment(
                    "Bank prices of your own, one \"namespace:item=cents\" per entry (1 .. 500 cents = 5 dollars; 0 = the bank refuses it).",
                    "Every vanilla ore / raw metal / ingot / gem has a price already; other mods' ones go by their c: tags (gems 50, ingots 15, raw 10, ores 10, dusts 3, nuggets 1).")
            .defineListAllowEmpty("oreValues", List.of(), () -> "minecraft:iron_ingot=10", o -> o instanceof String s && s.contains("="));

    // ── performance (own "performance" section) ──
    public static final ModConfigSpec.IntValue COMPUTER_CHECK_TICKS = B
            .comment("Performance: how often things are looked up again. Higher = less server load, slower reaction")
            .push("performance")
            .comment("Ticks between a placed computer's power / status checks (energy use is scaled to match)")
            .defineInRange("computerCheckTicks", 20, 5, 200);
    /**
     * Still inside the "performance" section pushed in the previous definition, as are the two
     * settings after it.
     */
    public static final ModConfigSpec.IntValue MONITOR_CHECK_TICKS = B
            .comment("Ticks between a monitor's on/off checks")
            .defineInRange("monitorCheckTicks", 20, 5, 200);
    public static final ModConfigSpec.IntValue POOL_SCAN_TICKS = B
            .comment("Ticks between rescans of the servers an open pooled-server screen shows")
            .defineInRange("poolScanTicks", 10, 1, 200);
    /**
     * The upper bound of 6000 ticks is 5 minutes; the default of 100 ticks is 5 seconds.
     */
    public static final ModConfigSpec.IntValue NETWORK_CACHE_TICKS = B
            .comment("Longest time a remembered cable network is trusted (it is also forgotten at once when a cable or device is placed or broken)")
            .defineInRange("networkCacheTicks", 100, 1, 6000);

    /**
     * The pop ends the "performance" section, so heatEnabled and every later key go back to the
     * top level of the file.
     */
    public static final ModConfigSpec.BooleanValue HEAT_ENABLED = B
            .pop()
            .comment("Desktops and servers need a cooler that removes at least as much heat as their parts give off")
            .define("heatEnabled", true);
    public static final ModConfigSpec.BooleanValue SECURITY_PVP = B
            .comment("Players may break into other players' computers from the Security app (off: only into their own, to practise)")
            .define("securityPvp", true);
    public static final ModConfigSpec.IntValue INTRUSION_COOLDOWN = B
            .comment("Seconds a computer waits between two intrusion attempts")
            .defineInRange("intrusionCooldown", 30, 0, 3600);
    /**
     * Per the key's text, a server with a tracked-item limit of 4000 counts as 4 units and earns 4
     * × 3 = 12 cents per day at the default rate.
     */
    public static final ModConfigSpec.IntValue DC_HOSTING_RATE = B
            .comment("Hosting income of a data center, in cents per day per unit of running, racked compute (a server's tracked-item limit / 1000). 0 = no income")
            .defineInRange("dcHostingRate", 3, 0, 100000);
    /**
     * At the default of 25, a trade worth 10000 cents costs 25 cents; on a 100-cent trade that
     * would be 0.25 cent, which the stated minimum raises to one cent.
     */
    public static final ModConfigSpec.IntValue EXCHANGE_FEE_BP = B
            .comment("Fee of the commodity exchange on every trade, in hundredths of a percent of its value (25 = 0.25%, at least a cent)")
            .defineInRange("exchangeFeeBp", 25, 0, 1000);
    public static final ModConfigSpec.IntValue BLOCK_SECONDS = B
            .comment("Seconds between two BlokCoin blocks (the reward is shared by the round's miners)")
            .defineInRange("blockSeconds", 60, 10, 3600);

    /**
     * Must stay the last field: static fields initialise in order, so a value defined after this
     * build call would not be part of SPEC.
     */
    public static final ModConfigSpec SPEC = B.build();

    /**
     * Private, so the class only holds static settings and is never instantiated.
     */
    private Config() {
    }
}
