// Stand-in for Jade's IPluginConfig (snownee.jade.api.config): per-provider on/off switches (all on here).
package snownee.jade.api.config;

public interface IPluginConfig {
}
