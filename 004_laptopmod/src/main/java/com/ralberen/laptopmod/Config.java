/*
 * Declares the mod's common config values on one shared builder: drive speed factors, boot
 * loading-bar tick timings and a heat toggle, each with a default and an allowed range that
 * out-of-range entries are held to.
 */
package com.ralberen.laptopmod;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {
	/**
	 * Static initializers run top to bottom, so every define call below adds its entry to this
	 * builder before SPEC calls build.
	 */
	private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

	public static final ModConfigSpec.DoubleValue HDD_SPEED = B
			.comment("Loading speed of computers with HDDs (1.0 = SATA SSD)")
			.defineInRange("hddSpeed", 0.75, 0.05, 10.0);
	public static final ModConfigSpec.DoubleValue SSD_SPEED = B
			.comment("Loading speed factor of SATA SSDs")
			.defineInRange("ssdSpeed", 1.0, 0.05, 10.0);
	public static final ModConfigSpec.DoubleValue NVME_SPEED = B
			.comment("Loading speed factor of NVMe SSDs")
			.defineInRange("nvmeSpeed", 2.0, 0.05, 10.0);
	public static final ModConfigSpec.IntValue BOOT_BASE_TICKS = B
			.comment("Ticks the loading bar takes for an average computer (CPU, RAM, GPU and drives make it faster or slower)")
			.defineInRange("bootBaseTicks", 50, 1, 6000);
	public static final ModConfigSpec.IntValue BOOT_MIN_TICKS = B
			.comment("Shortest possible loading time in ticks")
			.defineInRange("bootMinTicks", 10, 0, 6000);
	public static final ModConfigSpec.IntValue BOOT_MAX_TICKS = B
			.comment("Longest possible loading time in ticks")
			.defineInRange("bootMaxTicks", 150, 1, 12000);
	public static final ModConfigSpec.BooleanValue HEAT_ENABLED = B
			.comment("Desktops and servers need a cooler that removes at least as much heat as their parts give off")
			.define("heatEnabled", true);

	/**
	 * Must stay after all the defines, since build captures only entries added so far.
	 */
	public static final ModConfigSpec SPEC = B.build();

	private Config() {}
}
