// Stand-in host side of CC: Tweaked (not a CC class): finds a block's peripheral and calls its @LuaFunction methods by name with Lua-style values.
package host.compat;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CcHost {
    private CcHost() {}

    /** A call's outcome: the returned value, or the LuaException message (value null then). */
    public record Result(Object value, String error) {}

    /** The peripheral a block offers on a side (null side: any), or null. */
    public static IPeripheral peripheral(Level level, BlockPos pos, Direction side) {
        return level.getCapability(PeripheralCapability.get(), pos, side);
    }

    public static Result call(IPeripheral p, String method, Object... args) throws ReflectiveOperationException {
        Method m = find(p.getClass(), method);
        if (m == null) return new Result(null, "No such method " + method);
        Class<?>[] types = m.getParameterTypes();
        Object[] call = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                Object lua = toLua(i < args.length ? args[i] : null);
                call[i] = argument(types[i], lua, i + 1);
            }
            // The result is returned as is, on the calling thread. CC:Tweaked would unpack an
            // Object[] or MethodResult and run mainThread functions on the server thread.
            return new Result(m.invoke(p, call), null);
        } catch (LuaException e) {
            return new Result(null, e.getMessage());
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof LuaException le) return new Result(null, le.getMessage());
            throw e;
        }
    }

    private static Method find(Class<?> type, String name) {
        for (Method m : type.getMethods()) {
            LuaFunction f = m.getAnnotation(LuaFunction.class);
            if (f == null) continue;
            if (f.value().length == 0 ? m.getName().equals(name) : Arrays.asList(f.value()).contains(name)) return m;
        }
        return null;
    }

    /** Java values as CC hands them over: numbers become Double, lists become tables keyed 1.0, 2.0, ... */
    private static Object toLua(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof List<?> l) {
            Map<Object, Object> t = new HashMap<>();
            for (int i = 0; i < l.size(); i++) t.put((double) (i + 1), toLua(l.get(i)));
            return t;
        }
        if (v instanceof Map<?, ?> m) {
            Map<Object, Object> t = new HashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) t.put(toLua(e.getKey()), toLua(e.getValue()));
            return t;
        }
        return v;
    }

    private static Object argument(Class<?> type, Object v, int index) throws LuaException {
        if (type == Object.class) return v;
        if (type == String.class) {
            if (v instanceof String s) return s;
            throw bad(index, "string", v);
        }
        if (type == boolean.class || type == Boolean.class) {
            if (v instanceof Boolean b) return b;
            throw bad(index, "boolean", v);
        }
        if (type == double.class || type == int.class || type == long.class
                || type == Double.class || type == Integer.class || type == Long.class) {
            if (!(v instanceof Number n)) throw bad(index, "number", v);
            if (type == double.class || type == Double.class) return n.doubleValue();
            // NaN or infinity is cast here instead of rejected. CC:Tweaked raises a bad-argument
            // error for non-finite numbers.
            if (type == int.class || type == Integer.class) return (int) n.doubleValue();
            return (long) n.doubleValue();
        }
        if (type == Map.class) {
            if (v instanceof Map<?, ?> m) return m;
            throw bad(index, "table", v);
        }
        // Other types, such as IArguments, ILuaContext or Optional, get the raw value, whereas
        // CC:Tweaked supplies those itself.
        return v;
    }

    private static LuaException bad(int index, String expected, Object got) {
        String kind = got == null ? "nil" : got instanceof Number ? "number" : got instanceof String ? "string"
                : got instanceof Boolean ? "boolean" : got instanceof Map ? "table" : got.getClass().getSimpleName();
        return new LuaException("bad argument #" + index + " (" + expected + " expected, got " + kind + ")");
    }
}
