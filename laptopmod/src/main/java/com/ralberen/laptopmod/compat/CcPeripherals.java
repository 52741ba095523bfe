/*
 * Lets ComputerCraft computers read and drive the mod's devices by attaching a peripheral wrapper
 * to each laptop, tower, microcontroller and robot block entity. register builds a fresh wrapper
 * every time the capability is asked for, so each wrapper holds no state beyond the block entity
 * it wraps. Its Lua methods read from or call straight into that entity. fromLua and toLua sit
 * between the two value worlds: Lua arguments become numbers, capped text or flat lists before
 * they reach a board, and board lists come back as 1-indexed tables.
 */
package com.ralberen.laptopmod.compat;

import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.TowerBlockEntity;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.mcu.EepromItem;
import com.ralberen.laptopmod.mcu.McuBlock;
import com.ralberen.laptopmod.mcu.RobotBlock;
import com.ralberen.laptopmod.mcu.Script;
import com.ralberen.laptopmod.mcu.Vm;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModProgramming;
import com.ralberen.laptopmod.security.SecurityData;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * Exposes laptops, towers, microcontrollers and robots to ComputerCraft
 * as peripherals.
 */
public final class CcPeripherals {

    private CcPeripherals() {}

    /** Registers the peripheral capabilities on the mod's block entities. */
    public static void register(RegisterCapabilitiesEvent event) {
        // The side argument is ignored, so every face of the block exposes the same peripheral,
        // and laptops and towers share one wrapper type, as do microcontrollers and robots.
        event.registerBlockEntity(PeripheralCapability.get(), ModBlockEntities.LAPTOP.get(),
                (be, side) -> new ComputerPeripheral(be));
        event.registerBlockEntity(PeripheralCapability.get(), ModBlockEntities.TOWER.get(),
                (be, side) -> new ComputerPeripheral(be));
        event.registerBlockEntity(PeripheralCapability.get(), ModProgramming.MCU_BE.get(),
                (be, side) -> new BoardPeripheral(be));
        event.registerBlockEntity(PeripheralCapability.get(), ModProgramming.ROBOT_BE.get(),
                (be, side) -> new BoardPeripheral(be));
    }

    /** Convert a Lua value into something a board port can carry. */
    static Object fromLua(@Nullable Object v) throws LuaException {
        // Fractions are cut toward zero by longValue, so 3.7 arrives as 3 and -2.5 as -2.
        if (v instanceof Number n) return n.longValue();
        // Text is capped at 100 characters, so a 150-character string keeps only its first 100.
        if (v instanceof String s) return s.length() > 100 ? s.substring(0, 100) : s;
        if (v instanceof Boolean b) return b ? 1L : 0L;
        if (v instanceof Map<?, ?> m) {
            // a Lua array table: reads keys 1..n and stops at the first
            // missing index
            List<Object> out = new ArrayList<>();
            // Reading stops after m.size() keys or 256 items, whichever comes first. For example,
            // {10, "a", true} reads keys 1 to 3 and gives [10, "a", 1].
            for (int i = 1; i <= m.size() && out.size() < 256; i++) {
                Object e = m.get((double) i); // CC's Lua tables key numbers as Double
                if (e == null) {
                    e = m.get(i);
                }
                // A hole ends the list early: {[1]=5, [3]=7} has size 2, finds key 1, misses key 2
                // and returns [5]. A table with only named keys returns an empty list.
                if (e == null) break;
                // Only one level of nesting is accepted, so a table inside a list raises a Lua
                // error instead of being flattened.
                if (e instanceof Map) throw new LuaException("a list holds numbers and text, not tables");
                out.add(fromLua(e));
            }
            return out;
        }
        // A null (Lua nil) matches none of the checks above, so it reaches this error as well.
        throw new LuaException("expected a number, text or a list");
    }

    /** Convert a board value into a Lua-friendly one (lists become 1-indexed tables). */
    static Object toLua(Object v) {
        // Nested lists are converted recursively: [5, [6]] becomes {1=5, 2={1=6}}. Numbers and
        // text pass through unchanged.
        if (v instanceof List<?> l) {
            Map<Integer, Object> t = new HashMap<>();
            for (int i = 0; i < l.size(); i++) t.put(i + 1, toLua(l.get(i)));
            return t;
        }
        return v;
    }

    /**
     * The computer itself. Read methods work always; the file list is
     * withheld while encrypted.
     */
    public static final class ComputerPeripheral implements IPeripheral {

        private final LaptopBlockEntity be;

        ComputerPeripheral(LaptopBlockEntity be) {
            this.be = be;
        }

        @Override
        public String getType() {
            return "fsc_computer";
        }

        @Override
        public boolean equals(@Nullable IPeripheral other) {
            // register builds a new wrapper on every query, so two wrappers count as equal only
            // when they wrap the very same block entity object.
            return other instanceof ComputerPeripheral o && o.be == be;
        }

