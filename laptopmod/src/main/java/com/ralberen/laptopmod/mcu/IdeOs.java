/*
 * Handles one laptop Script IDE request on the server. Each call builds a short-lived IdeOs bound
 * to the menu, the player and the player's level, runs the named action, then always answers with
 * a full "ide_list" snapshot. Actions edit the program list stored in the computer item's OS data,
 * compile-check source, flash it onto an EEPROM among the laptop's files, or upload, debug, start
 * or stop MCUs within 32 blocks. Outcomes reach the client as "ide_msg" tags carrying an ok flag
 * and a JSON-serialized component, and each controller action is gated by mayUse.
 */
package com.ralberen.laptopmod.mcu;

import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.os.ComputerOs;
import com.ralberen.laptopmod.os.OsData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * The Script IDE: a saved-programs library kept in the computer's own data, the EEPROM
 * write-station, and live monitoring/control of every reachable MCU from the laptop.
 * Action names and fields are the IDE's wire protocol.
 */
public final class IdeOs {
    /** Largest number of programs the library holds. */
    public static final int MAX_PROGRAMS = 16;
    /**
     * Longest program name kept: names are trimmed, then clipped to this many characters, and an
     * empty result becomes "?".
     */
    public static final int MAX_NAME = 24;

    private final LaptopMenu menu;
    private final ServerPlayer player;
    /**
     * Taken from the player, so sounds play and components serialize in the player's own level.
     */
    private final ServerLevel level;

    private IdeOs(LaptopMenu menu, ServerPlayer player) {
        this.menu = menu;
        this.player = player;
        this.level = player.serverLevel();
    }

    /**
     * Entry point; a fresh instance per request means nothing carries over between actions.
     */
    public static void handle(LaptopMenu menu, ServerPlayer player, String action, CompoundTag in) {
        new IdeOs(menu, player).run(action, in);
    }

    /**
     * The component is serialized with the level's registry access so the client can rebuild
     * translatable text and arguments.
     */
    private void message(Component text, boolean ok) {
        CompoundTag out = new CompoundTag();
        out.putBoolean("ok", ok);
        out.putString("msg", Component.Serializer.toJson(text, level.registryAccess()));
        menu.sendOs("ide_msg", out);
    }

