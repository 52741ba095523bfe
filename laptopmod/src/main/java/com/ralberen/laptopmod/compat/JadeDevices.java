/*
 * Builds Jade tooltips for the mod's devices from a table of parts that the static block fills
 * once, when the class is first used. Each part has an optional server step that writes a block
 * entity's state into a CompoundTag, and a client step that turns that tag and the block state
 * into coloured, translated lines. PARTS and SHOWN are filled only in the static block, and
 * registerCommon and registerClient read them: data providers are registered once per part that
 * has an entity class, and components are registered once per block a part is shown on. The
 * helpers j, good, bad and plain all build keys under the "jade.laptopmod." prefix.
 */
package com.ralberen.laptopmod.compat;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.block.AtmBlock;
import com.ralberen.laptopmod.block.CameraBlock;
import com.ralberen.laptopmod.block.LampBlock;
import com.ralberen.laptopmod.block.ModemBlock;
import com.ralberen.laptopmod.block.RouterBlock;
import com.ralberen.laptopmod.block.TerminalBlock;
import com.ralberen.laptopmod.block.VillagerMarketBlock;
import com.ralberen.laptopmod.datacenter.DcBlock;
import com.ralberen.laptopmod.electronics.ElectricNet;
import com.ralberen.laptopmod.exchange.MinerBlock;
import com.ralberen.laptopmod.mcu.McuBlock;
import com.ralberen.laptopmod.mcu.RobotBlock;
import com.ralberen.laptopmod.netinfra.Backbone;
import com.ralberen.laptopmod.netinfra.InfraBlock;
import com.ralberen.laptopmod.netinfra.NetAddress;
import com.ralberen.laptopmod.os.NetLink;
import com.ralberen.laptopmod.security.FirewallBlock;
import com.ralberen.laptopmod.smarthome.ActuatorBlock;
import com.ralberen.laptopmod.smarthome.HubBlock;
import com.ralberen.laptopmod.smarthome.SensorBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade tooltips for the mod's devices: each part writes a snapshot of its
 * block entity on the server and turns it into tooltip lines on the client.
 */
final class JadeDevices {

    /** Server-side snapshot writer. */
    private interface Put<T extends BlockEntity> {
        /**
         * Runs on the server with the block entity already cast to the part's type. Whatever it
         * stores in data is all the client step gets to see.
         */
        void put(CompoundTag data, T entity, Level level);
    }

    /** Client tooltip lines from what the server wrote. */
    private interface Tip {
        /**
         * Runs on the client. Keys the server did not write read back as false, 0 or "", following
         * CompoundTag's usual defaults.
         */
        void add(ITooltip tooltip, CompoundTag data, BlockState state, Level level);
    }

