package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.registry.ModSecurity;
import com.ralberen.laptopmod.security.EncryptionKeyItem;
import com.ralberen.laptopmod.security.FirewallBlock;
import com.ralberen.laptopmod.security.SecurityData;
import com.ralberen.laptopmod.security.SecurityOs;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Without the prefix, "empty" names the template directly rather than being prefixed with the
 * class name.
 */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class SecurityGameTests {

    /** Malware is planted one of each kind, draws power, and a scan removes it as a set. */
    @GameTest(template = "empty")
    public static void securityDataBookkeeping(GameTestHelper h) {
        CompoundTag os = new CompoundTag();
        // A planted Miner is a PROPERTY, not a quantity: a second one gives you nothing new.
        h.assertTrue(SecurityData.infect(os, SecurityData.Malware.MINER, "a", 1L), "first miner is planted");
        h.assertFalse(SecurityData.infect(os, SecurityData.Malware.MINER, "a", 2L), "a second miner is not kept");

        SecurityData.infect(os, SecurityData.Malware.WORM, "", 3L);
        SecurityData.infect(os, SecurityData.Malware.BACKDOOR, "attacker", 4L);
        // All three planted together come to 50 watts.
        h.assertTrue(SecurityData.extraWatts(os) == 50, "miner and worm draw power");
        h.assertTrue(SecurityData.backdoorFrom(os, "attacker") && !SecurityData.backdoorFrom(os, "someone"),
                "the backdoor knows its planter");

        // clean returns how many it removed.
        h.assertTrue(SecurityData.clean(os) == 3 && SecurityData.malware(os).isEmpty(), "a scan removes all three");

        // The trail is capped, and the newest entry goes first.
        for (int i = 0; i < 70; i++) SecurityData.log(os, i, "login_fail", "x");
        // 70 entries go in, only 60 are kept.
        h.assertTrue(SecurityData.log(os).size() == 60, "the log is capped");
        // The last logged time, 69, sits at index 0.
        h.assertTrue(SecurityData.log(os).get(0).getLong("t") == 69L, "newest first");

        // Definitions expire: an old signature is no signature at all.
        SecurityData.setAvDay(os, 10L);
        // Set on day 10: still fresh on day 13, stale on day 14.
        h.assertTrue(SecurityData.avFresh(os, 13L) && !SecurityData.avFresh(os, 14L), "definitions go stale after 3 days");

        // The odds stay between 5% and 90%.
        h.assertTrue(SecurityOs.chance(2, 100) == 5 && SecurityOs.chance(100, 1) == 90, "the odds stay within 5-90%");
        h.succeed();
    }

    /** A bound key adds to defence, honeypot and VPN flags are kept, and the VPN address is stable per id. */
    @GameTest(template = "empty")
    public static void keyVpnAndHoneypot(GameTestHelper h) {
        ItemStack server = ModItems.computer(ComputerKind.SERVER, 1);
        ItemStack key = new ItemStack((ItemLike) ModSecurity.ENCRYPTION_KEY.get());
        // An unbound key reports id 0.
        h.assertTrue(EncryptionKeyItem.keyId(key) == 0L, "a crafted key is blank");
        EncryptionKeyItem.bind(key, 1234L, "Server");
        h.assertTrue(EncryptionKeyItem.keyId(key) == 1234L, "the key keeps its id");

        // The computer expects key 1234.
        CompoundTag os = OsData.get(server);
        SecurityData.setKeyId(os, 1234L);
        SecurityData.setVpn(os, true);
        SecurityData.setHoneypot(os, true);
        OsData.set(server, os);
        SecurityOs.Defence d = SecurityOs.defence(h.getLevel(), server, null);
        // Base 1 plus 2 for the matching key; VPN and honeypot add nothing to the score.
        h.assertTrue(d.key() && d.score() == 3, "1 + 2 for the key, got " + d.score());

        // Honeypot and VPN flags are kept; the VPN draws power.
        CompoundTag back = SecurityData.peek(server);
        h.assertTrue(SecurityData.honeypot(back) && SecurityData.vpn(back), "honeypot and VPN are kept");
        // With no malware planted, the VPN's 15 watts are the whole extra draw.
        h.assertTrue(SecurityData.extraWatts(back) == 15, "the VPN draws its watts");

        UUID id = UUID.randomUUID();
        // The same id gives the same address both times, in the 10.8. range.
        h.assertTrue(SecurityOs.vpnAddress(id).startsWith("10.8.") && SecurityOs.vpnAddress(id).equals(SecurityOs.vpnAddress(id)),
                "a VPN address is stable");
        h.succeed();
    }

    /** Defence is the base plus password, firewall and fresh antivirus added up. */
    @GameTest(template = "empty")
    public static void defenceAddsUp(GameTestHelper h) {
        ItemStack server = ModItems.computer(ComputerKind.SERVER, 1);
        // A bare computer has only the base defence.
        h.assertTrue(SecurityOs.defence(h.getLevel(), server, null).score() == 1, "a bare computer has defence 1");

        CompoundTag os = OsData.get(server);
        OsData.setPassword(os, "secret");
        SecurityData.setFirewall(os, true);
        // Today's day makes the definitions count as fresh.
        SecurityData.setAvDay(os, SecurityOs.today(h.getLevel()));
        OsData.set(server, os);
        SecurityOs.Defence d = SecurityOs.defence(h.getLevel(), server, null);
        h.assertTrue(d.password() && d.softFirewall() && d.antivirus(), "all three count: " + d);
        // 1 + 2 (password) + 2 (firewall) + 1 (antivirus) = 6.
        h.assertTrue(d.score() == 6, "1 + 2 + 2 + 1 = 6, got " + d.score());
        h.succeed();
    }

    /** A hardware firewall guards the cables it connects to. */
    @GameTest(template = "empty")
    public static void firewallGuardsItsCables(GameTestHelper h) {
        // A slab of floor so the cable network has somewhere to be.
        for (int x = 0; x < 6; x++) for (int z = 0; z < 4; z++) h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
        h.setBlock(new BlockPos(1, 1, 1), (Block) ModBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), (Block) ModBlocks.CABLE.get());
        BlockPos cable = h.absolutePos(new BlockPos(1, 1, 1));

        // No firewall on the network: nothing to guard.
        h.assertTrue(FirewallBlock.guard(h.getLevel(), cable, null) == 0, "no firewall yet");

        h.setBlock(new BlockPos(3, 1, 1), (Block) ModSecurity.FIREWALL.get());
        FirewallBlock.FirewallEntity fw = (FirewallBlock.FirewallEntity) h.getBlockEntity(new BlockPos(3, 1, 1));

        // Unpowered, it guards nothing.
        h.assertTrue(FirewallBlock.guard(h.getLevel(), cable, null) == 0, "an unpowered firewall guards nothing");
        fw.forcePowered(true);
        // A powered firewall in its default mode reports guard 1.
        h.assertTrue(FirewallBlock.guard(h.getLevel(), cable, null) == 1, "standard mode");
        h.assertFalse(SecurityOs.filtered(h.getLevel(), cable, null), "standard mode does not filter");

        // Strict: an outside caller is refused...
        fw.setMode(2);
        h.assertTrue(SecurityOs.filtered(h.getLevel(), cable, null), "strict mode filters an outside caller");
        // ...but a caller on its own cables is allowed through.
        h.assertFalse(SecurityOs.filtered(h.getLevel(), cable, h.absolutePos(new BlockPos(3, 1, 1))),
                "but not one on its own cables");
        // Only the strict-mode refusal is counted; the allowed call and the standard-mode check
        // are not.
        h.assertTrue(fw.blocked() == 1, "it counted the one it filtered, got " + fw.blocked());
        h.succeed();
    }
}
