package com.ralberen.laptopmod.os;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The calculator logic, kept free of Minecraft types; the screen is a thin
 *  view over this.
 *
 *  <p>One key vocabulary drives all three modes; works on the integer
 *  <em>value</em> in programmer mode (hex digits A-F, per-base digit
 *  validity, Cur+Op accumulation) and on the expression line elsewhere.
 *  Memory is <em>global</em> (survives mode switches); switching modes converts
 *  and clears the entry. Calculation failures become an error code the screen
 *  shows inline. */
public final class CalcPad {

    /**
     * Each mode keeps its own working state below. Memory, history, angle, word size and base
     * outlive a mode switch.
     */
    public enum Mode { STANDARD, SCIENTIFIC, PROGRAMMER }
    /** Programmer bases — radix used by the view and {@link #digitUsable}. */
    public enum Base {
        HEX(16), DEC(10), OCT(8), BIN(2);
        public final int radix;
        Base(int r) { radix = r; }
    }

    /**
     * Counts digits only, so a sign or decimal point does not use up the limit.
     */
    private static final int MAX_DIGITS = 16;
    /**
     * History is newest first, and entries past this count are dropped from the end.
     */
    private static final int MAX_HISTORY = 20;

    private Mode mode = Mode.STANDARD;
    private Base base = Base.DEC;
    private int angle = 0;       // 0=deg 1=rad 2=grad (scientific)
    private int bits = 64;       // word size: 64/32/16/8 (programmer)
    private boolean inverse;     // shift (scientific)
    /* Global memory + shared history. */
    private double memory; private boolean hasMemory;
    private final List<String> history = new ArrayList<>();
    private String error = "";

    public Mode mode() { return mode; }
    public Base base() { return base; }
    public int angle() { return angle; }
    public int bits() { return bits; }
    public boolean inverse() { return inverse; }
    public String error() { return error; }
    public boolean hasMemory() { return hasMemory; }
    public List<String> history() { return history; }

    /** Switch mode, carrying the current value across (converted). */
    public void setMode(Mode m) {
        if (m == mode) return;
        // Read before the mode changes, because value() interprets the current mode's state and
        // clearAll wipes it.
        double v = value();
        mode = m;
        clearAll();
        // The cast truncates toward zero, then the word width applies: 3.7 becomes 3, and 300 in
        // an 8-bit word becomes 44.
        if (m == Mode.PROGRAMMER) { cur = wrap((long) v); pfresh = true; }
        else if (m == Mode.SCIENTIFIC) { expr = v == 0 ? "" : Calc.format(v); evaluated = !expr.isEmpty(); }
        else { entry = Calc.format(v); fresh = true; }
    }

    /** The working value in the current mode (0 on garbage or error). */
    public double value() {
        // Parse failures and calculation errors both fall back to 0, so memory keys and mode
        // switches never throw.
        try {
            return switch (mode) {
                case STANDARD -> Double.parseDouble(entry);
                case SCIENTIFIC -> expr.isBlank() ? 0 : Calc.eval(expr, angle);
                case PROGRAMMER -> cur;
            };
        } catch (Exception e) { return 0; }
    }

    /** The primary big readout: current entry/value in the active mode. */
    public String display() {
        // While an error code is set, it replaces the readout in every mode.
        if (!error.isEmpty()) return error;
        return switch (mode) {
            case STANDARD -> entry;
            case SCIENTIFIC -> expr.isEmpty() ? "0" : expr;
            case PROGRAMMER -> asBase(cur, base);
        };
    }

    /** The small expression line above the readout. */
    public String line() {
        return switch (mode) {
            case STANDARD -> line;
            case SCIENTIFIC -> evaluated ? line : "";
            // While a programmer operator is pending, the line is rebuilt from the accumulator, so
            // a base change re-renders it.
            case PROGRAMMER -> pop == null ? line : asBase(pacc, base) + " " + symbol(pop);
        };
    }

