package com.ralberen.laptopmod.netinfra;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Deterministic address synthesis from stable identity (position, player UUID) and the VLAN,
 * so an address stays the same between boots.
 */
public final class NetAddress {

    /** Gateway address of a VLAN subnet (10.VLAN.0.1). */
    public static String gateway(int vlan) {
        return "10." + vlan + ".0.1";
    }

    /** A device's address on a VLAN (10.VLAN.[0..255].[2..254]), derived from its position. */
    public static String ip(BlockPos pos, int vlan) {
        // Multiplying by the 64-bit golden-ratio constant and folding the high bits down spreads
        // neighbouring positions across different addresses.
        long h = pos.asLong() * 0x9E3779B97F4A7C15L;
        h ^= h >>> 29;
        // Bits 8..15 give a subnet of 0..255.
        int subnet = (int) (h >>> 8 & 0xffL);
        // floorMod 253 gives 0..252, so the host is 2..254 and never the gateway's .1.
        int host = 2 + (int) Math.floorMod(h >>> 20, 253L);
        return "10." + vlan + "." + subnet + "." + host;
    }

    /** A player's WiFi address (192.168.X.Y, X in 1..254, Y in 2..254 — off the gateway convention). */
    public static String wifi(UUID player) {
        long h = player.getMostSignificantBits() ^ player.getLeastSignificantBits();
        // X is 1 + 0..253 and Y is 2 + 0..252.
        return "192.168." + (1 + Math.floorMod(h, 254L)) + "." + (2 + Math.floorMod(h >>> 16, 253L));
    }

    /** Loose IPv4 shape test. */
    public static boolean isIp(String s) {
        // Checks digit groups only; an octet such as 999 still passes.
        return s.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    private NetAddress() {}
}
