package com.ralberen.laptopmod.mcu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    /** Deepest nesting of calls to the program's own functions. */
    public static final int MAX_DEPTH = 32;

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
        /** {@code send(channel, value)}: mail to the other chips in reach. */
        void send(String channel, Object value, int line) throws Script.Error;
        /** The oldest letter on the channel, taken out when {@code take}; null when there is none. */
        Object receive(String channel, boolean take);
        /** Letters waiting on the channel. */
        int messages(String channel);
    }

    /**
     * Thrown by a native that has not finished yet (a robot still on its way): the same
     * instruction runs again once the host's delay has passed.
     */
    public static final class Again extends RuntimeException {
        public static final Again INSTANCE = new Again();

        private Again() {
            super(null, null, false, false);
        }
    }

    /** One call to a program function: where it returns to, the temporary taking its result, its own variables. */
    private record Frame(int back, String result, Map<String, Object> locals) {}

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
    /** Calls in progress, innermost first. Inside a function, assignments go to its own variables. */
    private final Deque<Frame> frames = new ArrayDeque<>();
    private final Set<Integer> breakpoints = new HashSet<>();
    private boolean paused;
    /** Set by resume and step: the next instruction runs even when paused or on a breakpoint line. */
    private boolean release;
    /** Line of the last instruction run; a breakpoint halts once, on entering its line. */
    private int lastLine;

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

    public void setBreakpoints(List<Integer> lines) {
        breakpoints.clear();
        breakpoints.addAll(lines);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        if (paused) release = true;
        paused = false;
    }

    /** While paused, lets exactly one instruction run. */
    public void step() {
        if (paused) release = true;
    }

    public boolean paused() {
        return paused;
    }

    /** How many program function calls are in progress. */
    public int depth() {
        return frames.size();
    }

    /** The variables in sight: the globals, then the current function's own; call temporaries are left out. */
    public Map<String, Object> variables() {
        Map<String, Object> out = new LinkedHashMap<>(vars);
        if (!frames.isEmpty()) out.putAll(frames.peek().locals());
        out.keySet().removeIf(k -> k.startsWith("$"));
        return out;
    }

    /** Where assignments go: the current function's variables, or the globals at the top level. */
    private Map<String, Object> scope() {
        return frames.isEmpty() ? vars : frames.peek().locals();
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
                // A function's own variables hide the globals of the same name.
                Object v = frames.isEmpty() ? null : frames.peek().locals().get(name);
                if (v == null) v = vars.get(name);
                // Reading a name before its first assignment is a script error, not a default
                // value.
                if (v == null) throw new Script.Error(line, "no_variable", name);
                return v;
            }
            @Override public Object call(String fn, List<Object> args, int line) throws Script.Error {
                return Vm.call(host, fn, args, line);
            }
        };
        int current = pc;
        try {
            for (int budget = BUDGET; budget > 0; budget--) {
                if (pc >= script.code.size()) {
                    status = Status.DONE;
                    return;
                }
                Script.Instr in = script.code.get(pc);
                // Paused, only a released instruction runs; a breakpoint pauses on entering its line.
                if (!release && (paused || in.line != lastLine && breakpoints.contains(in.line))) {
                    paused = true;
                    return;
                }
                release = false;
                lastLine = in.line;
                // pc is advanced before the instruction runs, so JZ and JMP simply overwrite it.
                current = pc++;
                switch (in.op) {
                    case ASSIGN -> {
                        // The check runs before evaluation, so an over-limit assignment never
                        // evaluates its expression.
                        Map<String, Object> scope = scope();
                        if (!scope.containsKey(in.name) && scope.size() >= MAX_VARS) {
                            throw new Script.Error(in.line, "too_many_vars", String.valueOf(MAX_VARS));
                        }
                        scope.put(in.name, in.a.eval(env));
                    }
                    case SETINDEX -> {
                        // The index is evaluated before the value.
                        List<Object> l = Script.list(env.variable(in.name, in.line), in.line);
                        int at = Script.index(in.a.eval(env), l.size(), false, in.line);
                        l.set(at, Script.item(in.b.eval(env), in.line));
                    }
                    case CALL -> {
                        // Recursion compiles, so the frames need a bound; checked before the arguments run.
                        if (frames.size() >= MAX_DEPTH) throw new Script.Error(in.line, "too_deep", String.valueOf(MAX_DEPTH));
                        Script.Function f = script.functions.get(in.name);
                        // Arguments are evaluated in the caller's scope, left to right.
                        Map<String, Object> locals = new LinkedHashMap<>();
                        for (int i = 0; i < in.list.size(); i++) locals.put(f.params().get(i), in.list.get(i).eval(env));
                        frames.push(new Frame(pc, in.result(), locals));
                        pc = in.target();
                    }
                    case RET -> {
                        // A bare return, or running into the function's end, gives 0.
                        Object v = in.a == null ? 0L : in.a.eval(env);
                        Frame f = frames.pop();
                        pc = f.back();
                        scope().put(f.result(), v);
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
                        // A side given as an expression is checked here, once its value is known.
                        String side = in.name != null ? in.name : Script.text(in.b.eval(env));
                        if (!Script.SIDES.contains(side)) throw new Script.Error(in.line, "bad_side");
                        // Numbers are clamped to 0..15 (20 gives 15, -3 gives 0). Any other value
                        // gives 15 if truthy, else 0.
                        int level = (int) Mth.clamp(
                                v instanceof Long l ? l : Script.truthy(v) ? 15 : 0, 0, 15);
                        // "all" fans out to the four horizontal faces.
                        if (side.equals("all")) {
                            // Outputs go to these faces in this order; up and down are left
                            // unchanged.
                            for (String s : List.of("front", "right", "back", "left"))
                                host.output(s, level);
                        } else {
                            host.output(side, level);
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
        } catch (Again again) {
            // The native is not done: the same instruction runs again after the host's delay.
            pc = current;
            waitUntil = host.now() + Math.max(1, host.takeDelay());
        } catch (Script.Error e) {
            // ERROR is terminal, because tick() returns early unless the status is RUNNING.
            error = e;
            status = Status.ERROR;
        }
    }

    // -- the native library --------------------------------------------------------------

    private static Object call(Host host, String fn, List<Object> args, int line) throws Script.Error {
        // Expected argument count. drop, count, suck and itemname accept 0 or 1, so 2 arguments
        // still fail; transfer and suckitem take 1 or 2. Unlisted names expect exactly 1.
        int want = switch (fn) {
            // no arguments, except those that take an optional one
            case "hour", "minute", "day", "raining", "posx", "posy", "posz", "facing",
                    "dig", "place", "suck", "energy", "drop", "count", "itemname",
                    "forward", "back", "up", "down", "turnleft", "turnright",
                    "digup", "digdown", "placeup", "placedown",
                    "detect", "detectup", "detectdown",
                    "inspect", "inspectup", "inspectdown",
                    "freeslots", "chestsize", "ownerpos", "home", "sethome" ->
                    List.of("drop", "count", "suck", "itemname").contains(fn) ? Math.min(args.size(), 1) : 0;
            case "in", "abs" -> 1;
            case "min", "max", "push", "remove", "indexof", "fill", "send" -> 2;
            case "transfer", "suckitem" -> Math.max(1, Math.min(args.size(), 2));
            case "insert", "goto" -> 3;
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
            // Lists: one-based positions; push, insert, pop and remove change the list itself.
            case "len" -> (long) (args.get(0) instanceof String s ? s.length() : Script.list(args.get(0), line).size());
            case "push", "insert" -> {
                List<Object> l = Script.list(args.get(0), line);
                if (l.size() >= Script.MAX_LIST) throw new Script.Error(line, "list_full", String.valueOf(Script.MAX_LIST));
                if (fn.equals("push")) l.add(Script.item(args.get(1), line));
                else l.add(Script.index(args.get(1), l.size(), true, line), Script.item(args.get(2), line));
                yield (long) l.size();
            }
            case "pop" -> {
                List<Object> l = Script.list(args.get(0), line);
                yield l.remove(Script.index((long) l.size(), l.size(), false, line));
            }
            case "remove" -> {
                List<Object> l = Script.list(args.get(0), line);
                yield l.remove(Script.index(args.get(1), l.size(), false, line));
            }
            // The position of the first match, or 0; in text, of the first occurrence.
            case "indexof" -> (args.get(0) instanceof String s ? s.indexOf(Script.text(args.get(1)))
                    : Script.list(args.get(0), line).indexOf(args.get(1))) + 1L;
            // fill(n, v): a new list of n copies of v.
            case "fill" -> {
                long n = Script.number(args.get(0), line);
                if (n > Script.MAX_LIST) throw new Script.Error(line, "list_full", String.valueOf(Script.MAX_LIST));
                yield new ArrayList<>(Collections.nCopies((int) Math.max(0, n), Script.item(args.get(1), line)));
            }
            case "str" -> Script.clip(Script.text(args.get(0)), Script.MAX_TEXT);
            case "num" -> {
                if (args.get(0) instanceof Long l) yield l;
                try {
                    yield Long.parseLong(Script.text(args.get(0)).trim());
                } catch (NumberFormatException e) {
                    throw new Script.Error(line, "not_number", Script.clip(Script.text(args.get(0)), 20));
                }
            }
            // Messages to and from the other chips; receive gives 0 when nothing is waiting.
            case "send" -> {
                host.send(Script.text(args.get(0)), args.get(1), line);
                yield 1L;
            }
            case "receive" -> {
                Object v = host.receive(Script.text(args.get(0)), true);
                yield v == null ? 0L : v;
            }
            case "messages" -> (long) host.messages(Script.text(args.get(0)));
            // Everything else is handled by the host.
            default -> host.world(fn, args, line);
        };
    }
}
