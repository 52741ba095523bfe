package com.ralberen.laptopmod.mcu;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.util.Mth;

/**
 * The mcu runtime. {@code wait(n)} parks the VM until a future time on the host's clock instead
 * of holding a thread.
 *
 * <h2>Scheduling</h2>
 * {@link #tick} burns instructions until either the program ends or a {@code wait} puts the VM
 * to sleep until {@code waitUntil}. Two further rules:
 *
 *  <ul>
 *    <li>After each instruction the host may hand back a delay through
 *        {@link Host#takeDelay()}; if non-zero the VM sleeps that long on the host's clock.</li>
 *    <li>A hard instruction budget per call means no script of any length can freeze the game.
 *        Running out is not an error — the next tick carries on where it left off.</li>
 *  </ul>
 */
public final class Vm {
    /**
     * Instructions per {@link #tick}. A {@code while true} with no {@code wait} spends this and
     * returns; the next tick carries on.
     */
    public static final int BUDGET = 300;
    /**
     * Caps distinct variable names only. Reassigning a name that already exists is always allowed,
     * even at the cap.
     */
    public static final int MAX_VARS = 64;
    /** Longest single {@code wait}. */
    public static final int MAX_WAIT = 72_000;

    public enum Status { RUNNING, DONE, STOPPED, ERROR }

    /**
     * What the machine offers the script. Host errors are thrown as {@link Script.Error} so line
     * numbers land on the right statement.
     */
    public interface Host {
        long now();
        int input(String side);
        void output(String side, int level);
        /** Any native the VM does not handle itself. */
        Object world(String fn, List<Object> args, int line) throws Script.Error;
        /** {@code set(key, value)}. */
        void set(String key, String value, int line) throws Script.Error;
        void scene(String json, int line) throws Script.Error;
        void print(String line);
        /**
         * A pause before continuing. Taken after each instruction; a non-zero value makes the VM
         * sleep that long. Defaults to {@code 0}.
         */
        default int takeDelay() { return 0; }
    }

    private final Script script;
    /**
     * Variables live for the whole run and keep their values across ticks and waits.
     */
    private final Map<String, Object> vars = new LinkedHashMap<>();
    /**
     * Index of the next instruction. It is kept between ticks so a spent budget or a wait resumes
     * at the same place.
     */
    private int pc;
    /**
     * Absolute time on the host's clock. It starts at 0 and is set by both wait and host delays.
     */
    private long waitUntil;
    private Status status = Status.RUNNING;
    private Script.Error error;

    public Vm(Script script) {
        this.script = script;
    }

    public Status status() {
        return status;
    }

    public Script.Error error() {
        return error;
    }

    /** Source line of the next instruction, or 0 past the end. */
    public int line() {
        return pc >= 0 && pc < script.code.size() ? script.code.get(pc).line : 0;
    }

    public boolean waiting(long now) {
        return status == Status.RUNNING && now < waitUntil;
    }

    public void stop() {
        if (status == Status.RUNNING) status = Status.STOPPED;
    }

