// Stand-in for JEI's IDrawable (mezz.jei.api.gui.drawable): something of a fixed size drawn at a position.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
}
