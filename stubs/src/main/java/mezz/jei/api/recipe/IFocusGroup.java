// Stand-in for JEI's IFocusGroup (mezz.jei.api.recipe): what the player looked up (the host passes none).
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
