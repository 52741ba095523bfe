package com.ralberen.laptopmod.os;

import java.util.Locale;

/**
 * The Calculator expression engine. Grammar:
 *
 * <pre>
 * sum      = product (('+' | '-') product)*
 * product  = power (('*' | '/' | '%') power)*
 * power    = unary ('^' power)?          // right-assoc, binds looser than unary minus
 * unary    = ('-' | '+') unary | atom
 * atom     = atomRaw ('!')*
 * atomRaw  = number | const | '(' sum ')' | func '(' sum ')'
 * </pre>
 *
 * <p>Input is pre-normalised (lower-cased, spaces stripped, {@code ×  ÷  π} mapped to ASCII),
 * so {@code eval} returns the value and {@code format} gives the nice string.
 */
public final class Calc {
    /** Angle unit for trig. Degrees is the default. */
    public static final int DEGREES = 0;
    public static final int RADIANS = 1;
    public static final int GRADIANS = 2;

    /** A syntax / domain error; {@code at} is where it surfaced (for a caret). */
    public static final class Error extends Exception {
        public final int at;

        Error(String message, int at) {
            super(message);
            this.at = at;
        }
    }

    private final String s;
    private final int angle;
    private int i;

    private Calc(String s, int angle) {
        this.s = s;
        this.angle = angle;
    }

    /** Evaluate a raw expression (normalised internally). Throws {@link Error} on bad input. */
    public static double eval(String expression) throws Error {
        return eval(expression, DEGREES);
    }

