/*
 * Game tests for the security layer, each built on an empty template and each ending with succeed
 * once its assertions pass. The first works directly on a bare CompoundTag through SecurityData,
 * and also checks the clamp in SecurityOs.chance. The second builds a server computer item and
 * reads SecurityOs.defence before and after the item's OS tag is filled in. The third lays cables
 * and a firewall in the world and checks FirewallBlock.guard and SecurityOs.filtered as the
 * firewall gains power and then strict mode. No state is shared between tests.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.registry.ModSecurity;
import com.ralberen.laptopmod.security.FirewallBlock;
import com.ralberen.laptopmod.security.SecurityData;
import com.ralberen.laptopmod.security.SecurityOs;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 资安测试：malware 的登记去重与耗电、日志与病毒库，
 * 防御力的加总，以及防火墙对线缆的守护。
 */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class SecurityGameTests {

    @GameTest(template = "empty")
    public static void securityDataBookkeeping(GameTestHelper h) {
        // The OS tag starts empty, so every SecurityData call below creates or reads keys in this
        // one tag.
        CompoundTag os = new CompoundTag();

        // 同种 malware 只留一只
        h.assertTrue(SecurityData.infect(os, SecurityData.Malware.MINER, "a", 1L), "first miner is planted");
        // infect returns false when a malware of the same kind is already present, even with the
        // same name and a later time.
        h.assertFalse(SecurityData.infect(os, SecurityData.Malware.MINER, "a", 2L), "a second miner is not kept");
        SecurityData.infect(os, SecurityData.Malware.WORM, "", 3L);
        SecurityData.infect(os, SecurityData.Malware.BACKDOOR, "attacker", 4L);
        // The three planted malware are expected to add 50 watts between them.
        h.assertTrue(SecurityData.extraWatts(os) == 50, "miner and worm draw power");
        // 后门只对登记的攻击者开门
        h.assertTrue(SecurityData.backdoorFrom(os, "attacker") && !SecurityData.backdoorFrom(os, "someone"),
                "the backdoor knows its planter");

        // 杀毒一把清掉全部, 返回清除数
        h.assertTrue(SecurityData.clean(os) == 3 && SecurityData.malware(os).isEmpty(), "a scan removes all three");

        // 日志只留 60 条, 最新在前
        for (int i = 0; i < 70; i++)
            SecurityData.log(os, i, "login_fail", "x");
        // Seventy entries with times 0 to 69 are written, so ten must be dropped to meet the cap.
        h.assertTrue(SecurityData.log(os).size() == 60, "the log is capped");
        // Entry 0 holds the last write, time 69, so new entries go to the front and the oldest
        // fall off the end.
        h.assertTrue(((CompoundTag) SecurityData.log(os).get(0)).getLong("t") == 69, "newest first");

        // 病毒库 3 天有效
        SecurityData.setAvDay(os, 10L);
        // Definitions stamped on day 10 still count on day 13 and no longer on day 14.
        h.assertTrue(SecurityData.avFresh(os, 13L) && !SecurityData.avFresh(os, 14L),
                "definitions go stale after 3 days");

        // 攻防胜率夹在 5..90
        h.assertTrue(SecurityOs.chance(2, 100) == 5 && SecurityOs.chance(100, 1) == 90,
                "the odds stay within 5-90%");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void defenceAddsUp(GameTestHelper h) {
        // 裸机: 无密码无防火墙无杀毒 → 1
        ItemStack server = ModItems.computer(ComputerKind.SERVER, 1);
        // A fresh server item with no OS settings and no position (null third argument) scores
        // only the base of 1.
        h.assertTrue(SecurityOs.defence(h.getLevel(), server, null).score() == 1,
                "a bare computer has defence 1");

        // 加上密码、软防火墙、杀毒
        CompoundTag os = OsData.get(server);
        // The OS tag is read from the item, changed, and written back with OsData.set before
        // defence is asked again.
        OsData.setPassword(os, "secret");
        SecurityData.setFirewall(os, true);
        // The antivirus day is stamped with the level's current day so it counts as fresh.
        SecurityData.setAvDay(os, SecurityOs.today(h.getLevel()));
        OsData.set(server, os);
        SecurityOs.Defence d = SecurityOs.defence(h.getLevel(), server, null);
        // Defence exposes each factor as a flag beside the score, and its string form goes into
        // the failure message.
        h.assertTrue(d.password() && d.softFirewall() && d.antivirus(), "all three count: " + d);
        // 1 + 2 + 2 + 1
        h.assertTrue(d.score() == 6, "1 + 2 + 2 + 1 = 6, got " + d.score());
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void firewallGuardsItsCables(GameTestHelper h) {
        // A 6 by 4 stone floor lies under the cables and firewall placed at y=1.
        for (int x = 0; x < 6; x++)
            for (int z = 0; z < 4; z++)
                h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);

        //   [1][2][3·fw]
        h.setBlock(new BlockPos(1, 1, 1), ModBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), ModBlocks.CABLE.get());
        // guard and filtered take absolute world positions, so the relative test position is
        // converted first.
        BlockPos cable = h.absolutePos(new BlockPos(1, 1, 1));

        // 无防火墙: 不过滤
        h.assertTrue(FirewallBlock.guard(h.getLevel(), cable, null) == 0, "no firewall yet");

        // The firewall sits at x=3, next to the cable at x=2, so the run from x=1 reaches it.
        h.setBlock(new BlockPos(3, 1, 1), ModSecurity.FIREWALL.get());
        FirewallBlock.FirewallEntity fw =
                (FirewallBlock.FirewallEntity) h.getBlockEntity(new BlockPos(3, 1, 1));

        // 未通电: 不过滤
        h.assertTrue(FirewallBlock.guard(h.getLevel(), cable, null) == 0, "an unpowered firewall guards nothing");

        // forcePowered sets the powered state directly, with no power source in the world.
        fw.forcePowered(true);
        // 通电后为标准模式, 不过滤
        h.assertTrue(FirewallBlock.guard(h.getLevel(), cable, null) == 1, "standard mode");
        h.assertFalse(SecurityOs.filtered(h.getLevel(), cable, null), "standard mode does not filter");

        // 严格模式过滤外来的调用者
        fw.setMode(2);
        // Mode 2 is strict, and a null caller position counts as outside.
        h.assertTrue(SecurityOs.filtered(h.getLevel(), cable, null), "strict mode filters an outside caller");
        // 防火墙自己那根线上的放行
        h.assertFalse(SecurityOs.filtered(h.getLevel(), cable, h.absolutePos(new BlockPos(3, 1, 1))),
                "but not one on its own cables");
        // Only the first call is counted, since the second caller was let through.
        h.assertTrue(fw.blocked() == 1, "it counted the one it filtered, got " + fw.blocked());
        h.succeed();
    }
}
