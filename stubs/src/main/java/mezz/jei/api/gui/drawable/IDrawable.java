// Stand-in for JEI's IDrawable (mezz.jei.api.gui.drawable): something of a fixed size drawn at a position.
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphics;

public interface IDrawable {
    int getWidth();

    int getHeight();

    void draw(GuiGraphics graphics, int x, int y);
}