    /** One device part: data in, lines out, bound to one block and one block entity. */
    private record Part<T extends BlockEntity>(
            String id,
            @Nullable Class<T> entity,
            Class<? extends Block> block,
            @Nullable Put<T> put,
            Tip tip
    ) implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {

        @Override
        public ResourceLocation getUid() {
            return ResourceLocation.fromNamespaceAndPath("laptopmod", id);
        }

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            // A part with no entity class or writer, or a block entity of another type, adds
            // nothing to the tag. Its tip then has to cope with the missing keys.
            if (put == null || entity == null || !entity.isInstance(accessor.getBlockEntity())) {
                return;
            }
            put.put(data, entity.cast(accessor.getBlockEntity()), accessor.getLevel());
        }

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            // The same tip runs for every block the part is shown on, including those added
            // through alsoOn.
            tip.add(tooltip, accessor.getServerData(), accessor.getBlockState(), accessor.getLevel());
        }
    }

    /**
     * Every registered part, in registration order. alsoOn depends on that order to find the
     * latest one.
     */
    private static final List<Part<?>> PARTS = new ArrayList<>();

    /** A part shown on a block. */
    private record Shown(Part<?> part, Class<? extends Block> block) {
    }

    /**
     * Pairs of part and block, one per place a part appears. One part can be listed several times,
     * one per block class.
     */
    private static final List<Shown> SHOWN = new ArrayList<>();

    private JadeDevices() {
    }

    private static <T extends BlockEntity> void part(String id, @Nullable Class<T> entity,
            Class<? extends Block> block, @Nullable Put<T> put, Tip tip) {
        // The part is shown on its own block at once. Any other blocks are added afterwards with
        // alsoOn.
        Part<T> p = new Part<>(id, entity, block, put, tip);
        PARTS.add(p);
        SHOWN.add(new Shown(p, block));
    }

    /** Show the part just registered on this block as well. */
    private static void alsoOn(Class<? extends Block> block) {
        // This must be called right after the part() it belongs to, because it takes whichever
        // part is last in PARTS.
        SHOWN.add(new Shown(PARTS.get(PARTS.size() - 1), block));
    }

    static void registerCommon(IWailaCommonRegistration registration) {
        for (Part<?> p : PARTS) {
            // Parts without an entity class, like the ATM, rely on block state alone and get no
            // server data provider.
            if (p.entity() != null) {
                registration.registerBlockDataProvider(p, p.entity());
            }
        }
    }

    static void registerClient(IWailaClientRegistration registration) {
        for (Shown s : SHOWN) {
            // A part added with alsoOn is registered here once per block, each time under the same
            // uid.
            registration.registerBlockComponent(s.part(), s.block());
        }
    }

    // ---- tooltip helpers ----

    private static Component j(String key, Object... args) {
        // A key such as "router.days" resolves to "jade.laptopmod.router.days", and the args fill
        // that translation's placeholders.
        return Component.translatable("jade.laptopmod." + key, args);
    }

    private static Component good(String key, Object... args) {
        return j(key, args).copy().withStyle(ChatFormatting.GREEN);
    }

    private static Component bad(String key, Object... args) {
        return j(key, args).copy().withStyle(ChatFormatting.RED);
    }

    private static Component plain(String key, Object... args) {
        return j(key, args).copy().withStyle(ChatFormatting.GRAY);
    }

    /**
     * Picks the green key when on is true and the red one otherwise.
     */
    private static Component state(boolean on, String yes, String no) {
        return on ? good(yes) : bad(no);
    }

    /**
     * Stores a component as JSON, so a translatable keeps its key and the
     * client resolves it in its own language.
     */
    private static void putText(CompoundTag data, String key, Component text, Level level) {
        // Uses the level's registry access, because the serializer needs registries to encode
        // components.
        data.putString(key, Component.Serializer.toJson(text, level.registryAccess()));
    }

    private static Component text(CompoundTag data, String key, HolderLookup.Provider registries) {
        // A missing key, or JSON that parses to null, gives an empty component rather than null,
        // so callers can always call copy() on the result.
        Component c = data.contains(key) ? Component.Serializer.fromJson(data.getString(key), registries) : null;
        return c == null ? Component.empty() : c;
    }

    static {
        // ---- router ----
        part("router", RouterBlock.RouterEntity.class, RouterBlock.class,
            (d, r, level) -> {
                // The days count is written even when unpaid, but the tip shows it only for a paid
                // router.
                d.putBoolean("paid", r.paid());
                d.putBoolean("powered", r.powered());
                d.putLong("days", r.daysLeft());
            },
            (t, d, s, lv) -> {
                // Online needs both flags. An unpaid, unpowered router therefore shows offline,
                // unpaid and no power on three lines.
                t.add(state(d.getBoolean("paid") && d.getBoolean("powered"),
                        "net.online", "net.offline"));
                t.add(d.getBoolean("paid") ? plain("router.days", d.getLong("days")) : bad("router.unpaid"));
                if (!d.getBoolean("powered")) {
                    // The watt figure comes from the config at tooltip time on the client, not
                    // from the server snapshot.
                    t.add(bad("no_power", Config.ROUTER_WATTS.get()));
                }
            });

        // ---- modem: the three-state link ----
        part("modem", ModemBlock.ModemBlockEntity.class, ModemBlock.class,
            (d, m, level) -> {
                BlockPos pos = m.getBlockPos();
                // The enum is sent as its ordinal, and the client compares it with Link ordinals,
                // so both sides must share one Link order.
                d.putInt("link", ModemBlock.link(level, pos).ordinal());
                d.putBoolean("router", ModemBlock.hasTransmitter(level, pos));
                // signal bars of the strongest active router in this chunk
                int bars = 0;
                // Only routers whose block entities sit in the modem's own chunk are checked.
                // Routers in a neighbouring chunk are never counted, however close they are.
                for (BlockEntity be : level.getChunkAt(pos).getBlockEntities().values()) {
                    if (be instanceof RouterBlock.RouterEntity r && r.active()) {
                        // The strength falls off over 48 blocks: a router 24 blocks away gives 1 -
                        // 24/48 = 0.5, and one 48 or more blocks away gives 0 or less.
                        bars = Math.max(bars, NetLink.bars(1.0
                                - Math.sqrt(r.getBlockPos().distSqr(pos)) / 48.0));
                    }
                }
                d.putInt("bars", bars);
            },
            (t, d, s, lv) -> {
                int link = d.getInt("link");
                // Any ordinal other than ONLINE or NO_POWER, including the default 0 when no data
                // arrived, takes the no_router line unless 0 happens to be one of those two.
                t.add(link == ModemBlock.Link.ONLINE.ordinal() ? good("net.online")
                        : link == ModemBlock.Link.NO_POWER.ordinal() ? bad("modem.no_power")
                        : bad("modem.no_router"));
                // The signal line appears only when a transmitter is reported, so a modem with no
                // router nearby shows no bars.
                if (d.getBoolean("router")) {
                    t.add(plain("modem.signal", d.getInt("bars")));
                }
            });

        // ---- lamp: wanted vs actually lit (the difference is "no power") ----
        part("lamp", LampBlock.LampEntity.class, LampBlock.class,
            (d, l, level) -> {
                // wanted is the requested state. Whether the lamp is actually lit is read from the
                // client's LIT block property, not sent from the server.
                d.putBoolean("wanted", l.wanted());
                d.putBoolean("fed", l.fed());
                d.putInt("watts", l.design().watts());
            },
            (t, d, s, lv) -> {
                if (!d.contains("wanted")) {
                    return; // no server data yet
                }
                // A lamp that is wanted but not lit is reported as lacking power, using the
                // design's wattage.
                if (!d.getBoolean("wanted")) {
                    t.add(plain("lamp.off"));
                } else if (s.hasProperty(LampBlock.LIT) && s.getValue(LampBlock.LIT)) {
                    t.add(good("lamp.lit", d.getInt("watts")));
                } else {
                    t.add(bad("no_power", d.getInt("watts")));
                }
            });

        // ---- camera ----
        part("camera", CameraBlock.CameraEntity.class, CameraBlock.class,
            (d, c, level) -> d.putBoolean("powered", c.powered()),
            (t, d, s, lv) -> t.add(d.getBoolean("powered") ? good("camera.on") : bad("no_power", 4)));

        // ---- smart-home hub ----
        part("hub", HubBlock.HubEntity.class, HubBlock.class,
            (d, h, level) -> {
                // The tip shows a powered line and then an armed or disarmed line; both take the
                // rule count as their argument.
                d.putBoolean("powered", h.powered());
                d.putBoolean("armed", h.armed());
                // Only the number of rules is sent, not the rules themselves.
                d.putInt("rules", h.rules().size());
            },
            (t, d, s, lv) -> {
                t.add(d.getBoolean("powered") ? good("net.online") : bad("no_power", 10));
                // The armed flag chooses the translation key, and the rule count fills its
                // placeholder.
                t.add(plain(d.getBoolean("armed") ? "hub.armed" : "hub.disarmed", d.getInt("rules")));
            });

        // ---- sensor ----
        part("sensor", SensorBlock.SensorEntity.class, SensorBlock.class,
            (d, sensor, level) -> putText(d, "reading", sensor.reading(), level),
            (t, d, s, lv) -> t.add(text(d, "reading", lv.registryAccess()).copy()
                    .withStyle(ChatFormatting.AQUA)));

        // ---- actuator ----
        part("actuator", ActuatorBlock.ActuatorEntity.class, ActuatorBlock.class,
            (d, a, level) -> d.putBoolean("fed", a.fed()),
            (t, d, s, lv) -> {
                // The on state comes from the client's block state. Only fed has to come from the
                // server.
                boolean on = s.hasProperty(ActuatorBlock.ON) && s.getValue(ActuatorBlock.ON);
                Block blk = s.getBlock();
                // Kinds that do not need power never show the no-power line, even when fed is
                // false.
                boolean needsPower = blk instanceof ActuatorBlock b && b.kind.needsPower();
                // The no-power line needs all three: switched on, a kind that needs power, and no
                // supply. Otherwise the on or off line is shown.
                t.add(on && needsPower && !d.getBoolean("fed") ? bad("no_power", 0)
                        : on ? good("actuator.on") : plain("actuator.off"));
            });

        // ---- the MCU board (the robot inherits it through alsoOn) ----
        part("mcu", McuBlock.McuEntity.class, McuBlock.class,
            (d, m, level) -> {
                // Two forms are sent: the localised text to show, and the raw status name that the
                // client uses to choose a colour.
                putText(d, "status", m.statusText(), level);
                d.putString("status_key", m.status());
                d.putString("program", m.program() == null ? "" : m.program().name());
                if (m instanceof RobotBlock.RobotEntity r) {
                    // Energy is sent as a whole percentage, so 250 of 1000 gives 25. Math.max
                    // keeps a zero capacity from dividing by zero.
                    d.putInt("energy", r.energy() * 100 / Math.max(1, r.kind().capacity));
                    // Only robots set this flag, so plain microcontrollers never show an energy
                    // line.
                    d.putBoolean("robot", true);
                }
            },
            (t, d, s, lv) -> {
                // status_key is the stable status name; the shown line is localised
                String key = d.getString("status_key");
                // running and waiting are green, error is red, and every other status, including a
                // missing one, is grey.
                boolean fine = key.equals("running") || key.equals("waiting");
                ChatFormatting color = fine ? ChatFormatting.GREEN
                        : key.equals("error") ? ChatFormatting.RED : ChatFormatting.GRAY;
                t.add(text(d, "status", lv.registryAccess()).copy().withStyle(color));
                // An unloaded board sends an empty name, so no program line appears.
                if (!d.getString("program").isEmpty()) {
                    t.add(plain("mcu.program", d.getString("program")));
                }
                // Zero energy swaps the percentage line for the red no-energy line.
                if (d.getBoolean("robot")) {
                    t.add(d.getInt("energy") > 0 ? plain("robot.energy", d.getInt("energy"))
                            : bad("robot.no_energy"));
                }
            });
        // Robots reuse the MCU part. Its server step already checks for RobotEntity, so no
        // separate robot part is needed.
        alsoOn(RobotBlock.class);

        // ---- data center controller ----
        part("datacenter", DcBlock.ControllerEntity.class, DcBlock.class,
            (d, c, level) -> {
                // This marker tells the tip whether the server wrote controller data. Other block
                // entities on a DcBlock leave it false.
                d.putBoolean("controller", true);
                d.putBoolean("powered", c.powered());
                d.putBoolean("online", c.online());
                d.putInt("servers", c.servers());
                d.putInt("running", c.running());
                d.putInt("used", c.coolUsed());
                d.putInt("pool", c.coolPool());
                // while mining, the hash rate is shown instead of the income
                d.putString("income", c.mining() ? Long.toString(c.hashRate())
                        : Money.format(c.incomePerDay()));
                // The mining flag tells the client which key to pair with the "income" string,
                // because that string holds either a hash rate or formatted money.
                d.putBoolean("mining", c.mining());
            },
            (t, d, s, lv) -> {
                // DcBlock blocks without a controller entity get no data, so their line comes from
                // the POWERED block property alone.
                if (!d.getBoolean("controller")) {
                    // blocks without controller data show just their own state
                    t.add(s.hasProperty(DcBlock.POWERED) && s.getValue(DcBlock.POWERED)
                            ? good("net.online") : plain("actuator.off"));
                    return;
                }
                // When offline, being powered means the missing internet is the problem; otherwise
                // it is power. Both keys get the same argument of 30.
                t.add(d.getBoolean("online") ? good("net.online")
                        : bad(d.getBoolean("powered") ? "dc.no_internet" : "no_power", 30));
                t.add(plain("dc.servers", d.getInt("running"), d.getInt("servers")));
                // The label is either dc.mining or dc.income, and the same stored string fills its
                // placeholder.
                t.add(plain(d.getBoolean("mining") ? "dc.mining" : "dc.income",
                        d.getString("income")));
                t.add(plain("dc.cooling", d.getInt("used"), d.getInt("pool")));
            });

        // ---- ATM ----
        part("atm", null, AtmBlock.class, null,
            (t, d, s, lv) -> t.add(s.hasProperty(AtmBlock.POWERED) && s.getValue(AtmBlock.POWERED)
                    ? good("net.online") : bad("no_power", Config.ATM_WATTS.get())));

        // ---- miner ----
        part("miner", MinerBlock.MinerEntity.class, MinerBlock.class,
            (d, m, level) -> {
                // The tip checks power first and then internet, so an unpowered miner never shows
                // the internet line.
                d.putBoolean("powered", m.powered());
                d.putBoolean("online", m.online());
            },
            (t, d, s, lv) -> t.add(!d.getBoolean("powered") ? bad("no_power", 200)
                    : !d.getBoolean("online") ? bad("miner.no_internet")
                    : good("miner.mining", 1500)));

        // ---- firewall ----
        part("firewall", FirewallBlock.FirewallEntity.class, FirewallBlock.class,
            (d, f, level) -> {
                // The mode is sent as a number, and the client builds a translation key from it,
                // such as "os.laptopmod.security.fw_mode.2".
                d.putBoolean("powered", f.powered());
                d.putInt("mode", f.mode());
                d.putInt("blocked", f.blocked());
            },
            (t, d, s, lv) -> {
                t.add(d.getBoolean("powered") ? good("net.online") : bad("no_power", 15));
                // The translated mode name and the blocked count fill the two placeholders of
                // firewall.mode.
                t.add(plain("firewall.mode",
                        Component.translatable("os.laptopmod.security.fw_mode." + d.getInt("mode")),
                        d.getInt("blocked")));
            });

        // ---- network infrastructure ----
        part("infra", InfraBlock.InfraEntity.class, InfraBlock.class,
            (d, e, level) -> {
                d.putBoolean("online", e.online());
                // sky is false only when this kind needs open sky and cannot see it. Kinds that do
                // not need sky always send true.
                d.putBoolean("sky", !e.kind().needsSky || e.seesSky());
                // paid can be false only for a DISH. Every other kind counts as paid.
                d.putBoolean("paid", e.kind() != InfraBlock.Kind.DISH || e.paid());
                d.putInt("setting", e.setting());
                d.putInt("kind", e.kind().ordinal());
                d.putString("address", NetAddress.ip(e.getBlockPos(), Backbone.vlan(level, e.getBlockPos())));
            },
            (t, d, s, lv) -> {
                // floorMod folds any stored number back into the range of Kind values, so a bad
                // ordinal cannot index past the array. A missing key reads 0 and picks the first
                // kind.
                InfraBlock.Kind kind = InfraBlock.Kind.values()[
                        Math.floorMod(d.getInt("kind"), InfraBlock.Kind.values().length)];
                // Offline reasons are checked in order, sky then payment, and power is reported
                // only when neither of those is the cause.
                t.add(d.getBoolean("online") ? good("net.online")
                        : !d.getBoolean("sky") ? bad("infra.no_sky")
                        : !d.getBoolean("paid") ? bad("router.unpaid")
                        : bad("no_power", kind.watts));
                // Switches label their setting as a VLAN, and every other kind with a setting
                // labels it as a channel.
                if (kind.hasSetting()) {
                    t.add(plain(kind == InfraBlock.Kind.SWITCH ? "infra.vlan" : "infra.channel",
                            d.getInt("setting")));
                }
                t.add(plain("infra.address", d.getString("address")));
            });

        // ---- villager market ----
        part("market", VillagerMarketBlock.Entity.class, VillagerMarketBlock.class,
            (d, m, level) -> {
                // The enum name goes into lower case with Locale.ROOT, so the key does not change
                // with the server's locale.
                d.putString("status", m.status().name().toLowerCase(java.util.Locale.ROOT));
                d.putInt("villagers", m.traderCount());
            },
            (t, d, s, lv) -> {
                // Any status other than "online" becomes a key such as "market.<status>", so each
                // enum constant needs a matching translation.
                boolean online = d.getString("status").equals("online");
                // the status doubles as the translation key
                t.add(online ? good("net.online") : bad("market." + d.getString("status")));
                if (online) {
                    t.add(plain("market.villagers", d.getInt("villagers"),
                            Config.VILLAGER_MARKET_RANGE.get()));
                }
            });

        // ---- electricity terminal ----
        part("terminal", TerminalBlock.TerminalEntity.class, TerminalBlock.class,
            (d, term, level) -> {
                // The numbers come from the electric network the terminal sits on, worked out at
                // snapshot time.
                ElectricNet.Stats st = ElectricNet.stats(level, term.getBlockPos());
                d.putInt("volts", st.volts());
                d.putInt("watts", st.watts());
                // Amps are stored in tenths so the int tag keeps one decimal: 2.34 A becomes 23
                // and is shown as "2.3".
                d.putInt("amps", (int) Math.round(st.amps() * 10)); // tenths of an amp
                // The load becomes a whole percentage, so 0.85 is stored as 85.
                d.putInt("use", (int) Math.round(st.use() * 100));
            },
            (t, d, s, lv) -> {
                // Locale.ROOT keeps a dot as the decimal mark, whatever the client's language.
                t.add(plain("terminal.line", d.getInt("volts"),
                        String.format(java.util.Locale.ROOT, "%.1f", d.getInt("amps") / 10.0),
                        d.getInt("watts")));
                // The load warning starts at 80 percent: 85 shows it, 79 does not.
                if (d.getInt("use") >= 80) {
                    t.add(bad("terminal.load", d.getInt("use")));
                }
            });
    }
}