    private String line = "";              // standard 2-step line
    private String expr = "";              // scientific continuous expression
    private boolean evaluated;
    private double answer;
    private long cur, pacc, plast;         // programmer working values
    private String pop, plastOp;
    private boolean pfresh = true;

    /* ── unified key dispatcher ──────────────────────────────────────────── */

    /** Press any key in the ACTIVE mode. Unknown/blocked keys are no-ops. */
    public void press(String key) {
        if (key.isEmpty()) return;
        // Clear, clear-entry and backspace only reset. Any other key resets the error and then
        // still acts on the cleared state.
        if (!error.isEmpty()) {               // clear/backspace recover from an error
            if (key.equals("clr") || key.equals("ce") || key.equals("bs")) { clearAll(); return; }
            error = "";
            clearAll();
        }
        // The memory keys mc, mr, mp, mm and ms are handled the same way in every mode.
        if (key.startsWith("m") && key.length() == 2 && "crpms".indexOf(key.charAt(1)) >= 0
                && !key.equals("mod")) { memory(key); return; }
        switch (mode) {
            case STANDARD -> standard(key);
            case SCIENTIFIC -> scientific(key);
            case PROGRAMMER -> programmer(key);
        }
    }

    private void clearAll() {
        // Angle, word size, base, shift and memory are not touched here.
        error = ""; entry = "0"; fresh = true; lastOperand = 0;
        acc = 0; lastOp = op = null; line = "";
        expr = ""; evaluated = false;
        plast = pacc = cur = 0; plastOp = pop = null; pfresh = true;
    }

    private void fail(String code) { error = code; }

    /* ── shared memory register ──────────────────────────────────────────── */

    private void memory(String key) {
        // Taken before the switch, so mp, mm and ms use the value shown at the moment of the
        // press.
        double v = value();
        switch (key) {
            case "mc" -> { memory = 0; hasMemory = false; }
            // Recalling with nothing stored is a no-op.
            case "mr" -> { if (hasMemory) loadValue(memory); }
            // If nothing is stored, mp and mm start from 0 and mark the memory as set.
            case "mp" -> { memory += v; hasMemory = true; }
            case "mm" -> { memory -= v; hasMemory = true; }
            default -> { memory = v; hasMemory = true; } // ms
        }
    }
    private void loadValue(double v) {
        switch (mode) {
            case STANDARD -> { entry = Calc.format(v); fresh = true; }
            case SCIENTIFIC -> { expr = Calc.format(v); evaluated = false; }
            case PROGRAMMER -> { cur = wrap((long) v); pfresh = true; }
        }
    }

    private void remember(String text) {
        // Inserting at the front keeps index 0 as the newest entry.
        history.add(0, text);
        while (history.size() > MAX_HISTORY) history.remove(history.size() - 1);
    }

    /* ── STANDARD: 2-step (Cur op), repeat-=, errors inline ──────────────── */

    private String entry = "0";    // operand being typed
    private double acc;            // Cur
    private double lastOperand;    // second operand for repeat-=
    private String op;             // pending + - * /
    private String lastOp;         // operator for repeat-=
    private boolean fresh = true;  // next digit starts a new operand

    /**
     * 0/0 reports "undefined" and any other division by zero reports "div0". An unknown operator
     * yields the right operand.
     */
    private static double apply(String op, double a, double b) throws Calc.Error {
        return switch (op) {
            case "+" -> a + b;
            case "-" -> a - b;
            case "*" -> a * b;
            case "/" -> { if (b == 0) throw new Calc.Error(a == 0 ? "undefined" : "div0", 0); yield a / b; }
            default -> b;
        };
    }

    private void standard(String key) {
        try { standardKey(key); }
        catch (Calc.Error e) { fail(e.getMessage()); }
    }

