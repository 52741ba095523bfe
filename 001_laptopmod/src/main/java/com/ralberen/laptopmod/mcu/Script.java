/*
 * Turns program text into a flat list of instructions, line by line: each line is tokenized,
 * parsed by a small recursive-descent parser and turned into one instruction at most.
 * if/else/while/loop/break become JZ and JMP instructions, whose targets are filled in through a
 * stack of open blocks once the matching else or end is reached. Expressions stay as trees of Expr
 * records, which ask an Env for variable values and function results when evaluated. Runtime
 * values are Long and String only. Compilation either returns the whole program or throws the
 * first Error with its line number.
 */
package com.ralberen.laptopmod.mcu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/** A robot program: plain text in a small expression language, compiled once into a list of
 *  instructions.
 *  <p>
 *  Words: {@code if .. else .. end}, {@code while .. end}, {@code loop .. end},
 *  {@code break}, {@code wait/sleep n}, {@code set <name>, <command>},
 *  {@code out <side>, <value>}, {@code scene <name>}, {@code print <value>, ...}, {@code stop}, and
 *  {@code name = expr} for variables. Values are whole numbers and strings.
 *  Functions: {@code in read active hour minute day raining random abs min max forward back up
 *  down turnleft turnright dig digup digdown place placeup placedown detect detectup detectdown
 *  inspect inspectup inspectdown suck drop select count energy posx posy posz facing}. */
public final class Script {

    /**
     * Limits checked by compile: characters of source, lines and emitted instructions.
     */
    public static final int MAX_SOURCE = 4_000, MAX_LINES = 200;
    public static final int MAX_INSTRUCTIONS = 600;

    public static final List<String> SIDES = List.of("front", "right", "back", "left", "all");

    /** A script error at a line. {@code key} names the error; {@code args} are its positional
     *  placeholders. */
    public static final class Error extends Exception {
        public final int line;
        public final String key;
        public final String[] args;
        public Error(int line, String key, String... args) {
            // The message is the key; suppression and stack-trace capture are turned off.
            super(key, null, false, false);
            this.line = line; this.key = key; this.args = args;
        }
    }

    public enum Op { ASSIGN, JZ, JMP, WAIT, OUT, SET, SCENE, PRINT, STOP, EVAL }

    /** One compiled instruction; jumps carry a resolved target index. */
    public static final class Instr {
        public final Op op;
        public final int line;
        public final String name; // assign target, side
        public final Expr a, b;
        public final List<Expr> list; // print arguments
        /**
         * Stays -1 until compile patches it; in a returned Script every JZ and JMP has a target.
         */
        int target = -1;
        Instr(Op op, int line, String name, Expr a, Expr b, List<Expr> list) {
            this.op = op; this.line = line; this.name = name; this.a = a; this.b = b; this.list = list;
        }
        public int target() { return target; }
    }

    /** The world as the script sees it. */
    public interface Env {
        Object variable(String name, int line) throws Error;
        Object call(String fn, List<Object> args, int line) throws Error;
    }

    public interface Expr { Object eval(Env env) throws Error; }

    public final List<Instr> code;

    private Script(List<Instr> code) { this.code = code; }

    /**
     * True for a nonzero Long or a non-empty String; any other value is false.
     */
    public static boolean truthy(Object v) {
        return v instanceof Long l ? l != 0 : v instanceof String s && !s.isEmpty();
    }

    /**
     * Anything but a Long, a String included, is a not_number error that carries the value's text.
     */
    public static long number(Object v, int line) throws Error {
        if (v instanceof Long l) return l;
        throw new Error(line, "not_number", String.valueOf(v));
    }

    public static String text(Object v) { return String.valueOf(v); }

    // ---- expressions ----

    private record Lit(Object value) implements Expr {
        public Object eval(Env env) { return value; }
    }

    private record Var(String name, int line) implements Expr {
        public Object eval(Env env) throws Error { return env.variable(name, line); }
    }

    private record Unary(String op, Expr e, int line) implements Expr {
        public Object eval(Env env) throws Error {
            Object v = e.eval(env);
            // "not" gives 1 or 0; unary minus needs a number.
            return op.equals("not") ? (truthy(v) ? 0L : 1L) : -number(v, line);
        }
    }