    /**
     * Run until the script ends, a {@code wait} parks it, or the budget runs out. Does nothing
     * while the VM is not running or still waiting.
     */
    public void tick(Host host) {
        if (status != Status.RUNNING || host.now() < waitUntil) return;
        // Built per tick so natives always reach the host passed to this tick.
        Script.Env env = new Script.Env() {
            @Override public Object variable(String name, int line) throws Script.Error {
                Object v = vars.get(name);
                // Reading a name before its first assignment is a script error, not a default
                // value.
                if (v == null) throw new Script.Error(line, "no_variable", name);
                return v;
            }
            @Override public Object call(String fn, List<Object> args, int line) throws Script.Error {
                return Vm.call(host, fn, args, line);
            }
        };
        try {
            for (int budget = BUDGET; budget > 0; budget--) {
                if (pc >= script.code.size()) {
                    status = Status.DONE;
                    return;
                }
                // pc is advanced before the instruction runs, so JZ and JMP simply overwrite it.
                Script.Instr in = script.code.get(pc++);
                switch (in.op) {
                    case ASSIGN -> {
                        // The check runs before evaluation, so an over-limit assignment never
                        // evaluates its expression.
                        if (!vars.containsKey(in.name) && vars.size() >= MAX_VARS) {
                            throw new Script.Error(in.line, "too_many_vars", String.valueOf(MAX_VARS));
                        }
                        vars.put(in.name, in.a.eval(env));
                    }
                    case JZ -> {
                        // Jumps only when the condition is falsy; a truthy value falls through.
                        if (!Script.truthy(in.a.eval(env))) pc = in.target();
                    }
                    case JMP -> pc = in.target();
                    case WAIT -> {
                        // Clamped so a huge wait cannot park the VM indefinitely.
                        long ticks = Mth.clamp(Script.number(in.a.eval(env), in.line), 1, MAX_WAIT);
                        // Returning here gives up the rest of the budget. wait(0) still sleeps 1
                        // tick, and wait(100000) sleeps 72000.
                        waitUntil = host.now() + ticks;
                        return;
                    }
                    case OUT -> {
                        Object v = in.a.eval(env);
                        // Numbers are clamped to 0..15 (20 gives 15, -3 gives 0). Any other value
                        // gives 15 if truthy, else 0.
                        int level = (int) Mth.clamp(
                                v instanceof Long l ? l : Script.truthy(v) ? 15 : 0, 0, 15);
                        // "all" fans out to the four horizontal faces.
                        if (in.name.equals("all")) {
                            // Outputs go to these faces in this order; up and down are left
                            // unchanged.
                            for (String s : List.of("front", "right", "back", "left"))
                                host.output(s, level);
                        } else {
                            host.output(in.name, level);
                        }
                    }
                    // The key is evaluated before the value.
                    case SET -> host.set(Script.text(in.a.eval(env)), Script.text(in.b.eval(env)),
                            in.line);
                    case SCENE -> host.scene(Script.text(in.a.eval(env)), in.line);
                    case PRINT -> {
                        StringBuilder sb = new StringBuilder();
                        for (Script.Expr e : in.list) {
                            if (sb.length() > 0) sb.append(' ');
                            sb.append(Script.text(e.eval(env)));
                        }
                        // Arguments are joined by single spaces, and the result is cut to its
                        // first 60 characters.
                        host.print(sb.length() > 60 ? sb.substring(0, 60) : sb.toString());
                    }
                    // An explicit stop ends as DONE, the same as running off the end. STOPPED
                    // comes only from stop().
                    case STOP -> {
                        status = Status.DONE;
                        return;
                    }
                    // The result is discarded; only the call's side effects matter.
                    case EVAL -> in.a.eval(env);
                }
                // Not reached after WAIT or STOP, which return first. Negative delays are ignored.
                int delay = host.takeDelay();
                if (delay > 0) {
                    waitUntil = host.now() + delay;
                    return;
                }
            }
            // Budget spent without waiting: resume next tick.
        } catch (Script.Error e) {
            // ERROR is terminal, because tick() returns early unless the status is RUNNING.
            error = e;
            status = Status.ERROR;
        }
    }

    // -- the native library --------------------------------------------------------------

    private static Object call(Host host, String fn, List<Object> args, int line) throws Script.Error {
        // Expected argument count. drop and count accept 0 or 1, so 2 arguments still fail.
        // Unlisted names expect exactly 1 before going to the host.
        int want = switch (fn) {
            // no arguments, except drop/count which take an optional one
            case "hour", "minute", "day", "raining", "posx", "posy", "posz", "facing",
                    "dig", "place", "suck", "energy", "drop", "count",
                    "forward", "back", "up", "down", "turnleft", "turnright",
                    "digup", "digdown", "placeup", "placedown",
                    "detect", "detectup", "detectdown",
                    "inspect", "inspectup", "inspectdown" ->
                    fn.equals("drop") || fn.equals("count") ? Math.min(args.size(), 1) : 0;
            case "in", "abs" -> 1;
            case "min", "max" -> 2;
            case "random" -> 1;
            default -> 1;
        };
        if (args.size() != want) {
            throw new Script.Error(line, "arg_count", fn, String.valueOf(want));
        }
        return switch (fn) {
            case "in" -> {
                String side = Script.text(args.get(0));
                // "all" is a valid output side but is rejected as an input.
                if (!Script.SIDES.contains(side) || side.equals("all"))
                    throw new Script.Error(line, "bad_side");
                yield (long) host.input(side);
            }
            case "abs" -> Math.abs(Script.number(args.get(0), line));
            case "min" -> Math.min(Script.number(args.get(0), line), Script.number(args.get(1), line));
            case "max" -> Math.max(Script.number(args.get(0), line), Script.number(args.get(1), line));
            case "random" -> {
                long n = Script.number(args.get(0), line);
                // random(6) yields 0..5. Zero or negative bounds give 0 instead of throwing.
                yield n <= 0 ? 0 : ThreadLocalRandom.current().nextLong(n);
            }
            // Everything else is handled by the host.
            default -> host.world(fn, args, line);
        };
    }
}