    /**
     * Any angle value other than RADIANS or GRADIANS is treated as degrees.
     */
    public static double eval(String expression, int angle) throws Error {
        // "pi" is replaced after lower-casing, so "PI" and "Pi" also become the constant 'p'.
        // Since 'e' is a constant, "2e3" is not scientific notation. It stops after the 2 and
        // fails as unexpected.
        Calc c = new Calc(expression.toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace('×', '*')
                .replace('÷', '/')
                .replace('π', 'p')
                .replace("pi", "p"), angle);
        // Empty or all-space input evaluates to 0 instead of raising an error.
        if (c.s.isEmpty()) {
            return 0;
        }
        double v = c.sum();
        // Leftover input is rejected at the first unread index. This covers "2)" and implied
        // products such as "2p".
        if (c.i < c.s.length()) {
            throw new Error("unexpected", c.i);
        }
        // Results such as log(-1) (NaN) or 10^400 (infinite) are reported as undefined instead of
        // being returned.
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            throw new Error("undefined", c.i);
        }
        return v;
    }

    /** Whole numbers print without a trailing .0; otherwise ~10 significant digits, trailing zeros trimmed. */
    public static String format(double v) {
        // The 1e15 bound keeps the cast to long exact. For example 3.0 prints "3", while 1e15 goes
        // on to %g.
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return String.valueOf((long) v);
        }
        String t = String.format(Locale.ROOT, "%.10g", v);
        if (t.contains("e")) {
            return t;
        }
        // Trimming is skipped for exponent forms, where it would strip digits from an exponent
        // like "e+20". For example, 0.5 formats to "0.5000000000", which trims to "0.5".
        t = t.replaceAll("0+$", "");
        return t.endsWith(".") ? t.substring(0, t.length() - 1) : t;
    }

    private boolean eat(char c) {
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private double sum() throws Error {
        double v = product();
        while (true) {
            if (eat('+')) {
                v += product();
            } else if (eat('-')) {
                v -= product();
            } else {
                return v;
            }
        }
    }

    private double product() throws Error {
        double v = power();
        while (true) {
            if (eat('*')) {
                v *= power();
            } else if (eat('/')) {
                double d = power();
                // Only an exact zero divisor is caught. The error points just past the divisor.
                if (d == 0) {
                    throw new Error("div0", i);
                }
                v /= d;
            } else if (eat('%')) {
                double d = power();
                if (d == 0) {
                    throw new Error("div0", i);
                }
                v %= d;
            } else {
                return v;
            }
        }
    }

    /** Exponentiation, right-associative, and binds LOOSER than unary minus (so {@code -2^2 = 4}, {@code 2^-1 = 0.5}). */
    private double power() throws Error {
        double base = unary();
        if (eat('^')) {
            // Recursing into power() makes 2^3^2 = 2^9 = 512.
            return Math.pow(base, power());
        }
        return base;
    }

    /** n! for a non-negative integer n (≤ 170, the largest finite factorial). Throws on anything else. */
    private static double factorial(double v, int at) throws Error {
        if (v < 0 || v != Math.rint(v) || v > 170) {
            throw new Error("undefined", at);
        }
        double r = 1;
        // 0! and 1! give 1 because the loop never runs. The cast is exact because v is already a
        // whole number.
        for (int k = 2; k <= (int) v; k++) {
            r *= k;
        }
        return r;
    }

    /** The trig argument → radians. */
    private double toRad(double a) {
        // Gradians are 400 to a turn, so 100 is converted to π/2.
        return angle == RADIANS ? a : angle == GRADIANS ? a * Math.PI / 200.0 : Math.toRadians(a);
    }

    /** An inverse-trig result (radians) → the current unit. */
    private double fromRad(double r) {
        return angle == RADIANS ? r : angle == GRADIANS ? r * 200.0 / Math.PI : Math.toDegrees(r);
    }

    private double unary() throws Error {
        if (eat('-')) {
            return -unary();
        }
        if (eat('+')) {
            return unary();
        }
        return atom();
    }

    private double atom() throws Error {
        double v = atomRaw();
        // Postfix '!' repeats, so 3!! = 6! = 720.
        while (eat('!')) {
            v = factorial(v, i);
        }
        return v;
    }

    private double atomRaw() throws Error {
        if (eat('(')) {
            double v = sum();
            if (!eat(')')) {
                throw new Error("paren", i);
            }
            return v;
        }
        int start = i;
        // Any run of digits and dots is read, so ".5" parses, while "1.2.3" fails as "number" at
        // its start.
        if (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                i++;
            }
            try {
                return Double.parseDouble(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw new Error("number", start);
            }
        }
        while (i < s.length() && Character.isLetter(s.charAt(i))) {
            i++;
        }
        String name = s.substring(start, i);
        switch (name) {
            case "p":
                return Math.PI;
            case "e":
                return Math.E;
            // No letters and no number means a value was needed but an operator, ')' or the end
            // came instead, as in "2+".
            case "":
                throw new Error("expected", i);
            default:
                // fall through: a function call «name(expr)»
        }
        // Every other name must take a parenthesised argument. An unknown name is only rejected
        // after that argument has parsed.
        if (!eat('(')) {
            throw new Error("paren", i);
        }
        double a = sum();
        if (!eat(')')) {
            throw new Error("paren", i);
        }
        return switch (name) {
            case "sqrt" -> {
                if (a < 0) {
                    throw new Error("undefined", start);
                }
                yield Math.sqrt(a);
            }
            case "abs" -> Math.abs(a);
            // trig operates in the current angle unit; inverse trig returns it
            case "sin" -> Math.sin(toRad(a));
            case "cos" -> Math.cos(toRad(a));
            case "tan" -> Math.tan(toRad(a));
            case "asin" -> {
                if (a < -1 || a > 1) {
                    throw new Error("undefined", start);
                }
                yield fromRad(Math.asin(a));
            }
            case "acos" -> {
                if (a < -1 || a > 1) {
                    throw new Error("undefined", start);
                }
                yield fromRad(Math.acos(a));
            }
            case "atan" -> fromRad(Math.atan(a));
            // The hyperbolic functions ignore the angle unit.
            case "sinh" -> Math.sinh(a);
            case "cosh" -> Math.cosh(a);
            case "tanh" -> Math.tanh(a);
            case "exp" -> Math.exp(a);
            case "cbrt" -> Math.cbrt(a);
            case "fact" -> factorial(a, start);
            // log is base 10; ln is natural.
            case "log" -> Math.log10(a);
            case "ln" -> Math.log(a);
            // rint rounds halves to even, so round(2.5) = 2 and round(3.5) = 4.
            case "round" -> Math.rint(a);
            case "floor" -> Math.floor(a);
            case "ceil" -> Math.ceil(a);
            default -> throw new Error("function", start);
        };
    }
}
