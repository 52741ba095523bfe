// Stand-in for CC: Tweaked's @LuaFunction (dan200.computercraft.api.lua): marks a peripheral method callable from Lua.
package dan200.computercraft.api.lua;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LuaFunction {
    /** Lua names; empty means the Java method name. */
    String[] value() default {};

    /** Run on the server thread (the stand-in always runs at once). */
    boolean mainThread() default false;
}
