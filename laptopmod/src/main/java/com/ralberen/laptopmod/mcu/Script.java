package com.ralberen.laptopmod.mcu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/// The computer's language: a tiny, sandboxed, line based script.
///
/// Statements start with a keyword, a function call or a variable name:
///
/// ```
/// var x = 0                out front, "hello"                wait 5                     print x
/// x = x + 1                set 0, 4                          scene "credits"            if x > 2 then
///                                                            loop ... break ... end      while x > 0 do
/// ```
///
/// **Expressions** have C-like operators (`+ - * / %`, `== != < <= > >=`, `-`, `and or not`, parentheses),
/// **compound values** (`var p = [x, y, z]`, `p[1]`, `len(p)`, `push(p, 4)`) and the fixed function
/// set in [#FUNCTIONS]. Outputs name lowercase sides (`front`, `right`, `back`, `left`, `all`).
///
/// **Limits**: three hundred lines, nine hundred compiled operations, six thousand source characters,
/// two hundred and fifty-six values in a compound, text clipped to a hundred characters; mistakes
/// become readable program errors.
public final class Script {

   /// Source valve. //
   public static final int MAX_SOURCE = 6_000;
   /// Line count valve. //
   public static final int MAX_LINES = 300;
   /// Compiled instruction valve. //
   public static final int MAX_INSTRUCTIONS = 900;
   /// Compound size valve. //
   public static final int MAX_LIST = 256;
   /// Text values are clipped to this many characters. //
   public static final int MAX_TEXT = 100;
   /// Maximum parameters of a function declared by the program. //
   public static final int MAX_PARAMS = 6;

   /// Front, right, back, left, all. //
   public static final List<String> SIDES = List.of("front", "right", "back", "left", "all");
   /// Names of the built-in host functions, evaluated through [Env#call]. //
   public static final List<String> FUNCTIONS = List.of(
        "in", "read", "active", "hour", "minute", "day", "raining", "random",
        "abs", "min", "max",
        "len", "push", "pop", "insert", "remove", "indexof", "fill", "str", "num",
        "send", "receive", "messages",
        "forward", "back", "up", "down", "turnleft", "turnright",
        "dig", "digup", "digdown", "place", "placeup", "placedown",
        "detect", "detectup", "detectdown", "inspect", "inspectup", "inspectdown",
        "suck", "drop", "select", "count", "energy", "posx", "posy", "posz", "facing",
        "goto", "face", "itemname", "finditem", "transfer",
        "freeslots", "chestsize", "chestitem", "chestcount", "suckitem",
        "ownerpos", "home", "sethome"
   );

   /// A program error with its source line, translation key and arguments. //
   public static final class Error extends Exception {

      /// The source line, or 0 when no line applies. //
      public final int line;
      /// The translation key. //
      public final String key;
      /// Substitutions for the message. //
      public final String args[];

      public Error(final int line, final String key, final String ... args) {
         // No suppression and no stack trace, so throwing stays cheap and carries only the line,
         // key and arguments.
         super(key, null, false, false);
         this.line = line;
         this.key = key;
         this.args = args;
      }
   }

   /// Compiled operation codes. //
   public enum Op {
      /// name = expr ///
      ASSIGN,
      /// name[index] = expr ///
      SETINDEX,
      /// Jump to target when expr is false. ///
      JZ,
      /// Jump to target. ///
      JMP,
      /// Pause execution. ///
      WAIT,
      /// To a side (or all) ///
      OUT,
      /// `set a, b`: two expressions handed to the host. ///
      SET,
      /// `scene "name"`: select a scene by name. ///
      SCENE,
      /// A line on the program's own output. ///
      PRINT,
      /// Stop the program. ///
      STOP,
      /// A bare function call for its side effect. ///
      EVAL,
      /// A compiled call to one of *our* functions. ///
      CALL,
      /// Leave a function, back at the call site. ///
      RET
   }

   /// One decoded operation. `target` is the jump slot ([Op#JZ], [Op#JMP]/[Op#CALL]); a compiled
   /// [Op#CALL] keeps its result under `result`; everything else reads only the named fields. //
   public static final class Instr {

      public final Op op;
      /// 1-based source line, for error reports. //
      public final int line;
      /// Assigned variable, OUT side, or called function's name. //
      public final String name;
      /**
       * ASSIGN uses name and a. SETINDEX uses name, with a as index and b as value. OUT takes its
       * side from name or b and its value from a. SET uses a and b. JZ, WAIT, SCENE, EVAL and RET
       * use a, which is null for a bare return. PRINT and CALL use list.
       */
      public final Expr a;
      public final Expr b;
      public final List<Expr> list;
      /// `$n` temporary that receives a compiled function call's result. //
      String result;
      /// Index of the instruction to continue at, filled in after parsing; -1 if unset. //
      int target = -1;