    private record Bin(String op, Expr a, Expr b, int line) implements Expr {
        public Object eval(Env env) throws Error {
            // and/or short-circuit, so b is not evaluated once a decides, and the result is always
            // 1 or 0, never an operand.
            if (op.equals("and")) return truthy(a.eval(env)) && truthy(b.eval(env)) ? 1L : 0L;
            if (op.equals("or")) return truthy(a.eval(env)) || truthy(b.eval(env)) ? 1L : 0L;
            Object x = a.eval(env), y = b.eval(env);
            switch (op) {
                // Uses Object equality, so 1 and "1" differ while two Longs compare by value.
                case "==": return x.equals(y) ? 1L : 0L;
                case "!=": return x.equals(y) ? 0L : 1L;
                case "+":
                    // If either side is a String, "+" joins the two as text capped at 100 chars:
                    // "a" + 5 gives "a5".
                    if (x instanceof String || y instanceof String) {
                        String s = text(x) + text(y);
                        return s.length() > 100 ? s.substring(0, 100) : s;
                    }
                    return number(x, line) + number(y, line);
                default:
            }
            // Every remaining operator needs two numbers; long arithmetic wraps on overflow.
            long p = number(x, line), q = number(y, line);
            return switch (op) {
                case "-" -> p - q;
                case "*" -> p * q;
                case "/", "%" -> {
                    if (q == 0) throw new Error(line, "div_zero");
                    yield op.equals("/") ? p / q : p % q;
                }
                case "<" -> p < q ? 1L : 0L;
                case ">" -> p > q ? 1L : 0L;
                case "<=" -> p <= q ? 1L : 0L;
                // The default is ">=", the only operator left that compare() builds.
                default -> p >= q ? 1L : 0L;
            };
        }
    }

    private record Call(String fn, List<Expr> args, int line) implements Expr {
        public Object eval(Env env) throws Error {
            // Arguments are evaluated left to right before the call.
            List<Object> vals = new ArrayList<>(args.size());
            for (Expr e : args) vals.add(e.eval(env));
            return env.call(fn, vals, line);
        }
    }

    // ---- lexer ----

    private record Tok(char kind, String text) { } // n number, i ident, s string, o op

