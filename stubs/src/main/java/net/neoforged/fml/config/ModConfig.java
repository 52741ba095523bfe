// Stand-in for FML's ModConfig: one registered config file (type, spec, file name).
package net.neoforged.fml.config;

import java.util.Locale;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }
}