      /**
       * result and target stay mutable because the compiler fills them in after construction.
       */
      Instr(final Op op, final int line, final String name, final Expr a, final Expr b, final List<Expr> list) {
         this.op = op;
         this.line = line;
         this.name = name;
         this.a = a;
         this.b = b;
         this.list = list;
      }

      public int target() {
         return target;
      }

      /// The temporary that holds a CALL's result. //
      public String result() {
         return result;
      }
   }

   /// What the interpreter provides: variable lookups and host function calls. //
   public interface Env {

      Object variable(String name, int line) throws Error;

      /// Host calls return a value. ///
      Object call(String name, List<Object> args, int line) throws Error;
   }

   /// An expression tree, evaluated against an [Env]. //
   public interface Expr { Object eval(Env env) throws Error; }

   /// A function declared by the program (`func` / `function`): where its body starts and its
   /// parameter names. Top-level execution jumps over the body; call sites reach it through the
   /// CALL instruction. //
   public record Function(String name, int entry, List<String> params) {}

   public final List<Instr> code;
   /**
    * Keyed by the lowercased name.
    */
   public final Map<String, Function> functions;

   private Script(final List<Instr> code, final java.util.Map<String, Function> functions) {
      this.code = code;
      this.functions = functions;
   }

   // Values are Long, String or List<Object>; 0 and empty values are false. //
   public static boolean truthy(final Object v) {

      // Any other value, including null, is false.
      return v instanceof final Long l ?
         l != 0 :
         v instanceof final String s ?
            !s.isEmpty() :
            v instanceof final List<?> list &&
               !list.isEmpty();
   }

   // The value as a number, or a not_number error. //
   public static long number(final Object v, final int line) throws Error {

      // The value in the message is cut to 20 characters.
      return v instanceof final Long l ?
         l :
         Script.error(line, "not_number", clip(text(v), 20));
   }

   // The value as a list, or a not_list error. //
   @SuppressWarnings("unchecked")
   public static List<Object> list(final Object v, final int line) throws Error {

      return v instanceof final List<?> l ?
         (List<Object>) l :
         Script.error(line, "not_list", clip(text(v), 20));
   }

   // The canonical spelling of a value: string concatenation uses it. //
   public static String text(final Object v) {

      if (v instanceof final List<?> list) {

         final var sb = new StringBuilder("[");

         // If the list is too long, something will be cut off.

         for (int i = 0; i < list.size() && sb.length() < MAX_TEXT; i++) {

            if (i > 0) sb.append(", ");

            final var o = list.get(i);

            // Text elements are shown quoted. Appending stops once the text reaches MAX_TEXT, and
            // the clip below may cut off the closing bracket.
            sb.append(o instanceof final String s ? '"' + s + '"' : o);
         }

         return clip(sb.append(']').toString(), MAX_TEXT);
      }

      return String.valueOf(v);
   }

   /// Cuts text to at most `max` characters. //
   static String clip(final String s, final int max) {
      return s.length() > max ? s.substring(0, max) : s;
   }

   // Compound values stay one level deep: elements are numbers, text or side names, never lists inside lists. //
   public static Object item(final Object v, final int line) throws Error {

      // Checked when a compound is built, so a nested list fails at the literal that would hold
      // it.
      return v instanceof List ?
         Script.error(line, "list_in_list") :
         v;
   }

   // One-based, because that is the way players count (first element is 1). //
   public static int index(final Object i, final int size, final boolean extra, final int line) throws Error {

      final var n = number(i, line);

      // One-based, with the range 1..size, or 1..size+1 when extra allows a position just past the
      // end. Size 3 accepts 1 to 3 (or 4) and returns 0 to 2 (or 3). The cast is exact because n
      // is bounded by size + 1.
      return n >= 1 &&
         n <= size +
            (extra ?
               1 :
               0) ?
         (int) n - 1 :
         Script.error(line, "bad_index", String.valueOf(n), String.valueOf(size));
   }

   /// A number, text or side.
   private record Lit(Object value) implements Expr {
      @Override public Object eval(final Env env) { return value; }
   }

   /// A variable's current value.
   private record Var(String name, int line) implements Expr {
      @Override public Object eval(final Env env) throws Error { return env.variable(name, line); }
   }

   /// A compound literal.
   private record ListLit(List<Expr> items, int line) implements Expr {
      @Override public Object eval(final Env env) throws Error {

         final var out = new ArrayList<Object>(items.size());

         // Elements are evaluated left to right.
         for (final var e : items) out.add(Script.item(e.eval(env), line));

         return out;
      }
   }

