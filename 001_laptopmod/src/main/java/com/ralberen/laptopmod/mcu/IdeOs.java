/*
 * Handles one IDE request from the laptop menu per call. The static entry point builds a
 * short-lived session bound to the menu, the player and the player's server level, then runs the
 * named action. It always finishes by sending a fresh listing, even when the action failed or is
 * unknown. Saved programs live as a "programs" list of name/src compounds inside the computer
 * stack's OS data. Results reach the client through menu.sendOs as "ide_msg" and "ide_list".
 * Source is compiled before any check, flash or upload. Controllers are those within 32 blocks of
 * the menu origin, nearest first.
 */
package com.ralberen.laptopmod.mcu;

import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.os.ComputerOs;
import com.ralberen.laptopmod.os.OsData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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
 * The IDE session: check programs, keep them in the save, flash them onto EEPROM chip
 * files and upload them to nearby controllers.
 */
public final class IdeOs {
    /** Most programs a save will hold. */
    public static final int MAX_PROGRAMS = 16;

    /**
     * Names are trimmed, then cut to this many characters; a name that ends up empty is replaced
     * by "?".
     */
    public static final int MAX_NAME = 24;

    private final LaptopMenu menu;
    private final ServerPlayer player;
    private final ServerLevel level;

    private IdeOs(LaptopMenu menu, ServerPlayer player) {
        this.menu = menu;
        this.player = player;
        this.level = player.serverLevel();
    }

    /**
     * A new instance is made per request, so nothing carries over between calls.
     */
    public static void handle(LaptopMenu menu, ServerPlayer player, String action, CompoundTag in) {
        new IdeOs(menu, player).run(action, in);
    }

    /**
     * The text is serialized to JSON with the level's registry access so the client can rebuild
     * the component; ok tells the client whether the step succeeded.
     */
    private void message(Component text, boolean ok) {
        CompoundTag out = new CompoundTag();
        out.putBoolean("ok", ok);
        out.putString("msg", Component.Serializer.toJson(text, level.registryAccess()));
        menu.sendOs("ide_msg", out);
    }

