/*
 * A client-only mod entry point that lets the mod list open NeoForge's generic configuration
 * screen for this mod.
 */
package com.ralberen.laptopmod.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = "laptopmod", dist = Dist.CLIENT)
public final class LaptopModClient {

    public LaptopModClient(ModContainer container) {
        // The cast gives the constructor reference its IConfigScreenFactory target type.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) ConfigurationScreen::new);
    }
}
