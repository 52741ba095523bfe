// Stand-in for Minecraft's LanguageManager (net.minecraft.client.resources.language): the selected language code.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }
}