   /// value[index] of a compound value; text also sits here, as a one-character text.
   private record Index(Expr of, Expr at, int line) implements Expr {
      @Override public Object eval(final Env env) throws Error {

         final var v = of.eval(env);
         // The index is evaluated once, after the value. For text, `"abc"[2]` gives "b".
         final var i = at.eval(env);

         // Text sits in this same index, as a one-character text value (not as if it were a list).

         if (v instanceof final String s)

            return s.substring(index(
               i,
               s.length(),
               false,
               line
            ), index(i, s.length(), false, line) + 1);

         final var l = list(v, line);

         return l.get(index(i, l.size(), false, line));
      }
   }

   /// Unary minus for numbers and logical not with truth semantics in Script.truthy. //
   private record Unary(String op, Expr e, int line) implements Expr {
      @Override public Object eval(final Env env) throws Error {

         final var v = e.eval(env);

         return op.equals("not") ?
            truthy(v) ?
               0L :
               1L :
            -number(v, line);
      }
   }

   /// Arithmetic, comparison, logical operators and list or text concatenation by `+`. //
   private record Bin(String op, Expr a, Expr b, int line) implements Expr {
      /**
       * and/or always yield 1 or 0, never one of their operands.
       */
      @Override public Object eval(final Env env) throws Error {

         // `and` / `or` shall not compute the right side if the left side has already decided the answer.

         if (op.equals("and")) return truthy(a.eval(env)) && truthy(b.eval(env)) ?
            1L :
            0L;

         if (op.equals("or")) return truthy(a.eval(env)) || truthy(b.eval(env)) ?
            1L :
            0L;

         // Both operands are evaluated, left first, then right.

         final var x = a.eval(env);
         final var y = b.eval(env);

         return switch (op) {
            // equals compares type and value: 1 and "1" differ, and lists compare element by
            // element.
            case "==" -> x.equals(y) ?
               1L :
               0L;
            case "!=" -> x.equals(y) ?
               0L :
               1L;
            // `+` joins two lists, joins text when either side is text (`"n=" + 5` gives "n=5",
            // and a list on the other side is spelled by text()), and otherwise adds numbers. A
            // list plus a number is a not_number error.
            case "+" -> {
               // If both sides are lists, combine the lists.
               if (x instanceof final List<?> p && y instanceof final List<?> q) {
                  // The limit applies to the joined size: two lists of 200 give 400 and fail.
                  if (p.size() + q.size() > MAX_LIST) error(line, "list_full", String.valueOf(MAX_LIST));
                  final var out = new ArrayList<Object>(p);
                  out.addAll(q);
                  yield out;
               } else if (x instanceof String || y instanceof String) {
                  yield clip(text(x) + text(y), MAX_TEXT);   // Only if one of the sides is text.
               } else
                  yield number(x, line) + number(y, line);
            }
            default -> {
               final var p = number(x, line);
               final var q = number(y, line);
               yield switch (op) {
                  // Long arithmetic wraps around on overflow without an error.
                  case "-" -> p - q;
                  case "*" -> p * q;
                  case "/", "%" -> {
                     if (q == 0) error(line, "div_zero");
                     // Java division truncates toward zero and the remainder takes the dividend's
                     // sign: -7 / 2 is -3 and -7 % 2 is -1.
                     yield op.equals("/") ?
                        p / q :
                        p % q;
                  }
                  case "<" -> p < q ?
                     1L :
                     0L;
                  case ">" -> p > q ?
                     1L :
                     0L;
                  case "<=" -> p <= q ?
                     1L :
                     0L;
                  // The parser produces no other operator, so the remaining case is >=.
                  default -> p >= q ?
                     1L :
                     0L;
               };
            }
         };
      }
   }

   /// A host call inside an expression. ///
   private record Call(String fn, List<Expr> args, int line) implements Expr {
      @Override public Object eval(final Env env) throws Error {
         final var vals = new ArrayList<Object>(args.size());
         // Arguments are evaluated left to right before the host sees any of them.
         for (final var e : args) vals.add(e.eval(env));
         return env.call(fn, vals, line);
      }
   }

   /// One lexical token; kind is 'i', 'n', 's' or 'o'. //
   private record Tok(char kind, String text) {}

