// Stand-in for CC: Tweaked's LuaException (dan200.computercraft.api.lua): an error reported back to the Lua caller.
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    public LuaException(String message) { super(message); }
}
