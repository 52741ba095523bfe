package com.ralberen.laptopmod.item;

/**
 * Storage drive form factors. Each type declares the computer kinds its form factor attaches to
 * ({@link #fits}) and has {@link #VARIANTS} models.
 */
public enum DriveType {
    /**
     * HDD fits desktops and servers only, SSD fits all three kinds, and NVME fits laptops and
     * desktops.
     */
    HDD("hdd", "desktop_server", ComputerKind.DESKTOP, ComputerKind.SERVER),
    SSD("ssd", "all", ComputerKind.LAPTOP, ComputerKind.DESKTOP, ComputerKind.SERVER),
    NVME("nvme", "laptop_desktop", ComputerKind.LAPTOP, ComputerKind.DESKTOP);

    /** Models per type. */
    public static final int VARIANTS = 25;

    public final String id;
    /** Key naming which computer kinds this drive type fits. */
    public final String compatKey;

    /**
     * Holds the kinds given to the constructor. Order does not matter, because fits scans the
     * whole array.
     */
    private final ComputerKind[] fits;

    DriveType(String id, String compatKey, ComputerKind... fits) {
        this.id = id;
        this.compatKey = compatKey;
        this.fits = fits;
    }

    /** True if this drive form factor attaches to {@code kind}. */
    public boolean fits(ComputerKind kind) {
        for (ComputerKind k : fits) if (k == kind) return true;
        return false;
    }

    /** Registry id of model {@code variant} (0-based), e.g. {@code hdd_01}. */
    public String itemId(int variant) {
        // variant is 0-based, so variant 0 gives "hdd_01" and variant 24 gives "hdd_25".
        return String.format("%s_%02d", id, variant + 1);
    }
}