    /**
     * Splits one line into number, identifier, string and operator tokens, dropping everything
     * after '#'.
     */
    private static List<Tok> tokens(String s, int line) throws Error {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '#') break; // comment
            if (Character.isDigit(c)) {
                int j = i;
                while (j < s.length() && Character.isDigit(s.charAt(j))) j++;
                // More than 12 digits is rejected, so Long.parseLong in primary() cannot overflow.
                if (j - i > 12) throw new Error(line, "number_big");
                out.add(new Tok('n', s.substring(i, j)));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) j++;
                out.add(new Tok('i', s.substring(i, j)));
                i = j;
            } else if (c == '"') {
                // A string runs to the next quote, with no escapes.
                int j = s.indexOf('"', i + 1);
                if (j < 0) throw new Error(line, "string_open");
                out.add(new Tok('s', s.substring(i + 1, j)));
                i = j + 1;
            } else {
                // Two-character operators are tried first, so "<=" is not read as "<" then "=".
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=")) {
                    out.add(new Tok('o', two));
                    i += 2;
                } else if ("+-*/%(),=<>".indexOf(c) >= 0) {
                    out.add(new Tok('o', String.valueOf(c)));
                    i++;
                } else throw new Error(line, "bad_char", String.valueOf(c));
            }
        }
        return out;
    }

    /**
     * Parses one line's tokens from the cursor at; precedence from loosest to tightest is or, and,
     * not, comparison, + -, * / %, unary minus, then primary.
     */
    private static final class Parser {
        final List<Tok> t;
        final int line;
        int at;

        Parser(List<Tok> t, int line, int start) { this.t = t; this.line = line; this.at = start; }

        boolean done() { return at >= t.size(); }

        boolean isOp(String o) { return !done() && t.get(at).kind == 'o' && t.get(at).text.equals(o); }

        /**
         * Operators match exactly; words match in any case.
         */
        boolean isWord(String w) { return !done() && t.get(at).kind == 'i' && t.get(at).text.equalsIgnoreCase(w); }

        void expectOp(String o) throws Error {
            if (!isOp(o)) throw new Error(line, "expected", o);
            at++;
        }

        /**
         * Leftover tokens are an error, which catches chains like "a < b < c".
         */
        void end() throws Error { if (!done()) throw new Error(line, "extra", t.get(at).text); }

        Expr expr() throws Error {
            Expr e = and();
            while (isWord("or")) { at++; e = new Bin("or", e, and(), line); }
            return e;
        }

        Expr and() throws Error {
            Expr e = not();
            while (isWord("and")) { at++; e = new Bin("and", e, not(), line); }
            return e;
        }

        Expr not() throws Error {
            if (isWord("not")) { at++; return new Unary("not", not(), line); }
            return compare();
        }

        Expr compare() throws Error {
            Expr e = sum();
            // Only one comparison is taken per level, so comparisons do not chain.
            for (String o : List.of("==", "!=", "<=", ">=", "<", ">")) {
                if (isOp(o)) { at++; return new Bin(o, e, sum(), line); }
            }
            // A lone "=" in an expression gets its own error asking for "==".
            if (isOp("=")) throw new Error(line, "use_eq");
            return e;
        }

        Expr sum() throws Error {
            Expr e = product();
            // Left-associative: 10 - 3 - 2 builds (10 - 3) - 2 = 5.
            while (isOp("+") || isOp("-")) {
                String o = t.get(at++).text;
                e = new Bin(o, e, product(), line);
            }
            return e;
        }

        Expr product() throws Error {
            Expr e = unary();
            while (isOp("*") || isOp("/") || isOp("%")) {
                String o = t.get(at++).text;
                e = new Bin(o, e, unary(), line);
            }
            return e;
        }

        Expr unary() throws Error {
            // Unary minus binds tighter than * : -2 * 3 is (-2) * 3.
            if (isOp("-")) { at++; return new Unary("-", unary(), line); }
            return primary();
        }

        Expr primary() throws Error {
            if (done()) throw new Error(line, "missing_value");
            Tok k = t.get(at++);
            switch (k.kind) {
                case 'n': return new Lit(Long.parseLong(k.text));
                case 's': return new Lit(k.text.length() > 100 ? k.text.substring(0, 100) : k.text);
                case 'i': {
                    String w = k.text.toLowerCase(Locale.ROOT);
                    if (w.equals("true")) return new Lit(1L);
                    if (w.equals("false")) return new Lit(0L);
                    // A "not" reached here (as in 1 + not x) applies only to the next unary term.
                    if (w.equals("not")) return new Unary("not", unary(), line);
                    // An identifier directly followed by "(" is a call, and its name must be in
                    // FUNCTIONS; argument counts are not checked here.
                    if (isOp("(")) {
                        at++;
                        if (!FUNCTIONS.contains(w)) throw new Error(line, "no_function", k.text);
                        List<Expr> args = new ArrayList<>();
                        if (!isOp(")")) {
                            args.add(expr());
                            while (isOp(",")) { at++; args.add(expr()); }
                        }
                        expectOp(")");
                        return new Call(w, args, line);
                    }
                    // Side names evaluate to their own lower-case text; other identifiers become
                    // lower-cased variables.
                    if (SIDES.contains(w)) return new Lit(w);
                    return new Var(w, line);
                }
                default:
                    if (k.text.equals("(")) { Expr e = expr(); expectOp(")"); return e; }
                    throw new Error(line, "unexpected", k.text);
            }
        }
    }

    /**
     * Accepted call names, also reserved as variable names.
     */
    public static final List<String> FUNCTIONS = List.of("in", "read", "active", "hour", "minute",
            "day", "raining", "random", "abs", "min", "max", "forward", "back", "up", "down",
            "turnleft", "turnright", "dig", "digup", "digdown", "place", "placeup", "placedown",
            "detect", "detectup", "detectdown", "inspect", "inspectup", "inspectdown",
            "suck", "drop", "select", "count", "energy", "posx", "posy", "posz", "facing");

    // ---- compiler ----

    private enum Kind { IF, ELSE, WHILE, LOOP }

    /**
     * jump is the instruction patched at else/end (the JZ, or the JMP of an else); start is where
     * a while or loop jumps back to; breaks holds indices of break JMPs.
     */
    private static final class Block {
        final Kind kind; final int line; int jump; final int start;
        final List<Integer> breaks = new ArrayList<>();
        Block(Kind kind, int line, int jump, int start) { this.kind = kind; this.line = line; this.jump = jump; this.start = start; }
    }

    /**
     * Reserved as assignment targets.
     */
    private static final List<String> KEYWORDS = List.of("if", "else", "end", "while", "loop",
            "break", "wait", "sleep", "out", "set", "scene", "print", "stop", "and", "or", "not",
            "then", "do", "var", "let", "true", "false");

    /** Compile, or throw the first error found — the whole program is compiled at once, so an
     *  error arrives before anything runs. */
    public static Script compile(String source) throws Error {
        if (source.length() > MAX_SOURCE) throw new Error(0, "too_long", String.valueOf(MAX_SOURCE));
        // The -1 limit keeps trailing empty lines, so they count toward MAX_LINES; a trailing \r
        // is dropped by the tokenizer as whitespace.
        String[] lines = source.split("\n", -1);
        if (lines.length > MAX_LINES) throw new Error(0, "too_many_lines", String.valueOf(MAX_LINES));
        List<Instr> code = new ArrayList<>();
        Deque<Block> blocks = new ArrayDeque<>();
        for (int n = 0; n < lines.length; n++) {
            int line = n + 1;
            List<Tok> t = tokens(lines[n], line);
            // Blank and comment-only lines emit nothing.
            if (t.isEmpty()) continue;
            // Each statement adds at most one instruction, so this check keeps the code at
            // MAX_INSTRUCTIONS or below.
            if (code.size() >= MAX_INSTRUCTIONS) throw new Error(line, "too_big");
            Tok first = t.get(0);
            // A line that starts with a non-identifier gets w = "" and falls to the default case,
            // which reports "unknown".
            String w = first.kind == 'i' ? first.text.toLowerCase(Locale.ROOT) : "";
            Parser p = new Parser(t, line, 1);
            switch (w) {
                case "if", "while" -> {
                    // optional trailing "then"/"do": both read fine
                    List<Tok> body = new ArrayList<>(t);
                    Tok last = body.get(body.size() - 1);
                    if (body.size() > 1 && last.kind == 'i'
                            && (last.text.equalsIgnoreCase("then") || last.text.equalsIgnoreCase("do")))
                        body.remove(body.size() - 1);
                    Parser q = new Parser(body, line, 1);
                    Expr cond = q.expr();
                    q.end();
                    int start = code.size();
                    // The JZ target stays open until else or end.
                    code.add(new Instr(Op.JZ, line, null, cond, null, null));
                    // For while, start is the JZ itself, so the back jump tests the condition
                    // again.
                    blocks.push(new Block(w.equals("if") ? Kind.IF : Kind.WHILE, line, start, start));
                }
                case "else" -> {
                    p.end();
                    // Only the innermost open block may be an if, so a second else fails because
                    // the top block is then ELSE.
                    if (blocks.isEmpty() || blocks.peek().kind != Kind.IF)
                        throw new Error(line, "else_alone");
                    Block b = blocks.pop();
                    int jmp = code.size();
                    code.add(new Instr(Op.JMP, line, null, null, null, null));
                    // A false if condition lands on the first instruction of the else branch, just
                    // past this JMP.
                    code.get(b.jump).target = code.size(); // false lands after the jump
                    blocks.push(new Block(Kind.ELSE, line, jmp, b.start));
                }
                case "loop" -> {
                    p.end();
                    // A loop has no condition, so its end patches only breaks.
                    blocks.push(new Block(Kind.LOOP, line, -1, code.size()));
                }
                case "break" -> {
                    p.end();
                    Block loop = null;
                    // ArrayDeque iterates from the top of the stack, so this finds the innermost
                    // enclosing loop and skips any if/else blocks in between.
                    for (Block b : blocks) if (b.kind == Kind.WHILE || b.kind == Kind.LOOP) { loop = b; break; }
                    if (loop == null) throw new Error(line, "break_alone");
                    loop.breaks.add(code.size());
                    code.add(new Instr(Op.JMP, line, null, null, null, null));
                }
                case "end" -> {
                    p.end();
                    if (blocks.isEmpty()) throw new Error(line, "end_alone");
                    Block b = blocks.pop();
                    if (b.kind == Kind.WHILE || b.kind == Kind.LOOP) {
                        Instr back = new Instr(Op.JMP, line, null, null, null, null);
                        back.target = b.start;
                        code.add(back);
                    }
                    // Example: while x at 0 (JZ), body at 1, end JMP at 2 back to 0; the JZ then
                    // targets 3, just past the loop.
                    if (b.kind != Kind.LOOP) code.get(b.jump).target = code.size();
                    // Breaks exit to the same place as a false condition.
                    for (int i : b.breaks) code.get(i).target = code.size();
                }
                case "wait", "sleep" -> {
                    Expr e = p.expr();
                    p.end();
                    code.add(new Instr(Op.WAIT, line, null, e, null, null));
                }
                case "out" -> {
                    // The side must be a bare listed identifier; the cursor then skips past it by
                    // hand.
                    if (p.done() || t.get(1).kind != 'i' || !SIDES.contains(t.get(1).text.toLowerCase(Locale.ROOT)))
                        throw new Error(line, "bad_side");
                    String side = t.get(1).text.toLowerCase(Locale.ROOT);
                    p.at = 2;
                    p.expectOp(",");
                    Expr e = p.expr();
                    p.end();
                    code.add(new Instr(Op.OUT, line, side, e, null, null));
                }
                case "set" -> {
                    // The name is a full expression, so it can be computed at run time.
                    Expr name = p.expr();
                    p.expectOp(",");
                    Expr cmd = p.expr();
                    p.end();
                    code.add(new Instr(Op.SET, line, null, name, cmd, null));
                }
                case "scene" -> {
                    Expr name = p.expr();
                    p.end();
                    code.add(new Instr(Op.SCENE, line, null, name, null, null));
                }
                case "print" -> {
                    List<Expr> list = new ArrayList<>();
                    list.add(p.expr());
                    while (p.isOp(",")) { p.at++; list.add(p.expr()); }
                    p.end();
                    code.add(new Instr(Op.PRINT, line, null, null, null, list));
                }
                case "stop" -> {
                    p.end();
                    code.add(new Instr(Op.STOP, line, null, null, null, null));
                }
                default -> {
                    // a bare function call, run for its effect
                    if (first.kind == 'i' && t.size() > 1 && t.get(1).kind == 'o' && t.get(1).text.equals("(")) {
                        Parser q = new Parser(t, line, 0);
                        Expr e = q.expr();
                        q.end();
                        code.add(new Instr(Op.EVAL, line, null, e, null, null));
                        break;
                    }
                    // assignment; "var"/"let" are just noise words
                    int i = w.equals("var") || w.equals("let") ? 1 : 0;
                    if (i >= t.size() || t.get(i).kind != 'i') throw new Error(line, "unknown", first.text);
                    String name = t.get(i).text.toLowerCase(Locale.ROOT);
                    if (i + 1 >= t.size() || t.get(i + 1).kind != 'o' || !t.get(i + 1).text.equals("="))
                        throw new Error(line, "unknown", t.get(i).text);
                    if (KEYWORDS.contains(name) || FUNCTIONS.contains(name) || SIDES.contains(name))
                        throw new Error(line, "reserved", name);
                    Parser q = new Parser(t, line, i + 2);
                    Expr e = q.expr();
                    q.end();
                    code.add(new Instr(Op.ASSIGN, line, name, e, null, null));
                }
            }
        }
        // The reported line is the opening line of the innermost unclosed block.
        if (!blocks.isEmpty()) throw new Error(blocks.peek().line, "no_end");
        return new Script(code);
    }
}
