// Stand-in for Jade's ITooltip (snownee.jade.api): the lines of a tooltip being built.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

public interface ITooltip {
    void add(Component component);
}