   // identifier, number, string, operator.
   private static List<Tok> tokens(final String s, final int line) throws Error {

      final var out = new ArrayList<Tok>();

      for (int i = 0; i < s.length();) {

         final var c = s.charAt(i);

         if (Character.isWhitespace(c)) {
            i++;
            continue;
         }
         if (c == '#') break;    // A comment until the end of the line.

         if (Character.isDigit(c)) {

            int j = i;
            while (j < s.length() && Character.isDigit(s.charAt(j))) j++;

            // Twelve digits at most, so the largest literal is 999999999999. That is far below the
            // long limit, so parseLong in primary cannot fail.
            if (j - i > 12) error(line, "number_big");   // Avoid an overflow crash in parseLong.
            out.add(new Tok('n', s.substring(i, j)));
            i = j;
         } else if (Character.isLetter(c) || c == '_') {
            int j = i;
            while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) j++;
            out.add(new Tok('i', s.substring(i, j)));
            i = j;
         } else if (c == '"') {
            // There are no escapes: a string ends at the next quote, so a text literal cannot
            // contain a quote. A '#' inside quotes is kept because the whole string is consumed
            // here.
            final var j = s.indexOf('"', i + 1);
            if (j < 0) error(line, "string_open");
            out.add(new Tok('s', s.substring(i + 1, j)));
            i = j + 1;
         } else {
            // At the last character `two` is empty and only single-character operators apply; a
            // lone '!' is bad_char.
            final var two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
            if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=")) {
               out.add(new Tok('o', two));
               i += 2;
            } else if ("+-*/%(),=<>[]".indexOf(c) >= 0) {    // = stands alone: that is the ASSIGNMENT
               out.add(new Tok('o', String.valueOf(c)));
               i++;
            } else
               error(line, "bad_char", String.valueOf(c));
         }
      }
      return out;
   }

   /// Shared state of one compilation: the code, declared function arities and temporaries. //
   private static final class Unit {

      /// The program being built. //
      final List<Instr> code = new ArrayList<>();
      /// The parameter count of every declared function, as far as the pre-pass has seen. //
      final java.util.Map<String, Integer> arity = new HashMap<>();
      /// Counter for `$n` call-result temporaries, reset for every line. //
      private int temps;

      /**
       * Identifiers never contain '$' because the tokenizer rejects it, so these names cannot
       * clash with program variables.
       */
      String temp() { return "$" + ++temps; }
   }

   // Recursive-descent expression parser over one line's tokens.
   private static final class Parser {

      final List<Tok> t;
      final int line;
      final Unit unit;
      /// Compiled calls add their CALL instructions here. //
      final List<Instr> code() { return unit.code; }
      int at;

      Parser(final List<Tok> t, final int line, final int start, final Unit unit) {
         this.t = t;
         this.line = line;
         at = start;
         this.unit = unit;
      }

      /// No token left. //
      boolean done() {
         return at >= t.size();
      }

      /// The next token is the exact operator. //
      boolean isOp(final String o) {
         return !done() && t.get(at).kind == 'o' && t.get(at).text.equals(o);
      }

      /// The next token is the given word, ignoring case. //
      boolean isWord(final String w) {
         return !done() && t.get(at).kind == 'i' && t.get(at).text.equalsIgnoreCase(w);
      }

      /// The exact next operator is required. //
      void expectOp(final String o) throws Error {
         if (!isOp(o)) error(line, "expected", o);
         at++;
      }

      /// Reject tokens the grammar did not consume. //
      void end() throws Error {
         if (!done()) error(line, "extra", t.get(at).text);
      }

      /// or has the lowest precedence, then and. //
      Expr expr() throws Error {
         var e = and();
         while (isWord("or")) {
            at++;
            e = new Bin("or", e, and(), line);
         }
         return e;
      }

      /// Combine comparisons with and. //
      Expr and() throws Error {
         var e = not();
         while (isWord("and")) {
            at++;
            e = new Bin("and", e, not(), line);
         }
         return e;
      }

      /// Negate one conditional operand. //
      Expr not() throws Error {
         // At this level `not` binds looser than comparison: `not a == b` means not (a == b).
         if (isWord("not")) {
            at++;
            return new Unary("not", not(), line);
         }
         return compare();
      }

      /// Equality and ordering sit above additive arithmetic. //
      Expr compare() throws Error {
         var e = sum();
         // Only one comparison is taken. In `a < b < c` the `< c` part is left unconsumed and
         // end() reports it as extra, so chained comparisons need parentheses.
         for (final var o : List.of("==", "!=", "<=", ">=", "<", ">")) {
            if (isOp(o)) {
               at++;
               return new Bin(o, e, sum(), line);
            }
         }
         if (isOp("=")) error(line, "use_eq");   // '=' is assignment, '==' the comparison
         return e;
      }

      /// Parse additive left associative chains. //
      Expr sum() throws Error {
         var e = product();
         while (isOp("+") || isOp("-")) {
            final var o = t.get(at++).text;
            e = new Bin(o, e, product(), line);
         }
         return e;
      }

      /// Parse multiplicative chains above unary numeric operators. //
      Expr product() throws Error {
         var e = unary();
         while (isOp("*") || isOp("/") || isOp("%")) {
            final var o = t.get(at++).text;
            e = new Bin(o, e, unary(), line);
         }
         return e;
      }

      /**
       * `--x` negates twice. Postfix binds tighter, so `-p[1]` negates the element.
       */
      Expr unary() throws Error {
         if (isOp("-")) {
            at++;
            return new Unary("-", unary(), line);
         }
         return postfix();
      }

      /// A primary value followed by zero or more indices. //
      Expr postfix() throws Error {
         var e = primary();
         // Indices chain, each one applying to the previous result.
         while (isOp("[")) {
            at++;
            final var i = expr();
            expectOp("]");
            e = new Index(e, i, line);
         }
         return e;
      }

      /// The arguments up to the closing bracket, any of `()`, `[]` : empty or not. //
      List<Expr> args(final String close) throws Error {
         final var args = new ArrayList<Expr>();
         // Empty brackets give no arguments; a trailing comma fails with missing_value.
         if (!isOp(close)) {
            args.add(expr());
            while (isOp(",")) {
               at++;
               args.add(expr());
            }
         }
         expectOp(close);
         return args;
      }

      /// A literal, variable, host function, one of our functions, compound literal or parenthesis. //
      Expr primary() throws Error {
         // A line ending where a value is required, like `x =`, lands here.
         if (done()) error(line, "missing_value");
         final var k = t.get(at++);
         switch (k.kind) {
            case 'n' -> {
               return new Lit(Long.parseLong(k.text));
            }
            case 's' -> {
               // Text literals are clipped at compile time, so a literal never exceeds MAX_TEXT.
               return new Lit(clip(k.text, MAX_TEXT));
            }
            case 'i' -> {
               // Words are lowercased, so TRUE and True equal true and variable names ignore case.
               final var w = k.text.toLowerCase(Locale.ROOT);
               if (w.equals("true")) return new Lit(1L);
               if (w.equals("false")) return new Lit(0L);

               // A `not` reached inside arithmetic binds only to its unary operand: `1 + not x`
               // adds the negation of x.
               if (w.equals("not")) return new Unary("not", unary(), line);
               if (isOp("(")) {
                  // One of OUR functions first: a user name shadowing a host one captures the call.
                  // It compiles to a CALL instruction whose result lands in a temporary.
                  at++;
                  final var own = unit.arity.get(w);
                  if (own != null) {
                     final var args = args(")");
                     // The arity comes from the pre-pass, so a call may appear above its
                     // declaration and still be checked.
                     if (args.size() != own) error(line, "arg_count", w, String.valueOf(own));
                     final var call = new Instr(Op.CALL, line, w, null, null, args);
                     call.result = unit.temp();
                     // The CALL goes into the code now, ahead of the instruction of the statement
                     // being parsed. So every call to one of our functions on a line runs before
                     // that statement and before any host call on it, even when it sits on the
                     // right side of and/or.
                     code().add(call);
                     return new Var(call.result, line);
                  }
                  if (!FUNCTIONS.contains(w)) error(line, "no_function", k.text);
                  return new Call(w, args(")"), line);
               }
               // Side names evaluate to their own lowercase text.
               if (SIDES.contains(w)) return new Lit(w);

               // Any other word is a variable.

               return new Var(w, line);
            }
            default -> {

               if (k.text.equals("(")) {

                  final var e = expr();

                  expectOp(")");

                  return e;
               } else if (k.text.equals("[")) {
                  final var items = args("]");
                  // For literals, the element limit is checked at compile time.
                  if (items.size() > MAX_LIST) error(line, "list_full", String.valueOf(MAX_LIST));
                  return new ListLit(items, line);
               } else {

                  error(line, "unexpected", k.text);
               }
            }
         }
         return null;   // never: every case above returns or errors.
      }
   }

   /// Block opened by if, else, while, loop or func. ///
   private enum Kind {
      IF,
      ELSE,
      WHILE,
      LOOP,
      /// A function under construction ///
      FUNC
   }

   /**
    * jump is the JZ or JMP to patch, or -1 for loop; breaks collects the indices of break JMPs.
    */
   private static final class Block {
      final Kind kind;
      final int line;
      /// The instruction whose target is patched when the block closes. ///
      int jump;
      final int start;     // Where the backward jump of a loop returns to.
      final List<Integer> breaks = new ArrayList<>();

      Block(final Kind kind, final int line, final int jump, final int start) {
         this.kind = kind;
         this.line = line;
         this.jump = jump;
         this.start = start;
      }
   }

   /// Words the language reserves for itself.
   private static final List<String> KEYWORDS = List.of(
      "if", "else", "end", "while", "loop", "break", "wait", "sleep", "out", "set", "scene",
      "print", "stop", "and", "or", "not", "then", "do", "var", "let", "true", "false",
      "func", "function", "return"
   );

   /// Names a program must not claim: keywords, host functions and the side names. ///
   private static boolean reserved(final String name) {
      return KEYWORDS.contains(name) || FUNCTIONS.contains(name) || SIDES.contains(name);
   }

   /// The `i`-th token lowercased if it is an identifier, else empty. ///
   private static String word(final List<Tok> t, final int i) {
      return i < t.size() && t.get(i).kind == 'i' ? t.get(i).text.toLowerCase(Locale.ROOT) : "";
   }

   // Structure is recognized first, then every expression is parsed sequentially in its assigned cursor.
   public static Script compile(final String source) throws Error {

      // Checked before splitting, so oversized source is rejected without tokenizing.
      if (source.length() > MAX_SOURCE) error(0, "too_long", String.valueOf(MAX_SOURCE));

      // Keeping trailing empty lines makes line numbers match sourceLine, which splits the same
      // way. A '\r' left at the end of a line is whitespace to the tokenizer.
      final var lines = source.split("\n", -1);

      // split with -1 keeps trailing empty strings, so 300 lines followed by a final newline count
      // as 301 and fail.
      if (lines.length > MAX_LINES) error(0, "too_many_lines", String.valueOf(MAX_LINES));

      final var unit = new Unit();
      final var code = unit.code;

      // Pre-pass: find every declared function and its parameter count FIRST, so a call can precede
      // the declaration in the source.

      for (int n = 0; n < lines.length; n++) {
         final List<Tok> t;
         // A line that fails to tokenize is skipped here; the main pass reaches the same line and
         // reports its error.
         try { t = tokens(lines[n], n + 1); } catch (final Error e) { continue; }   // reported below
         final var w = word(t, 0);
         // The pre-pass checks neither nesting nor reserved names; the main pass does. A repeated
         // name keeps its last count here, and the main pass reports func_twice.
         if ((w.equals("func") || w.equals("function")) && !word(t, 1).isEmpty()) {
            int params = 0;
            // Counts every identifier after the opening parenthesis: `func f(a, b)` gives the
            // tokens func, f, (, a, ",", b, ) and an arity of 2. A malformed header may count
            // wrongly here; the main pass rejects it.
            for (int i = 3; i < t.size(); i++) if (t.get(i).kind == 'i') params++;
            unit.arity.put(word(t, 1), params);
         }
      }

      final java.util.Map<String, Function> functions = new HashMap<>();
      final Deque<Block> blocks = new ArrayDeque<>();

      for (int n = 0; n < lines.length; n++) {

         final var line = n + 1;
         final var t = tokens(lines[n], line);

         // Blank and comment-only lines emit nothing and skip the size check.
         if (t.isEmpty()) continue;
         // Checked before each line. One line can add several instructions (its CALLs plus its
         // own), and the check after the loop catches that overshoot.
         if (code.size() >= MAX_INSTRUCTIONS) error(line, "too_big");

         // Temporaries are numbered from $1 again on each line. A temporary is read only by the
         // instruction of the line that wrote it, so the same names recur on every line.
         unit.temps = 0;
         // First instruction of this line, including any CALLs its expressions emit.
         final var lineStart = code.size();
         final var first = t.get(0);
         // Keywords ignore case. A line starting with anything other than a word falls to the
         // default case and fails as unknown.
         final var w = first.kind == 'i' ? first.text.toLowerCase(Locale.ROOT) : "";
         final var p = new Parser(t, line, 1, unit);

         switch (w) {

            case "func", "function" -> {

               // A function is DECLARED, never run by falling into it: the top level JUMPS over the
               // body, the body is its own code with RET at its last line, and a return in a function
               // returns to wherever it was CALLED from.

               if (!blocks.isEmpty()) error(line, "func_inside");

               final var name = word(t, 1);

               if (name.isEmpty()) error(line, "func_name");
               if (reserved(name)) error(line, "reserved", name);
               if (functions.containsKey(name)) error(line, "func_twice", name);

               // Skips the keyword and the name; a non-word name has already failed as func_name.
               p.at = 2;

               p.expectOp("(");

               final var params = new ArrayList<String>();
               if (!p.isOp(")")) {
                  while (true) {
                     // word() gives an empty text for anything but an identifier, so `func f(1)`
                     // fails as func_param, as does a repeated parameter.
                     final var param = word(t, p.at);
                     if (param.isEmpty()) error(line, "func_param");
                     if (reserved(param)) error(line, "reserved", param);
                     if (params.contains(param)) error(line, "func_param");
                     params.add(param);
                     p.at++;
                     if (p.isOp(",")) {
                        p.at++;
                     } else
                        break;
                  }
               }
               p.expectOp(")");
               p.end();
               if (params.size() > MAX_PARAMS) error(line, "func_params", String.valueOf(MAX_PARAMS));

               // Jump over the body.

               final var over = code.size();
               code.add(new Instr(Op.JMP, line, null, null, null, null));
               // The entry is the first instruction after the JMP. Parameter names are stored
               // lowercased, in an immutable copy.
               functions.put(name, new Function(name, code.size(), List.copyOf(params)));
               // jump is patched at end so it lands after the closing RET; start records the
               // entry.
               blocks.push(new Block(Kind.FUNC, line, over, code.size()));
            }
            case "return" -> {

               // Only inside a function: at the top level `return` has no call to return to.

               var inside = false;
               // Any enclosing function counts, however deeply the return sits inside if or loop
               // blocks.
               for (final var b : blocks) if (b.kind == Kind.FUNC) inside = true;
               if (!inside) error(line, "return_alone");

               // A bare return leaves a null expression.
               final Expr e = p.done() ? null : p.expr();
               p.end();
               code.add(new Instr(Op.RET, line, null, e, null, null));
            }
            case "if" -> {

               // if ... then  accepted and ignored.
               var body = t;

               final var last = body.get(body.size() - 1);

               // A trailing then or do is dropped. If nothing is left after `if`, the parser
               // reports missing_value.
               if (body.size() > 1 && last.kind == 'i' && (last.text.equalsIgnoreCase("then") || last.text.equalsIgnoreCase("do"))) {
                  body = new ArrayList<>(body);
                  body.remove(body.size() - 1);
               }
               final var q = new Parser(body, line, 1, unit);
               final var cond = q.expr();
               q.end();

               final var jz = code.size();

               code.add(new Instr(Op.JZ, line, null, cond, null, null));

               // For an if, start is only passed on by else; an if never jumps back.
               blocks.push(new Block(w.equals("if") ? Kind.IF : Kind.WHILE, line, jz, w.equals("if") ? jz : lineStart));
            }
            case "else" -> {
               p.end();
               // An else following another else finds an ELSE block and fails too.
               if (blocks.isEmpty() || blocks.peek().kind != Kind.IF) error(line, "else_alone");

               final var b = blocks.pop();
               final var jmp = code.size();

               code.add(new Instr(Op.JMP, line, null, null, null, null));   // Over the other branch.
               // The if's JZ now lands on the first instruction of the else branch, past this JMP.
               code.get(b.jump).target = code.size();
               // The new block's jump is this JMP, patched at end to skip the else branch.
               blocks.push(new Block(Kind.ELSE, line, jmp, b.start));
            }
            case "while" -> {
               var body = t;
               final var last = body.get(body.size() - 1);
               if (body.size() > 1 && last.kind == 'i' && (last.text.equalsIgnoreCase("do") || last.text.equalsIgnoreCase("then"))) {
                  body = new ArrayList<>(body);
                  body.remove(body.size() - 1);
               }
               final var q = new Parser(body, line, 1, unit);
               final var cond = q.expr();
               q.end();
               final var jz = code.size();
               code.add(new Instr(Op.JZ, line, null, cond, null, null));
               // The loop restarts at lineStart rather than at the JZ, so CALL instructions
               // emitted for the condition run again on every pass.
               blocks.push(new Block(Kind.WHILE, line, jz, lineStart));
            }
            case "loop" -> {
               p.end();
               // No instruction and a jump of -1: a loop is left only through break, and end never
               // patches its jump.
               blocks.push(new Block(Kind.LOOP, line, -1, code.size()));
            }
            case "end" -> {
               p.end();
               if (blocks.isEmpty()) error(line, "end_alone");

               final var b = blocks.pop();
               if (b.kind == Kind.FUNC) {

                  // The end of a function: leave it, and close the JMP that hopped over the body.

                  code.add(new Instr(Op.RET, line, null, null, null, null));
                  code.get(b.jump).target = code.size();
                  // This break leaves the switch, skipping the loop and break patching below.
                  break;
               }
               if (b.kind == Kind.WHILE || b.kind == Kind.LOOP) {
                  final var back = new Instr(Op.JMP, line, null, null, null, null);
                  back.target = b.start;
                  code.add(back);
               }   // loop has NO jz - only break can leave it
               // Excluding LOOP keeps the index -1 from being patched.
               if (b.kind != Kind.LOOP) code.get(b.jump).target = code.size();
               // Breaks collect only on WHILE and LOOP blocks, so for if and else this list is
               // empty.
               for (final var i : b.breaks) code.get(i).target = code.size(); // break lands here
            }
            case "break" -> {
               p.end();

               Block loop = null;
               // ArrayDeque iterates from the most recently pushed block, so the innermost
               // enclosing loop is taken. The search stops at a function, so a break never jumps
               // out of a body.
               for (final var b : blocks) {
                  if (b.kind == Kind.FUNC) break;   // A break never leaves its own function.
                  if (b.kind == Kind.WHILE || b.kind == Kind.LOOP) {
                     loop = b;
                     break;
                  }
               }
               if (loop == null) error(line, "break_alone");
               // The index of the JMP about to be added.
               loop.breaks.add(code.size());
               code.add(new Instr(Op.JMP, line, null, null, null, null));
            }
            case "wait", "sleep" -> {
               final var e = p.expr();
               p.end();
               code.add(new Instr(Op.WAIT, line, null, e, null, null));
            }
            case "out" -> {
               if (p.done()) error(line, "bad_side");
               final var side = p.expr();
               // Any literal that is not a side name, numbers included, is rejected at compile
               // time; other expressions are left to run time.
               if (side instanceof final Lit l && (!(l.value instanceof final String sw) || !SIDES.contains(sw))) error(
                  line,
                  "bad_side"
               );
               // A keyword, as in `out wait, 1`, reaches here as a variable and is rejected.
               if (side instanceof final Var v && reserved(v.name)) error(line, "bad_side");
               p.expectOp(",");
               final var e = p.expr();
               p.end();
               // The cast holds because any other literal failed above. name carries a fixed side;
               // b carries a side expression.
               final var fixed = side instanceof final Lit l ?
                  (String) l.value :
                  null;
               code.add(new Instr(
                  Op.OUT,
                  line,
                  fixed,
                  e,
                  fixed == null ?
                     side :
                     null,
                  null
               ));   // side: fixed name or expression
            }
            case "set" -> {
               final var name = p.expr();
               p.expectOp(",");
               final var cmd = p.expr();
               p.end();
               code.add(new Instr(Op.SET, line, null, name, cmd, null));
            }
            case "scene" -> {
               final var name = p.expr();
               p.end();
               code.add(new Instr(Op.SCENE, line, null, name, null, null));
            }
            case "print" -> {
               final var list = new ArrayList<Expr>();
               list.add(p.expr());
               while (p.isOp(",")) {
                  p.at++;
                  list.add(p.expr());
               }
               p.end();
               code.add(new Instr(Op.PRINT, line, null, null, null, list));
            }
            case "stop" -> {
               p.end();
               code.add(new Instr(Op.STOP, line, null, null, null, null));
            }
            default -> {
               // A function call alone on a line is a statement.

               if (first.kind == 'i' && t.size() > 1 && t.get(1).kind == 'o' && t.get(1).text.equals("(")) {

                  // Parsing starts at token 0, so the whole line, name included, is one
                  // expression; `f(1) + 2` alone on a line is accepted.
                  final var q = new Parser(t, line, 0, unit);
                  final var e = q.expr();
                  q.end();

                  // A call to one of our own functions has already been emitted as a CALL; any other
                  // call becomes an EVAL, its value discarded.

                  if (e instanceof final Var v && v.name.startsWith("$")) break;   // emitted at the call
                  code.add(new Instr(Op.EVAL, line, null, e, null, null));
                  break;
               }

               // Otherwise the statement is an assignment, optionally after `var` or `let`.

               final var i = w.equals("var") || w.equals("let") ?
                  1 :
                  0;

               // A bare `var`, or a line starting with a non-word, fails here.
               if (i >= t.size() || t.get(i).kind != 'i') error(line, "unknown", first.text);

               // Variable names are stored lowercased.
               final var name = t.get(i).text.toLowerCase(Locale.ROOT);

               if (reserved(name)) error(line, "reserved", name);   // wait = 5

               Expr index = null;
               int eq = i + 1;

               // The index has its own parser, so calls to our functions in the index are emitted
               // before those in the value.
               if (eq < t.size() && t.get(eq).kind == 'o' && t.get(eq).text.equals("[")) {

                  final var q = new Parser(t, line, eq + 1, unit);

                  index = q.expr();

                  q.expectOp("]");

                  // eq moves to the token after the closing bracket.
                  eq = q.at;
               }
               if (eq >= t.size() || t.get(eq).kind != 'o' || !t.get(eq).text.equals("=")) error(
                  line,
                  "unknown",
                  t.get(i).text
               );

               final var q = new Parser(t, line, eq + 1, unit);
               final var e = q.expr();
               q.end();
               code.add(
                  index == null ?
                     new Instr(Op.ASSIGN, line, name, e, null, null) :
                     new Instr(Op.SETINDEX, line, name, index, e, null)
               );
            }
         }
      }
      // Only the innermost unclosed block is reported, at its opening line.
      if (!blocks.isEmpty()) error(blocks.peek().line, "no_end");
      if (code.size() > MAX_INSTRUCTIONS) error(lines.length, "too_big");

      // Name resolution - once every declaration has been seen.

      for (final var in : code) {
         if (in.op != Op.CALL) continue;
         final var f = functions.get(in.name);
         if (f == null) error(in.line, "no_function", in.name);
         in.target = f.entry();
      }

      return new Script(code, functions);
   }

   /// Throws a program error; declared with a result so it can stand in any expression. //
   private static <T> T error(final int line, final String key, final String... args) throws Error {

      // Never returns; the generic result lets callers write error(...) where a value of any type
      // is expected.
      throw new Error(line, key, args);
   }

   /// The source text of one line, trimmed. ///
   public static String sourceLine(final String source, final int line) {
      // A null source or a line below 1 gives an empty text, as does a line past the end.
      if (source == null || line < 1) return "";
      final var lines = source.split("\n", -1);
      // strip also removes a trailing '\r'.
      return line <= lines.length ? lines[line - 1].strip() : "";
   }
}
