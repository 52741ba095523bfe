// Stand-in for JEI's IJeiHelpers (mezz.jei.api.helpers): access to JEI's helpers.
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
