/*
 * Shows laptop, charger and power box status in the Jade look-at tooltip, split between server and
 * client. register ties each provider's appendServerData to a block entity class, so the server
 * fills a CompoundTag for the block being looked at. registerClient ties the same provider
 * instance to the block class, so appendTooltip later reads that tag on the client. getUid links
 * the two halves, and the keys written in appendServerData must match the ones read in
 * appendTooltip.
 */
package com.ralberen.laptopmod.compat;

import com.ralberen.laptopmod.block.ChargerBlock;
import com.ralberen.laptopmod.block.ChargerBlockEntity;
import com.ralberen.laptopmod.block.LaptopBlock;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.LaptopStorage;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade HUD: point at a laptop, charger, or power box to see its
 * running state, battery level and storage fill, or the stored power.
 */
@WailaPlugin
public class LaptopJadePlugin implements IWailaPlugin {

    /**
     * Builds provider ids under the laptopmod namespace, e.g. id("charger") gives
     * laptopmod:charger.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("laptopmod", path);
    }

    @Override
    public void register(IWailaCommonRegistration registration) {
        // The same enum singleton is registered here and in registerClient, so its server data and
        // tooltip share one uid.
        registration.registerBlockDataProvider(ComputerProvider.INSTANCE, LaptopBlockEntity.class);
        registration.registerBlockDataProvider(ChargerProvider.INSTANCE, ChargerBlockEntity.class);
        registration.registerBlockDataProvider(PowerProvider.INSTANCE, PowerBoxBlock.PowerBoxEntity.class);
        JadeDevices.registerCommon(registration);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerBlockComponent(ComputerProvider.INSTANCE, LaptopBlock.class);
        registration.registerBlockComponent(ChargerProvider.INSTANCE, ChargerBlock.class);
        registration.registerBlockComponent(PowerProvider.INSTANCE, PowerBoxBlock.class);
        JadeDevices.registerClient(registration);
    }

    /** Percent text coloured red when low, gold when medium, green otherwise. */
    private static Component percent(String key, int value) {
        // Thresholds are inclusive: 15 is red, 16 to 40 is gold, and 41 and above is green. The
        // value is also passed to the translation as its argument.
        ChatFormatting color = value <= 15 ? ChatFormatting.RED
                : value <= 40 ? ChatFormatting.GOLD : ChatFormatting.GREEN;
        return Component.translatable(key, value).withStyle(color);
    }

    /**
     * Laptop tooltip: whether the machine runs, battery charge if a battery is fitted, and storage
     * fill.
     */
    enum ComputerProvider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public ResourceLocation getUid() {
            return LaptopJadePlugin.id("computer");
        }

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            // Returns without writing anything when the block has no laptop entity or holds no
            // computer item, so the client finds no "has" flag and shows nothing.
            if (!(accessor.getBlockEntity() instanceof LaptopBlockEntity be)
                    || !(be.getComputer().getItem() instanceof ComputerItem)) return;
            ItemStack computer = be.getComputer();
            NonNullList<ItemStack> parts = LaptopStorage.readParts(computer);
            int capacity = LaptopStorage.capacity(parts);
            data.putBoolean("has", true);
            data.putBoolean("running", be.isRunning());
            // Slot 4 holds the battery; -1 means none installed.
            data.putInt("battery", parts.get(4).isEmpty() ? -1
                    : LaptopStorage.batteryPercent(parts.get(4)));
            // Fill compares the items stored on the computer stack against the capacity its parts
            // give, both worked out by LaptopStorage.
            data.putInt("fill", LaptopStorage.fillPercent(LaptopStorage.usedItems(computer), capacity));
        }

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag data = accessor.getServerData();
            // getBoolean yields false for a missing key, so an empty tag from the early return in
            // appendServerData skips the whole tooltip.
            if (!data.getBoolean("has")) return;
            tooltip.add(Component.translatable(data.getBoolean("running")
                            ? "jade.laptopmod.running" : "jade.laptopmod.off")
                    .withStyle(data.getBoolean("running") ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            // The -1 sentinel from appendServerData hides the battery line, while 0 still shows as
            // a red 0 percent.
            if (data.getInt("battery") >= 0) {
                tooltip.add(LaptopJadePlugin.percent("jade.laptopmod.battery", data.getInt("battery")));
            }
            tooltip.add(Component.translatable("jade.laptopmod.storage", data.getInt("fill"))
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    /**
     * Charger tooltip: the battery of the docked laptop, or an empty notice.
     */
    enum ChargerProvider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public ResourceLocation getUid() {
            return LaptopJadePlugin.id("charger");
        }

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            if (!(accessor.getBlockEntity() instanceof ChargerBlockEntity be)) return;
            // The battery value is written even when no laptop is present; the client reads it
            // only when loaded is true.
            data.putBoolean("loaded", !be.getLaptop().isEmpty());
            data.putInt("battery", be.laptopPercent());
            data.putInt("energy", be.energy.getEnergyStored());
        }

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag data = accessor.getServerData();
            // If the server sent no data, loaded reads as false and the empty line is shown.
            if (data.getBoolean("loaded")) {
                tooltip.add(LaptopJadePlugin.percent("jade.laptopmod.battery", data.getInt("battery")));
            } else {
                tooltip.add(Component.translatable("jade.laptopmod.empty").withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /**
     * Power box tooltip showing stored energy as a percentage of capacity.
     */
    enum PowerProvider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public ResourceLocation getUid() {
            return LaptopJadePlugin.id("power");
        }

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            if (!(accessor.getBlockEntity() instanceof PowerBoxBlock.PowerBoxEntity be)) return;
            // The percentage is worked out on the server from stored and maximum energy, so only
            // one integer travels to the client.
            data.putInt("percent", LaptopStorage.percent(be.energy.getEnergyStored(),
                    be.energy.getMaxEnergyStored()));
        }

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag data = accessor.getServerData();
            // Checking contains avoids showing a 0 percent line when the server wrote nothing,
            // since getInt returns 0 for a missing key.
            if (data.contains("percent")) {
                tooltip.add(LaptopJadePlugin.percent("jade.laptopmod.power", data.getInt("percent")));
            }
        }
    }
}