    /**
     * Null counts as empty; truncation is by character count, so a 30-character name clipped to 24
     * keeps its first 24.
     */
    private static String clip(String s, int max) {
        s = s == null ? "" : s;
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** Every MCU within 32 blocks of the laptop, nearest first. */
    private List<McuBlock.McuEntity> controllers() {
        BlockPos o = menu.origin();
        List<McuBlock.McuEntity> out = new ArrayList<>();
        for (McuBlock.McuEntity e : DeviceNet.around(level, o, 32, McuBlock.McuEntity.class)) {
            // Only MCUs within a Euclidean radius of 32 pass (squared distance at most 1024); an
            // offset of (30, 0, 30) gives 1800 and is dropped.
            if (e.getBlockPos().distSqr(o) <= 32.0 * 32.0) out.add(e);
        }
        out.sort(Comparator.comparingDouble(e -> e.getBlockPos().distSqr(o)));
        return out;
    }

    /**
     * Positions sent by the client are matched against a fresh scan, so a controller that was
     * removed or moved out of range yields null.
     */
    private McuBlock.McuEntity controller(long pos) {
        for (McuBlock.McuEntity e : controllers())
            if (e.getBlockPos().asLong() == pos) return e;
        return null;
    }

    /** Compile probe: reports the error (with source line) back to the IDE. */
    private boolean check(String src) {
        // Sends the error message itself as a side effect; callers go on only when this returns
        // true.
        try {
            Script.compile(src);
            return true;
        } catch (Script.Error e) {
            message(Component.translatable("os.laptopmod.ide.st.error_at", e.line,
                McuBlock.McuEntity.errorText(e)), false);
            return false;
        }
    }

    private void run(String action, CompoundTag in) {
        // The raw name is trimmed before clipping; the source loses carriage returns so line
        // numbers match the newline split, and is cut to 6000 characters before any compile.
        String name = clip(in.getString("name").trim(), MAX_NAME);
        if (name.isEmpty()) name = "?";
        String src = clip(in.getString("src").replace("\r", ""), 6000);

        switch (action) {
            case "ide_save" -> {
                CompoundTag os = OsData.get(menu.computerStack());
                ListTag list = os.getList("programs", Tag.TAG_COMPOUND);
                CompoundTag p = new CompoundTag();
                p.putString("name", name);
                p.putString("src", src);
                // An in-range index replaces that slot; any other index appends, unless the list
                // already holds 16, in which case nothing is saved and "full" is reported.
                int index = in.getInt("index");
                if (index >= 0 && index < list.size()) {
                    list.set(index, p);
                } else if (list.size() >= MAX_PROGRAMS) {
                    message(Component.translatable("os.laptopmod.home.full", MAX_PROGRAMS), false);
                    break;
                } else {
                    list.add(p);
                }
                // The edited list is written back onto the computer stack, and osChanged lets the
                // menu react to the new data.
                os.put("programs", list);
                OsData.set(menu.computerStack(), os);
                menu.osChanged();
                message(Component.translatable("os.laptopmod.ide.saved", name), true);
            }

            case "ide_delete" -> {
                CompoundTag os = OsData.get(menu.computerStack());
                ListTag list = os.getList("programs", Tag.TAG_COMPOUND);
                int index = in.getInt("index");
                // An out-of-range index is ignored, but the data is still written back and the
                // menu notified.
                if (index >= 0 && index < list.size()) list.remove(index);
                os.put("programs", list);
                OsData.set(menu.computerStack(), os);
                menu.osChanged();
            }

            case "ide_check" -> {
                if (check(src))
                    message(Component.translatable("os.laptopmod.ide.ok", src.split("\n", -1).length), true);
            }

            case "ide_flash" -> {
                if (check(src)) flash(name, src);
            }

            case "ide_upload" -> {
                // The checks run in order: presence, ownership, compile. A false from upload is
                // reported as a missing chip.
                var e = controller(in.getLong("pos"));
                if (e == null) {
                    message(Component.translatable("os.laptopmod.ide.gone"), false);
                    break;
                }
                if (!e.mayUse(player)) {
                    message(Component.translatable("message.laptopmod.mcu.not_yours", e.ownerName()), false);
                    break;
                }
                if (!check(src)) break;
                if (e.upload(name, src)) {
                    level.playSound(null, e.getBlockPos(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                        SoundSource.BLOCKS, 0.4f, 2.0f);
                    message(Component.translatable("os.laptopmod.ide.uploaded", name, e.displayName()), true);
                } else message(Component.translatable("os.laptopmod.ide.no_chip"), false);
            }

            // Live debug actions act on a controller's running VM: breakpoints & stepping.
            case "ide_debug" -> {
                var e = controller(in.getLong("pos"));
                // A missing controller or a player without access makes this a silent no-op; op
                // and lines go to the controller unchanged.
                if (e != null && e.mayUse(player)) e.debug(in.getString("op"), in.getIntArray("lines"));
            }

            case "ide_run" -> {
                var e = controller(in.getLong("pos"));
                if (e != null && e.mayUse(player)) {
                    // A true run flag restarts the program; a false or absent flag stops it.
                    if (in.getBoolean("run")) e.restart();
                    else e.stopProgram();
                }
            }

            default -> {
            }
        }
        // Runs after every action, including failed, unknown or early-broken ones, so the client
        // view stays current.
        list();
    }

    /** Write a program onto an EEPROM among the laptop's files, preferring a blank one. */
    private void flash(String name, String src) {
        // A one-element array, because the lambda cannot assign a captured local; success needs
        // both this flag and editFiles returning true.
        final boolean[] done = {false};
        boolean stored = menu.editFiles(files -> {
            int pick = -1;
            // The first blank EEPROM wins; failing that, the first written one is overwritten. For
            // files [written A, stone, blank B], pick is 2.
            for (int i = 0; i < files.size(); i++) {
                ItemStack s = files.get(i);
                if (!(s.getItem() instanceof EepromItem)) continue;
                if (EepromItem.program(s) == null) {
                    pick = i;
                    break; // a free EEPROM: best pick
                }
                if (pick < 0) pick = i; // else overwriting a used one is acceptable
            }
            if (pick < 0) return; // no EEPROM anywhere in the collected files
            // One chip is split off the stack, and an emptied slot is reset to EMPTY. The written
            // chip is re-added through addFiles, so it can end up in a different slot from the one
            // it came from.
            ItemStack chip = files.get(pick).copyWithCount(1);
            files.get(pick).shrink(1);
            if (files.get(pick).isEmpty()) files.set(pick, ItemStack.EMPTY);
            EepromItem.write(chip, name, src);
            ComputerOs.addFiles(files, chip, 1);
            done[0] = true;
        });
        if (stored && done[0]) {
            level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.PLAYERS, 0.4f, 2.0f);
            message(Component.translatable("os.laptopmod.ide.flashed", name), true);
        } else {
            // Covers both no EEPROM being found and editFiles reporting false.
            message(Component.translatable("os.laptopmod.ide.no_eeprom"), false);
        }
    }

    /**
     * Builds the snapshot the IDE draws: saved programs, EEPROM counts and the state of every
     * reachable controller.
     */
    private void list() {
        CompoundTag out = new CompoundTag();
        // Each saved program: name and full source.
        out.put("programs", OsData.get(menu.computerStack()).getList("programs", Tag.TAG_COMPOUND).copy());

        // EEPROMs in the files: blank ones vs. ones already holding a program.
        int blank = 0, written = 0;
        // Counts sum stack sizes, so a stack of 3 blank chips adds 3 to blank.
        for (ItemStack s : menu.fileTypes()) {
            if (!(s.getItem() instanceof EepromItem)) continue;
            if (EepromItem.program(s) == null) blank += s.getCount();
            else written += s.getCount();
        }
        out.putInt("blank", blank);
        out.putInt("written", written);

        ListTag list = new ListTag();
        for (var e : controllers()) {
            CompoundTag c = new CompoundTag();
            c.putLong("pos", e.getBlockPos().asLong());
            c.putString("name", e.displayName().getString());
            c.putString("status", e.status());
            c.putString("text", Component.Serializer.toJson(e.statusText(), level.registryAccess()));
            EepromItem.Program p = e.program();
            c.putString("prog", p == null ? "" : p.name());
            // Reports whether a chip is inserted, which can differ from having a loaded program.
            c.putBoolean("chip", !e.eeprom().isEmpty());
            c.putBoolean("mine", e.mayUse(player));
            ListTag lines = new ListTag();
            for (String s : e.console()) lines.add(StringTag.valueOf(s));
            c.put("console", lines);
            c.putIntArray("breaks", e.breakpoints());
            Vm vm = e.vm();
            if (vm != null && e.mayUse(player)) {
                // Only players allowed on the controller see the current line and variables.
                c.putInt("line", vm.line());
                c.putInt("depth", vm.depth());
                // The source text of the VM's current line, clipped to 60 characters; empty when
                // no program is loaded.
                c.putString("src", p == null ? "" : clip(Script.sourceLine(p.source(), vm.line()), 60));
                ListTag vars = new ListTag();
                int n = 0;
                for (Map.Entry<String, Object> v : vm.variables().entrySet()) {
                    // At most 32 variables are sent, in the map's iteration order, each value
                    // clipped to 48 characters.
                    if (n++ >= 32) break;
                    vars.add(StringTag.valueOf(v.getKey() + " = " + clip(Script.text(v.getValue()), 48)));
                }
                c.put("vars", vars);
            }
            list.add(c);
        }
        out.put("controllers", list);
        menu.sendOs("ide_list", out);
    }
}