        @Override
        public Object getTarget() {
            return be;
        }

        /**
         * mainThread makes ComputerCraft run the call on the server thread, so the block entity is
         * never read from the computer's own thread.
         */
        @LuaFunction(mainThread = true)
        public boolean isRunning() {
            return be.isRunning();
        }

        @LuaFunction(mainThread = true)
        public int getStatus() {
            return be.status();
        }

        @LuaFunction(mainThread = true)
        public String getStatusName() {
            int s = be.status();
            // Status 0 is reported as "ok" and any other code as its number, so 3 reads as
            // "status_3".
            return s == 0 ? "ok" : "status_" + s;
        }

        @LuaFunction(mainThread = true)
        public int getPower() {
            return be.gridWatts();
        }

        @LuaFunction(mainThread = true)
        public String getName() {
            return be.getComputer().getHoverName().getString();
        }

        @LuaFunction(mainThread = true)
        public String getOwner() {
            return OsData.ownerName(SecurityData.peek(be.getComputer()));
        }

        @LuaFunction(mainThread = true)
        public boolean isServer() {
            return be.isServer();
        }

        /** The installed storage slots, or none while the machine is encrypted. */
        @LuaFunction(mainThread = true)
        public List<Map<String, Object>> getFiles() {
            List<Map<String, Object>> out = new ArrayList<>();
            // The encryption check comes first, so an encrypted machine gives back an empty list
            // that looks the same as one with no storage.
            if (SecurityData.encrypted(SecurityData.peek(be.getComputer()))) {
                return out;
            }
            for (ItemStack s : LaptopStorage.readStorage(be.getComputer())) {
                if (s.isEmpty()) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                // Each entry carries the item's registry id, the stack size and its display name
                // in the server's own language.
                m.put("name", BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
                m.put("count", s.getCount());
                m.put("displayName", s.getHoverName().getString());
                out.add(m);
                // The list stops at 256 entries however many storage stacks are installed.
                if (out.size() >= 256) break;
            }
            return out;
        }
    }

    /** Board peripheral, serving both microcontrollers and robots. */
    public static final class BoardPeripheral implements IPeripheral {

        private final McuBlock.McuEntity be;

        BoardPeripheral(McuBlock.McuEntity be) {
            this.be = be;
        }

        @Override
        public String getType() {
            return "fsc_microcontroller";
        }

        @Override
        public boolean equals(@Nullable IPeripheral other) {
            return other instanceof BoardPeripheral o && o.be == be;
        }

        @Override
        public Object getTarget() {
            return be;
        }

        @LuaFunction(mainThread = true)
        public String getStatus() {
            return be.status();
        }

        @LuaFunction(mainThread = true)
        public int getLine() {
            return be.line();
        }

        /** The current fault, or nothing. */
        @LuaFunction(mainThread = true)
        public String getError() {
            Script.Error e = be.error();
            return e == null ? "" : "line " + e.line + ": " + McuBlock.McuEntity.errorText(e).getString();
        }

        /** A copy of the console lines. */
        @LuaFunction(mainThread = true)
        public List<String> getConsole() {
            // The copy means later console output does not change the list already handed to Lua.
            return new ArrayList<>(be.console());
        }

        @LuaFunction(mainThread = true)
        public String getProgram() {
            EepromItem.Program p = be.program();
            return p == null ? "" : p.name();
        }

        @LuaFunction(mainThread = true)
        public Map<String, Object> getVariables() {
            Map<String, Object> out = new LinkedHashMap<>();
            Vm vm = be.vm();
            // With no VM loaded the result is an empty table. Each value goes through toLua, so a
            // list variable shows up as a 1-indexed table.
            if (vm != null) {
                for (Map.Entry<String, Object> e : vm.variables().entrySet()) {
                    out.put(e.getKey(), toLua(e.getValue()));
                }
            }
            return out;
        }

        /** Restart the loaded program. */
        @LuaFunction(mainThread = true)
        public void start() {
            be.restart();
        }

        /** Stop the running program. */
        @LuaFunction(mainThread = true)
        public void stop() {
            be.stopProgram();
        }

        @LuaFunction(mainThread = true)
        public void send(String channel, Object value) throws LuaException {
            // The value is converted before delivery, so a bad argument raises a Lua error and
            // nothing is handed to the board.
            be.deliverFromOutside(channel, fromLua(value));
        }

        @LuaFunction(mainThread = true)
        public void broadcast(String channel, Object value) throws LuaException {
            // Unlike send, this goes through the board's own send method with a third argument of
            // 0, after the same conversion.
            be.send(channel, fromLua(value), 0);
        }

        @LuaFunction(mainThread = true)
        public int messages(String channel) {
            return be.messages(channel);
        }
    }
}