    /**
     * Null becomes empty. For example, a 30-character name with max 24 keeps its first 24
     * characters.
     */
    private static String clip(String s, int max) {
        s = s == null ? "" : s;
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * DeviceNet.around is asked for a radius of 32, then the distSqr <= 1024 (32 squared) test
     * keeps only controllers within 32 blocks in a straight line. They are sorted nearest first.
     */
    private List<McuBlock.McuEntity> controllers() {
        BlockPos o = menu.origin();
        List<McuBlock.McuEntity> out = new ArrayList<>();
        for (McuBlock.McuEntity e : DeviceNet.around(level, o,
                32, McuBlock.McuEntity.class)) {
            if (e.getBlockPos().distSqr(o) <= 1024.0) {
                out.add(e);
            }
        }
        out.sort(Comparator.comparingDouble(
                (McuBlock.McuEntity e) -> e.getBlockPos().distSqr(o)));
        return out;
    }

    /**
     * A client-sent packed position only matches a controller that is still in range now.
     * Otherwise this returns null, which callers report as gone or silently ignore.
     */
    private McuBlock.McuEntity controller(long pos) {
        for (McuBlock.McuEntity e : controllers()) {
            if (e.getBlockPos().asLong() == pos) {
                return e;
            }
        }
        return null;
    }

    /**
     * The compiled result is discarded; compiling only proves the source is valid. On Script.Error
     * a failure message with the error's line is sent, and false tells the caller to stop.
     */
    private boolean check(String src) {
        try {
            Script.compile(src);
            return true;
        } catch (Script.Error e) {
            message(Component.translatable("os.laptopmod.ide.st.error_at",
                    e.line, McuBlock.McuEntity.errorText(e)), false);
            return false;
        }
    }

    private void run(String action, CompoundTag in) {
        String name = clip(in.getString("name").trim(), MAX_NAME);
        if (name.isEmpty()) {
            name = "?";
        }
        // Stripping carriage returns turns CRLF into LF, which keeps the "\n" line counts right.
        // The 4000-character cut is applied after stripping.
        String src = clip(in.getString("src").replace("\r", ""),
                4000);

        switch (action) {
            case "ide_save" -> {
                CompoundTag os = OsData.get(menu.computerStack());
                ListTag list = os.getList("programs", Tag.TAG_COMPOUND);
                CompoundTag p = new CompoundTag();
                p.putString("name", name);
                p.putString("src", src);
                // An index inside the list overwrites that entry; any other value, such as -1,
                // appends.
                int i = in.getInt("index");
                if (i >= 0 && i < list.size()) {
                    list.set(i, p);
                } else if (list.size() >= MAX_PROGRAMS) {
                    message(Component.translatable("os.laptopmod.home.full", MAX_PROGRAMS), false);
                    break;
                } else {
                    list.add(p);
                }
                // getList hands back a new empty list when the key is absent, so it has to be put
                // back for the first program to persist. The OS data is then written onto the
                // stack.
                os.put("programs", list);
                OsData.set(menu.computerStack(), os);
                menu.osChanged();
                message(Component.translatable("os.laptopmod.ide.saved", name), true);
            }
            case "ide_delete" -> {
                CompoundTag os = OsData.get(menu.computerStack());
                ListTag list = os.getList("programs", Tag.TAG_COMPOUND);
                int i = in.getInt("index");
                // An out-of-range index removes nothing, yet the data is still rewritten and the
                // menu notified.
                if (i >= 0 && i < list.size()) {
                    list.remove(i);
                }
                os.put("programs", list);
                OsData.set(menu.computerStack(), os);
                menu.osChanged();
            }
            case "ide_check" -> {
                if (check(src)) {
                    message(Component.translatable("os.laptopmod.ide.ok",
                            src.split("\n", -1).length), true);
                }
            }
            case "ide_flash" -> {
                if (check(src)) {
                    flash(name, src);
                }
            }
            case "ide_upload" -> {
                McuBlock.McuEntity e = controller(in.getLong("pos"));
                if (e == null) {
                    message(Component.translatable("os.laptopmod.ide.gone"), false);
                    break;
                }
                // Ownership is checked before compiling, so someone else's controller never sees
                // the source.
                if (!e.mayUse(player)) {
                    message(Component.translatable("message.laptopmod.mcu.not_yours", e.ownerName()), false);
                    break;
                }
                if (check(src)) {
                    // A false result from upload is reported as a missing chip.
                    if (e.upload(name, src)) {
                        level.playSound(null, e.getBlockPos(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                                SoundSource.BLOCKS, 0.4f, 2.0f);
                        message(Component.translatable("os.laptopmod.ide.uploaded", name, e.displayName()), true);
                    } else {
                        message(Component.translatable("os.laptopmod.ide.no_chip"), false);
                    }
                }
            }
            case "ide_run" -> {
                McuBlock.McuEntity e = controller(in.getLong("pos"));
                // An unknown or forbidden controller is ignored without a message; "run" true
                // restarts the program and false stops it.
                if (e != null && e.mayUse(player)) {
                    if (in.getBoolean("run")) {
                        e.restart();
                    } else {
                        e.stopProgram();
                    }
                }
            }
            default -> {}
        }
        // Runs after every action, including failures and unknown actions, so the client view
        // stays current.
        list();
    }

    private void flash(String name, String src) {
        // A one-element array lets the lambda record success, because a captured local can't be
        // assigned.
        boolean[] done = {false};
        boolean stored = menu.editFiles(files -> {
            // An empty chip first; if every chip is written, spending one erases it.
            int pick = -1;
            for (int i = 0; i < files.size(); i++) {
                ItemStack s = files.get(i);
                if (!(s.getItem() instanceof EepromItem)) {
                    continue;
                }
                if (EepromItem.program(s) == null) {
                    pick = i;
                    break;
                }
                // The first written chip is kept only as a fallback; the break above wins as soon
                // as a blank one is found.
                if (pick < 0) {
                    pick = i;
                }
            }
            if (pick < 0) {
                return;
            }
            // One chip is split off the chosen stack. A stack that runs out is replaced with
            // ItemStack.EMPTY in its slot.
            ItemStack chip = files.get(pick).copyWithCount(1);
            files.get(pick).shrink(1);
            if (files.get(pick).isEmpty()) {
                files.set(pick, ItemStack.EMPTY);
            }
            EepromItem.write(chip, name, src);
            // The flashed copy goes back in as a single new file.
            ComputerOs.addFiles(files, chip, 1);
            done[0] = true;
        });
        // A refused edit and a missing chip both produce the same "no EEPROM" message.
        if (!stored || !done[0]) {
            message(Component.translatable("os.laptopmod.ide.no_eeprom"), false);
            return;
        }
        // Flashing chimes at the player's position under the player sound category, while
        // uploading chimes at the controller under blocks.
        level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.PLAYERS, 0.4f, 2.0f);
        message(Component.translatable("os.laptopmod.ide.flashed", name), true);
    }

    private void list() {
        CompoundTag out = new CompoundTag();
        // A copy is sent so the outgoing tag doesn't share the list held in the stack's data.
        out.put("programs", OsData.get(menu.computerStack())
                .getList("programs", Tag.TAG_COMPOUND).copy());
        int blank = 0;
        int written = 0;
        // Stack counts are summed, so a stack of 5 blank chips adds 5 to blank.
        for (ItemStack s : menu.fileTypes()) {
            if (!(s.getItem() instanceof EepromItem)) {
                continue;
            }
            if (EepromItem.program(s) == null) {
                blank += s.getCount();
            } else {
                written += s.getCount();
            }
        }
        out.putInt("blank", blank);
        out.putInt("written", written);
        ListTag list = new ListTag();
        for (McuBlock.McuEntity e : controllers()) {
            CompoundTag c = new CompoundTag();
            c.putLong("pos", e.getBlockPos().asLong());
            c.putString("name", e.displayName().getString());
            c.putString("status", e.status());
            c.putString("text", Component.Serializer.toJson(e.statusText(), level.registryAccess()));
            EepromItem.Program p = e.program();
            // An empty string stands for "no program", since a tag can't hold null.
            c.putString("prog", p == null ? "" : p.name());
            c.putBoolean("chip", !e.eeprom().isEmpty());
            // Sent per controller so the client can tell which ones this player may upload to or
            // run.
            c.putBoolean("mine", e.mayUse(player));
            ListTag lines = new ListTag();
            for (String s : e.console()) {
                lines.add(StringTag.valueOf(s));
            }
            c.put("console", lines);
            list.add(c);
        }
        out.put("controllers", list);
        menu.sendOs("ide_list", out);
    }
}
