// Stand-in for Jade's IJadeProvider (snownee.jade.api): a provider with a unique id.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public interface IJadeProvider {
    ResourceLocation getUid();
}
