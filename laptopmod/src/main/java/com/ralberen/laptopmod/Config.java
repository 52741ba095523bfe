/*
 * Declares the common gameplay settings as one NeoForge config spec, built through a single shared
 * builder in the order the static initializers run. Most entries sit at the root. A static block
 * in the middle opens a "performance" section, fills four blank final fields inside it and closes
 * it again, so the entries declared after it land back at the root. SPEC is built last, once every
 * entry, including the four in the section, has been defined. The ranges given to defineInRange
 * limit what each value may be, and the defaults are what a fresh file gets.
 */
package com.ralberen.laptopmod;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {

    /**
     * Stateful: push and pop move its current section, so every define lands in whichever section
     * is open when its initializer runs.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    /**
     * A factor against SATA SSDs at 1.0, so the default 0.75 makes HDD loading three quarters as
     * fast; the lower bound of 0.05 keeps it above zero.
     */
    public static final ModConfigSpec.DoubleValue HDD_SPEED = B
            .comment("Loading speed of computers with HDDs (1.0 = SATA SSD)")
            .defineInRange("hddSpeed", 0.75, 0.05, 10.0);

    public static final ModConfigSpec.DoubleValue SSD_SPEED = B
            .comment("Loading speed factor of SATA SSDs")
            .defineInRange("ssdSpeed", 1.0, 0.05, 10.0);

    public static final ModConfigSpec.DoubleValue NVME_SPEED = B
            .comment("Loading speed factor of NVMe SSDs")
            .defineInRange("nvmeSpeed", 2.0, 0.05, 10.0);

    /**
     * Baseline duration that the part-dependent factors scale; at 20 ticks a second the default 50
     * is two and a half seconds.
     */
    public static final ModConfigSpec.IntValue BOOT_BASE_TICKS = B
            .comment("Ticks the loading bar takes for an average computer (CPU, RAM, GPU and drives make it faster or slower)")
            .defineInRange("bootBaseTicks", 50, 1, 6000);

    /**
     * Each of the three boot values is range-checked alone, so nothing here stops a file from
     * setting bootMinTicks above bootMaxTicks.
     */
    public static final ModConfigSpec.IntValue BOOT_MIN_TICKS = B
            .comment("Shortest possible loading time in ticks")
            .defineInRange("bootMinTicks", 10, 0, 6000);

    public static final ModConfigSpec.IntValue BOOT_MAX_TICKS = B
            .comment("Longest possible loading time in ticks")
            .defineInRange("bootMaxTicks", 150, 1, 12000);

    /**
     * Counted in seconds, unlike the tick-based boot values; the default 300 is five minutes for a
     * tier 1 card.
     */
    public static final ModConfigSpec.IntValue SERVER_SCREEN_SECONDS = B
            .comment("Seconds a monitor on servers stays on after a server is opened, for a tier 1 graphics card (better cards keep it on longer, none shorter)")
            .defineInRange("serverScreenSeconds", 300, 10, 36000);

    /**
     * A whole-number percentage from 0 to 100: at the default 75, a sleeping server with a normal
     * draw of 400 FE/s still pulls 300.
     */
    public static final ModConfigSpec.IntValue SERVER_SLEEP_POWER = B
            .comment("Percent of its normal power draw a sleeping server (nobody opened it for a while) still pulls")
            .defineInRange("serverSleepPower", 75, 0, 100);

    public static final ModConfigSpec.IntValue VILLAGER_MARKET_SERVERS = B
            .comment("Power draw of the villager trading market, in servers (1 = what a running tier 2 server with a full set of tier 2 parts pulls)")
            .defineInRange("villagerMarketServers", 2, 0, 64);

    /**
     * The range runs both ways on each axis, giving a cube of side 2 × range + 1: 2 × 90 + 1 =
     * 181.
     */
    public static final ModConfigSpec.IntValue VILLAGER_MARKET_RANGE = B
            .comment("Blocks the villager trading market looks for trading villagers in each direction (90 = a 181x181x181 cube)")
            .defineInRange("villagerMarketRange", 90, 1, 128);

    /**
     * Charging time is capacity over watts: at the default 120 W a 40 Wh battery needs 40 / 120 =
     * one third of an in-game hour, about 10 real minutes.
     */
    public static final ModConfigSpec.IntValue CHARGER_WATTS = B
            .comment("Charging power of the charging pad in watts (FE/s it draws; a 40 Wh battery takes 40 / watts in-game hours, 1 in-game hour = 30 real minutes)")
            .defineInRange("chargerWatts", 120, 1, 100000);

    public static final ModConfigSpec.IntValue STAND_WATTS = B
            .comment("Charging power of the laptop charging stand in watts")
            .defineInRange("standWatts", 180, 1, 100000);

    /**
     * Zero is allowed here, unlike the charger entries whose lower bound is 1; it is the value
     * that frees routers from power.
     */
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

    public static final ModConfigSpec.BooleanValue CABLE_BURN = B
            .comment("An overloaded cable network (more current than its weakest cable is rated for) burns one cable through every 5 seconds. Off: it only smokes and loses 10% of the power as heat")
            .define("cableBurn", false);

    /**
     * Defaults to an empty list. The supplier gives the text a new entry starts with, and the
     * validator only accepts String elements containing '=', so entries like "x=" or "=5" still
     * pass it.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ORE_VALUES = B
            .comment(
                    "Bank prices of your own, one \"namespace:item=cents\" per entry (1 .. 500 cents = 5 dollars; 0 = the bank refuses it).",
                    "Every vanilla ore / raw metal / ingot / gem has a price already; other mods' ones go by their c: tags (gems 50, ingots 15, raw 10, ores 10, dusts 3, nuggets 1).")
            .defineListAllowEmpty("oreValues", List.of(), () -> "minecraft:iron_ingot=10",
                    o -> o instanceof String s && s.contains("="));

    /**
     * Blank finals: Java requires the static block below to assign each of these four exactly
     * once, which also places them in the performance section.
     */
    public static final ModConfigSpec.IntValue COMPUTER_CHECK_TICKS;

    public static final ModConfigSpec.IntValue MONITOR_CHECK_TICKS;

    public static final ModConfigSpec.IntValue POOL_SCAN_TICKS;

    public static final ModConfigSpec.IntValue NETWORK_CACHE_TICKS;

    // Настройки производительности лежат в отдельной секции "performance".
    static {
        // Opens the performance section; every entry defined until the matching pop is stored
        // under it instead of at the root.
        B.comment("Performance: how often things are looked up again. Higher = less server load, slower reaction")
                .push("performance");

        COMPUTER_CHECK_TICKS = B
                .comment("Ticks between a placed computer's power / status checks (energy use is scaled to match)")
                .defineInRange("computerCheckTicks", 20, 5, 200);

        MONITOR_CHECK_TICKS = B
                .comment("Ticks between a monitor's on/off checks")
                .defineInRange("monitorCheckTicks", 20, 5, 200);

        POOL_SCAN_TICKS = B
                .comment("Ticks between rescans of the servers an open pooled-server screen shows")
                .defineInRange("poolScanTicks", 10, 1, 200);

        NETWORK_CACHE_TICKS = B
                .comment("Longest time a remembered cable network is trusted (it is also forgotten at once when a cable or device is placed or broken)")
                .defineInRange("networkCacheTicks", 100, 1, 6000);

        // Closes the section; without it every later entry would also nest under performance.
        B.pop();
    }

    /**
     * Back at the root, because the pop above has already run when this initializer does.
     */
    public static final ModConfigSpec.BooleanValue GIVE_GUIDE_BOOK = B
            .comment("Players get the Full Stack Computing guide book on their first join")
            .define("giveGuideBook", true);

    public static final ModConfigSpec.BooleanValue HEAT_ENABLED = B
            .comment("Desktops and servers need a cooler that removes at least as much heat as their parts give off")
            .define("heatEnabled", true);

    public static final ModConfigSpec.BooleanValue SECURITY_PVP = B
            .comment("Players may break into other players' computers from the Security app (off: only into their own, to practise)")
            .define("securityPvp", false);

    /**
     * Zero is allowed, letting attempts follow each other with no wait.
     */
    public static final ModConfigSpec.IntValue INTRUSION_COOLDOWN = B
            .comment("Seconds a computer waits between two intrusion attempts")
            .defineInRange("intrusionCooldown", 30, 0, 3600);

    public static final ModConfigSpec.IntValue DC_HOSTING_RATE = B
            .comment("Hosting income of a data center, in cents per day per unit of running, racked compute (a server's tracked-item limit / 1000). 0 = no income")
            .defineInRange("dcHostingRate", 3, 0, 100000);

    /**
     * Basis points: 25 / 100 = 0.25%, so a trade worth 10000 cents pays a 25-cent fee.
     */
    public static final ModConfigSpec.IntValue EXCHANGE_FEE_BP = B
            .comment("Fee of the commodity exchange on every trade, in hundredths of a percent of its value (25 = 0.25%, at least a cent)")
            .defineInRange("exchangeFeeBp", 25, 0, 1000);

    public static final ModConfigSpec.IntValue BLOCK_SECONDS = B
            .comment("Seconds between two BlokCoin blocks (the reward is shared by the round's miners)")
            .defineInRange("blockSeconds", 600, 10, 3600);

    /**
     * A LongValue, since the upper bound of 10^12 cents is beyond int range; the default 5_000_000
     * cents is $50,000.
     */
    public static final ModConfigSpec.LongValue EXCHANGE_TREASURY_START = B
            .comment(
                    "Money the exchange's market maker starts with, in cents (5000000 = $50,000). It only buys from players with this money; what",
                    "players pay it, and every fee, goes back in. The less it holds (against this amount), the less it bids")
            .defineInRange("exchangeTreasuryStart", 5_000_000L, 0L, 1_000_000_000_000L);

    public static final ModConfigSpec.LongValue EXCHANGE_TREASURY_DAILY = B
            .comment("Cents the central bank adds to the market maker's money every in-game day (100000 = $1,000). 0 = a closed economy")
            .defineInRange("exchangeTreasuryDaily", 100_000L, 0L, 1_000_000_000_000L);

    /**
     * At the default 20, a commodity that closed at 1000 cents yesterday can trade only between
     * 800 and 1200 today.
     */
    public static final ModConfigSpec.IntValue EXCHANGE_PRICE_BAND = B
            .comment(
                    "Daily price limit of the exchange in percent: no order and no market maker quote may go further than this from",
                    "yesterday's close (like a real exchange's ceiling and floor)")
            .defineInRange("exchangePriceBandPct", 20, 1, 100);

    public static final ModConfigSpec.BooleanValue REMOTE_ACCESS = B
            .comment(
                    "The \"Remote access\" key opens your last used placed computer from afar (it must be yours, running and online;",
                    "you also need a laptop with internet on you, or to be within remoteAccessRange blocks of it)")
            .define("remoteAccess", true);

    /**
     * Zero leaves the laptop with internet as the only way in.
     */
    public static final ModConfigSpec.IntValue REMOTE_ACCESS_RANGE = B
            .comment("Blocks from your computer within which remote access works without a laptop with internet")
            .defineInRange("remoteAccessRange", 64, 0, 30_000_000);

    /**
     * Basis points per day: at 10, a 10000-cent deposit earns 10 cents a day before the term
     * adjustments.
     */
    public static final ModConfigSpec.IntValue DEPOSIT_RATE_BP = B
            .comment("Interest of a term deposit, in hundredths of a percent per day (10 = 0.1%). One-day deposits get half, 30-day ones a fifth more")
            .defineInRange("depositRateBp", 10, 0, 10000);

    /**
     * Simple interest scales with term: 50 × 30 days = 1500 basis points, so a 10000-cent loan
     * owes 1500 cents.
     */
    public static final ModConfigSpec.IntValue LOAN_RATE_BP = B
            .comment("Simple interest of a bank loan, in hundredths of a percent per day of its term (50 = 0.5%, so a 30-day loan costs 15%)")
            .defineInRange("loanRateBp", 50, 0, 10000);

    /**
     * Cents per million FE at the base rate: the default 100 is one dollar, doubling to 200 at the
     * evening peak and halving to 50 at night.
     */
    public static final ModConfigSpec.IntValue GRID_PRICE_PER_MFE = B
            .comment(
                    "Price of power from a grid connection, in cents per million FE (a 300 W computer uses about a million an hour).",
                    "Twice as much at the evening peak (17-22), half at night (22-06)")
            .defineInRange("gridPricePerMfe", 100, 0, 1_000_000);

    /**
     * A long in cents, like the treasury values: 50_000 is $500.
     */
    public static final ModConfigSpec.LongValue COMPANY_FEE = B
            .comment("What founding a company costs, in cents (it leaves the economy). 50000 = $500")
            .defineInRange("companyFee", 50_000L, 0L, 1_000_000_000L);

    public static final ModConfigSpec.BooleanValue PART_WEAR = B
            .comment(
                    "Running parts wear out (CPUs and graphics cards fail at 100%, drives slow down), coolers gather dust and thermal paste",
                    "dries out. Overclocking and running hot speed it all up. Repair kits, air dusters and thermal paste set it right")
            .define("partWear", true);

    /**
     * A multiplier on the normal pace, from 0.0 up to 100.0; 2.0 doubles it.
     */
    public static final ModConfigSpec.DoubleValue WEAR_RATE = B
            .comment("How fast parts wear, dust gathers and paste dries (1 = normal, 2 = twice as fast)")
            .defineInRange("wearRate", 1.0, 0.0, 100.0);

    /**
     * Built only after the root entries and the performance section are all defined, so this line
     * has to stay last.
     */
    public static final ModConfigSpec SPEC = B.build();

    private Config() {
    }
}