    private void standardKey(String key) throws Calc.Error {
        // A fresh entry is replaced. A lone 0 is also replaced, so leading zeros never build up.
        if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
            if (line.endsWith("=")) { line = ""; lastOp = null; }   // a bare number clears an
            if (fresh) { entry = key; fresh = false; }              // old "x op y =" line
            else if (entry.equals("0")) entry = key;
            else if (digits(entry) < MAX_DIGITS) entry = entry + key;
            return;
        }
        switch (key) {
            case "clr" -> clearAll();
            case "ce" -> {          // clear current operand, keep the list/Cur
                entry = "0"; fresh = false;
                if (line.endsWith("=")) line = "";
            }
            case "bs" -> {          // erase last digit (no-op after "=")
                if (fresh) break;
                // A lone digit, or a sign and one digit such as "-5", falls back to "0" rather
                // than leaving "-" behind.
                entry = entry.length() > 1 && !(entry.length() == 2 && entry.startsWith("-"))
                        ? entry.substring(0, entry.length() - 1) : "0";
            }
            case "neg" -> {
                // Zero carries no sign.
                if (entry.equals("0") || entry.equals("0.")) break;
                entry = entry.startsWith("-") ? entry.substring(1) : "-" + entry;
            }
            case "." -> {
                if (line.endsWith("=")) line = "";
                if (fresh) { entry = "0."; fresh = false; }
                else if (!entry.contains(".")) entry = entry + ".";
            }
            case "+", "-", "*", "/" -> {
                double v = Double.parseDouble(entry);
                // Chaining: in 2 + 3 +, the second + folds 3 into Cur and shows 5. Pressing
                // operators back to back only swaps the pending one.
                if (op != null && !fresh) { acc = apply(op, acc, v); entry = Calc.format(acc); }
                else if (op == null) acc = v;
                op = key;
                line = Calc.format(acc) + " " + symbol(key);
                // A new operator cancels repeat-= until the next "=".
                fresh = true; lastOp = null;
            }
            case "=" -> {
                if (op != null) {
                    double v = Double.parseDouble(entry);
                    double r = apply(op, acc, v);
                    String text = Calc.format(acc) + " " + symbol(op) + " " + Calc.format(v) + " =";
                    remember(text + " " + Calc.format(r));
                    // Saved so a further "=" repeats the same operation: 2 + 3 = gives 5, and
                    // another = gives 8.
                    line = text; lastOp = op; lastOperand = v;
                    op = null; entry = Calc.format(r); fresh = true;
                } else if (lastOp != null) { // repeat: value op second-operand
                    double v = Double.parseDouble(entry);
                    double r = apply(lastOp, v, lastOperand);
                    String text = Calc.format(v) + " " + symbol(lastOp) + " " + Calc.format(lastOperand) + " =";
                    remember(text + " " + Calc.format(r));
                    line = text; entry = Calc.format(r); fresh = true;
                }
            }
            case "pct" -> {
                double v = Double.parseDouble(entry);
                // With a pending +/- the percentage applies to the Cur operand.
                v = op != null ? (op.equals("+") || op.equals("-"))
                        ? acc * v / 100 : v / 100 : 0; // standalone: push 0
                // fresh stays false, so the result acts as the typed operand: 50 + 10 pct shows 5,
                // then = gives 55.
                entry = Calc.format(v); fresh = false;
            }
            case "inv" -> unary(1, "1/(%s)");
            case "sqr" -> unary(2, "sqr(%s)");
            case "sqrt" -> unary(3, "sqrt(%s)");
            default -> { }
        }
    }

    private static int digits(String s) {
        int n = 0;
        for (char c : s.toCharArray()) if (Character.isDigit(c)) n++;
        return n;
    }

    /**
     * kind 1 is 1/x, kind 2 is x squared, and anything else is the square root. shape is the text
     * shown on the line.
     */
    private void unary(int kind, String shape) throws Calc.Error {
        double v = Double.parseDouble(entry);
        double r = switch (kind) {
            case 1 -> { if (v == 0) throw new Calc.Error("div0", 0); yield 1 / v; }
            case 2 -> v * v;
            default -> { if (v < 0) throw new Calc.Error("undefined", 0); yield Math.sqrt(v); }
        };
        // Catches overflow such as squaring 1e200, which gives Infinity rather than throwing.
        if (Double.isInfinite(r) || Double.isNaN(r)) throw new Calc.Error("undefined", 0);
        // Any pending "Cur op" stays on the line ahead of the unary form.
        line = (op != null ? Calc.format(acc) + " " + symbol(op) + " " : "") + String.format(shape, Calc.format(v));
        entry = Calc.format(r); fresh = false;
    }

    /* ── SCIENTIFIC: continuous expression text + precedence engine ──────── */

    private void scientific(String key) {
        try { scientificKey(key); }
        catch (Calc.Error e) { fail(e.getMessage()); }
    }

    /** Start a fresh expression after "=" once the user enters a value/function. */
    private void startNew() {
        // After "=", expr holds the result. A digit, constant or function replaces it.
        if (evaluated) { expr = ""; evaluated = false; }
    }

    /** Carry on from the result after "=": the result prefixes the new operation. */
    private void carryOn() {
        // Operators keep the result as their left operand: after 2+3 =, pressing * gives "5*".
        evaluated = false;
    }

    private void scientificKey(String key) throws Calc.Error {
        if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
            startNew();                      // typing a number starts fresh
            expr = expr + key; return;
        }
        switch (key) {
            case "(" -> { startNew(); expr = expr + "("; }
            case ")" -> { carryOn(); expr = expr + ")"; }
            case "." -> { startNew(); expr = expr + "."; }
            case "+", "-", "*", "/" -> { carryOn(); expr = expr + (key.equals("*") ? "*" : key); }
            case "pow" -> { carryOn(); expr = expr + "^"; }
            case "mod" -> { carryOn(); expr = expr + "%"; }
            case "fact" -> { carryOn(); expr = expr + "!"; }
            case "pi", "e" -> { startNew(); expr = expr + key; }
            case "ans" -> { startNew(); expr = expr + Calc.format(answer); }
            case "sin", "cos", "tan" -> {
                startNew();
                expr = expr + ((inverse ? "a" : "") + key + "(");
            }
            case "sinh", "cosh", "tanh", "exp", "cbrt", "abs", "ceil", "floor", "round" -> {
                startNew();
                expr = expr + ((key.equals("exp") ? "" : "") + key + "(");
            }
            case "log" -> { startNew(); expr = expr + (inverse ? "10^(" : "log("); }
            case "ln" -> { startNew(); expr = expr + (inverse ? "exp(" : "ln("); }
            case "pow10" -> { startNew(); expr = expr + "10^("; }
            case "sqrt" -> { startNew(); expr = expr + "sqrt("; }
            case "sqr" -> { carryOn(); expr = expr.isEmpty() ? expr : "(" + expr + ")^2"; }
            case "inv" -> { carryOn(); expr = expr.isEmpty() ? expr : "1/(" + expr + ")"; }
            case "neg" -> {
                carryOn();
                if (negWraps(expr)) expr = expr.substring(2, expr.length() - 1);
                else if (!expr.isEmpty()) expr = "-(" + expr + ")";
            }
            case "bs" -> {   // erase one char, or a whole function call
                // Backspace does nothing on a shown result.
                if (evaluated) return;
                int p = expr.length();
                int cut = 1;
                // "2+sin(" goes back to "2+", while a bare "(" or "10^(" loses just the "(".
                if (p > 0 && expr.charAt(p - 1) == '(') { // erase "sin(" etc. whole
                    int q = p - 1;
                    while (q > 0 && Character.isLetter(expr.charAt(q - 1))) q--;
                    cut = p - q;
                }
                expr = expr.substring(0, Math.max(0, p - cut));
            }
            case "clr", "ce" -> { expr = ""; evaluated = false; line = ""; }
            // Cycles deg, rad, grad and back to deg.
            case "deg" -> angle = (angle + 1) % 3;
            case "invt" -> inverse = !inverse;
            case "=" -> {
                if (expr.isBlank()) break;
                // balance open parens so a half-typed expression still evaluates
                String text = expr;
                int open = 0;
                // Extra closing parens drive open negative, so nothing is appended. "2*(3+4"
                // evaluates as "2*(3+4)".
                for (char c : text.toCharArray()) open += c == '(' ? 1 : c == ')' ? -1 : 0;
                while (open-- > 0) text += ")";
                double r = Calc.eval(text, angle);
                remember(text + " = " + Calc.format(r));
                line = text + " =";
                // The result replaces the expression and is kept for the ans key.
                answer = r; expr = Calc.format(r); evaluated = true;
            }
            default -> { }
        }
        // Shift stays on after toggling it, changing the angle unit, or "=". Any other key turns
        // it off. A key that throws skips this reset.
        if (!key.equals("invt") && !key.equals("deg")) // shift is transient
            if (inverse && !key.equals("=")) inverse = false;
    }

    /** True if s is "-(" ... ")" where the final ")" closes the "(" at index 1. */
    private static boolean negWraps(String s) {
        if (!s.startsWith("-(") || !s.endsWith(")")) return false;
        int depth = 0;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')' && --depth == 0) return i == s.length() - 1;
        }
        return false;
    }

    /* ── PROGRAMMER: working value, integer base/word, bitwise ───────────── */

    /** True if the key is a digit valid in the CURRENT base (hex letters
     *  A-F are valid only in hex). */
    public boolean digitUsable(String key) {
        if (mode == Mode.PROGRAMMER) {
            // Parsing as hex lets one check cover every base: "A" is 10, usable only in hex, and
            // "2" is rejected in binary.
            int d = Character.digit(key.charAt(0), 16);
            return d >= 0 && d < base.radix;
        }
        return key.charAt(0) >= '0' && key.charAt(0) <= '9';
    }

    /** Wrap an integer to the current word width (sign-extend). */
    /** The low {@code bits} bits: the word as hex, oct and bin show it, unsigned. */
    private long mask() {
        return bits == 64 ? -1L : ((1L << bits) - 1);
    }

    public long wrap(long v) {
        // Shifting the low bits to the top and arithmetic-shifting back sign-extends: with 8 bits,
        // 200 becomes -56.
        return bits == 64 ? v : (v << (64 - bits)) >> (64 - bits);
    }

    private long papply(String op, long a, long b) throws Calc.Error {
        long r = switch (op) {
            case "+" -> a + b;
            case "-" -> a - b;
            case "*" -> a * b;
            case "/" -> { if (b == 0) throw new Calc.Error(a == 0 ? "undefined" : "div0", 0); yield a / b; }
            case "mod" -> { if (b == 0) throw new Calc.Error("div0", 0); yield a % b; }
            case "and" -> a & b;
            case "or" -> a | b;
            case "xor" -> a ^ b;
            // Java uses only the low six bits of a shift count, so out-of-range counts are clamped
            // here. A left shift gives 0 and a right shift gives the sign fill.
            case "lsh" -> b < 0 || b >= 64 ? 0 : a << b;
            case "rsh" -> b < 0 || b >= 64 ? (a < 0 ? -1 : 0) : a >> b;
            default -> b;
        };
        return wrap(r);
    }

    private void programmer(String key) {
        try { programmerKey(key); }
        catch (Calc.Error e) { fail(e.getMessage()); }
    }

    private void programmerKey(String key) throws Calc.Error {
        int d;
        if (key.length() == 1 && (d = Character.digit(key.charAt(0), 16)) >= 0
                && !key.equals(".")) {
            if (d >= base.radix) return;                // invalid in this base: ignored
            if (line.endsWith("=")) { line = ""; plastOp = null; }
            if (pfresh) { cur = d; pfresh = false; }
            else {
                // For a negative value the digit is subtracted, so it extends the magnitude: -12
                // then 3 gives -123.
                if (base != Base.DEC) {
                    // Hex, oct and bin build on the unsigned word as shown; the digit is dropped
                    // if it would not fit the word.
                    long u = cur & mask(), unext = u * base.radix + d;
                    if (Long.divideUnsigned(unext & mask(), base.radix) == u) cur = wrap(unext);
                    return;
                }
                long next = cur * base.radix + (cur < 0 ? -d : d);
                // The digit is dropped if the result no longer fits the word or wrapped in 64
                // bits. In an 8-bit word, 12 then 9 would be 129, which wraps to -127, so it is
                // ignored.
                if (wrap(next) == next && (cur == 0 || Math.abs(next) >= Math.abs(cur))) cur = next;
            }
            return;
        }
        switch (key) {
            case "clr" -> { clearAll(); }
            case "ce" -> { cur = 0; pfresh = true; }
            case "bs" -> {
                if (pfresh) break;
                // Dividing the unsigned word drops the last digit as shown in hex, oct or bin:
                // 8-bit -1 is FF in hex and becomes F (15).
                cur = base == Base.DEC ? cur / base.radix
                        : wrap(Long.divideUnsigned(cur & mask(), base.radix));
            }
            case "neg" -> cur = wrap(-cur);
            // The result counts as complete, so the next digit starts a new value.
            case "not" -> { cur = wrap(~cur); pfresh = true; }
            case "and", "or", "xor", "lsh", "rsh", "mod", "+", "-", "*", "/" -> {
                // Chaining works as in standard mode, and back-to-back operators only swap the
                // pending one.
                if (pop != null && !pfresh) pacc = papply(pop, pacc, cur);
                else if (pop == null) pacc = cur;
                if (pop != null && !pfresh) cur = pacc;
                pop = key; pfresh = true;
                // line() builds the pending text itself from pacc and pop.
                plastOp = null; line = "";
            }
            case "=" -> {
                if (pop != null) {
                    long r = papply(pop, pacc, cur);
                    String text = asBase(pacc, base) + " " + symbol(pop) + " " + asBase(cur, base) + " =";
                    remember(text + " " + asBase(r, base));
                    line = text; plastOp = pop; plast = cur;
                    pop = null; cur = r; pfresh = true;
                } else if (plastOp != null) { // repeat
                    long r = papply(plastOp, cur, plast);
                    line = asBase(cur, base) + " " + symbol(plastOp) + " " + asBase(plast, base) + " =";
                    remember(line + " " + asBase(r, base));
                    cur = r; pfresh = true;
                }
            }
            case "hex" -> base = Base.HEX;
            case "dec" -> base = Base.DEC;
            case "oct" -> base = Base.OCT;
            case "bin" -> base = Base.BIN;
            case "word" -> {
                // Cycles 64, 32, 16, 8 and back to 64.
                bits = bits == 64 ? 32 : bits == 32 ? 16 : bits == 16 ? 8 : 64;
                // Narrowing keeps the low bits, sign-extended.
                cur = wrap(cur); pacc = wrap(pacc);
            }
            default -> { }
        }
    }

    /* ── shared formatting ───────────────────────────────────────────────── */

    /** Render a long in a base (dec signed; hex/oct/bin unsigned of the word). */
    public String asBase(long v, Base b) {
        long w = wrap(v);
        if (b == Base.DEC) return Long.toString(w);
        // Hex, oct and bin show the word as unsigned, so -1 in 16 bits is FFFF, while dec shows
        // -1.
        return Long.toUnsignedString(w & mask(), b.radix).toUpperCase(Locale.ROOT);
    }

    /**
     * Display text for an operator key. Unknown keys are shown as given.
     */
    public static String symbol(String op) {
        return switch (op) {
            case "+" -> "+"; case "-" -> "-";
            case "*" -> "x"; case "/" -> "/";
            case "mod" -> "Mod"; case "and" -> "AND"; case "or" -> "OR";
            case "xor" -> "XOR"; case "lsh" -> "<<"; case "rsh" -> ">>";
            default -> op;
        };
    }
}
