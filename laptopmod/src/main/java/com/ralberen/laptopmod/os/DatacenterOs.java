/*
 * Finds the datacenter controllers this laptop can reach, reports them, and switches their mining
 * mode. datacenters merges controllers within 32 blocks of the menu origin with those visited by
 * DeviceNet.walk from the placed position, and the other methods all work on that list.
 * datacenterInfo packs each controller into a tag for a dc_info reply, and datacenterMode sets
 * mining on one owned controller before sending that reply. consoleDc prints the same figures as
 * text or sets mining on every owned controller.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.datacenter.DcBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

final class DatacenterOs extends OsContext {
    DatacenterOs(OsContext from) { super(from); }

    List<DcBlock.ControllerEntity> datacenters() {
        Map<BlockPos, DcBlock.ControllerEntity> out = new LinkedHashMap<>();
        // Only controllers whose squared distance is at most 1024, that is 32 blocks, are kept. An
        // offset of 30, 10, 0 gives 1000 and stays; 30, 15, 0 gives 1125 and is dropped.
        for (var c : DeviceNet.around(level, menu.origin(), 32, DcBlock.ControllerEntity.class))
            if (c.getBlockPos().distSqr(menu.origin()) <= 1024) out.put(c.getBlockPos().immutable(), c);
        // putIfAbsent keeps the nearby entry when the walk reaches the same controller again. Keys
        // are immutable copies, so a mutable position cannot change a key afterwards.
        if (menu.placedPos() != null) DeviceNet.walk(level, menu.placedPos(), p -> {
            if (level.getBlockEntity(p) instanceof DcBlock.ControllerEntity controller)
                out.putIfAbsent(p.immutable(), controller);
        }, ignored -> {});
        List<DcBlock.ControllerEntity> list = new ArrayList<>(out.values());
        // The map has already removed duplicates, and the list is ordered nearest first, which is
        // the order both the info reply and the console use.
        list.sort(Comparator.comparingDouble(c -> c.getBlockPos().distSqr(menu.origin())));
        return list;
    }

    CompoundTag dcTag(DcBlock.ControllerEntity c) {
        CompoundTag t = new CompoundTag();
        t.putString("name", Component.Serializer.toJson(c.displayName(), registries()));
        t.putLong("pos", c.getBlockPos().asLong());
        t.putBoolean("powered", c.powered());
        t.putBoolean("online", c.online());
        t.putInt("servers", c.servers());
        t.putInt("running", c.running());
        t.putInt("coolers", c.coolers());
        t.putInt("racks", c.racks());
        t.putLong("compute", c.compute());
        t.putInt("coolPool", c.coolPool());
        t.putInt("coolUsed", c.coolUsed());
        t.putInt("coolEff", c.coolEff());
        t.putLong("income", c.incomePerDay());
        t.putString("owner", c.ownerName());
        t.putBoolean("mining", c.mining());
        t.putLong("hash", c.hashRate());
        // "mine" tells the client whether the player owns this controller, separately from whether
        // it is mining.
        t.putBoolean("mine", c.ownedBy(player.getUUID()));
        return t;
    }

    void datacenterMode(CompoundTag in) {
        // Mining changes only if a listed controller at that position is owned by the player. The
        // refreshed info is sent either way.
        BlockPos pos = BlockPos.of(in.getLong("pos"));
        for (var c : datacenters())
            if (c.getBlockPos().equals(pos) && c.ownedBy(player.getUUID()))
                c.setMining(in.getBoolean("mine"));
        datacenterInfo();
    }

    void datacenterInfo() {
        CompoundTag out = new CompoundTag();
        ListTag list = new ListTag();
        for (var c : datacenters()) list.add(dcTag(c));
        out.put("controllers", list);
        reply("dc_info", out);
    }

    void consoleDc(String[] args) {
        List<DcBlock.ControllerEntity> list = datacenters();
        if (list.isEmpty()) { fail("dc.none"); return; }
        // "dc mine on|off" changes every owned controller in the list and reports how many it
        // changed. Any other form prints the status of all of them.
        if (args.length >= 2 && args[1].equalsIgnoreCase("mine")) {
            if (args.length < 3 || !(args[2].equalsIgnoreCase("on") || args[2].equalsIgnoreCase("off"))) {
                fail(Component.translatable("os.laptopmod.console.usage", "dc mine on|off")); return;
            }
            boolean on = args[2].equalsIgnoreCase("on");
            int n = 0;
            for (var c : list) {
                if (!c.ownedBy(player.getUUID())) continue;
                c.setMining(on);
                n++;
            }
            if (n == 0) fail("dc.not_owner"); else say(on ? "dc.mine_on" : "dc.mine_off", n);
            return;
        }
        for (var c : list) {
            say(Component.empty().append(c.displayName().copy().withStyle(ChatFormatting.AQUA))
                    .append(" ").append(Component.translatable(c.powered() ? "os.laptopmod.console.on" : "os.laptopmod.console.off")
                            .withStyle(c.powered() ? ChatFormatting.GREEN : ChatFormatting.GRAY)));
            say("dc.servers", c.running(), c.servers(), c.racks());
            say("dc.cooling", c.coolUsed(), c.coolPool(), c.coolers());
            say("dc.aisle", c.coolEff());
            // An offline controller shows only the offline line. Otherwise a mining controller
            // shows its hash rate instead of income.
            if (!c.online()) say("dc.offline");
            else if (c.mining()) say("dc.mining", c.hashRate());
            else say("dc.income", Money.format(c.incomePerDay()));
        }
    }

}
