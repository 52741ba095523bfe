/*
 * Adds Jade tooltips for computer, charger and power box blocks. Each provider enum has a single
 * constant used for both steps. Its appendServerData runs against the block entity and packs a few
 * values into a CompoundTag, and its appendTooltip later reads that tag back, so the tag keys in
 * each pair must match. Common registration binds each provider to a block entity class for data
 * collection, and client registration binds the same instance to the block class for display. All
 * percentage lines share one colour scale through the percent helper.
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/** Jade tooltips: hover a computer, charger, or power box. */
@WailaPlugin
public class LaptopJadePlugin implements IWailaPlugin {
    /**
     * Gives each provider a uid in the laptopmod namespace; the paths used are computer, charger
     * and power.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("laptopmod", path);
    }

    @Override
    public void register(IWailaCommonRegistration registration) {
        registration.registerBlockDataProvider(ComputerProvider.INSTANCE, LaptopBlockEntity.class);
        registration.registerBlockDataProvider(ChargerProvider.INSTANCE, ChargerBlockEntity.class);
        registration.registerBlockDataProvider(PowerProvider.INSTANCE, PowerBoxBlock.PowerBoxEntity.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerBlockComponent(ComputerProvider.INSTANCE, LaptopBlock.class);
        registration.registerBlockComponent(ChargerProvider.INSTANCE, ChargerBlock.class);
        registration.registerBlockComponent(PowerProvider.INSTANCE, PowerBoxBlock.class);
    }

    /**
     * Same cut-offs as the terminal's energy bar: red at 15 or less, gold up to 40, green above.
     */
    private static Component percent(String key, int value) {
        ChatFormatting color = value <= 15 ? ChatFormatting.RED
                : value <= 40 ? ChatFormatting.GOLD : ChatFormatting.GREEN;
        return Component.translatable(key, value).withStyle(color);
    }

    enum ComputerProvider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public ResourceLocation getUid() {
            return id("computer");
        }

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            // Writes nothing unless the block entity holds a ComputerItem; "has" is then missing,
            // getBoolean reads it as false, and the tooltip stays blank.
            if (!(accessor.getBlockEntity() instanceof LaptopBlockEntity be)
                    || !(be.getComputer().getItem() instanceof ComputerItem)) {
                return;
            }
            var computer = be.getComputer();
            var parts = LaptopStorage.readParts(computer);
            int capacity = LaptopStorage.capacity(parts);
            data.putBoolean("has", true);
            data.putBoolean("running", be.isRunning());
            // Part slot 4 holds the battery.
            data.putInt("battery", parts.get(4).isEmpty() ? -1
                    : LaptopStorage.batteryPercent(parts.get(4)));
            // Storage fill is worked out from the used items against the total capacity of the
            // installed parts.
            data.putInt("fill", LaptopStorage.fillPercent(
                    LaptopStorage.usedItems(computer), capacity));
        }

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag data = accessor.getServerData();
            if (!data.getBoolean("has")) {
                return;
            }
            // The running flag picks both the text key and the colour: green when running, grey
            // when off.
            tooltip.add(Component.translatable(data.getBoolean("running")
                            ? "jade.laptopmod.running" : "jade.laptopmod.off")
                    .withStyle(data.getBoolean("running") ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            if (data.getInt("battery") >= 0) {
                tooltip.add(percent("jade.laptopmod.battery", data.getInt("battery")));
            }
            tooltip.add(Component.translatable("jade.laptopmod.storage", data.getInt("fill"))
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    enum ChargerProvider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public ResourceLocation getUid() {
            return id("charger");
        }

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            if (!(accessor.getBlockEntity() instanceof ChargerBlockEntity be)) {
                return;
            }
            // The battery percent is written even when no laptop is loaded, but the tooltip reads
            // it only when "loaded" is true and otherwise shows the empty line.
            data.putBoolean("loaded", !be.getLaptop().isEmpty());
            data.putInt("battery", be.laptopPercent());
            data.putInt("energy", be.energy.getEnergyStored());
        }

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag data = accessor.getServerData();
            if (data.getBoolean("loaded")) {
                tooltip.add(percent("jade.laptopmod.battery", data.getInt("battery")));
            } else {
                tooltip.add(Component.translatable("jade.laptopmod.empty")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    enum PowerProvider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public ResourceLocation getUid() {
            return id("power");
        }

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            // The key is written only for a power box entity, so a missing tag means no data.
            if (accessor.getBlockEntity() instanceof PowerBoxBlock.PowerBoxEntity be) {
                data.putInt("percent", LaptopStorage.percent(be.energy.getEnergyStored(),
                        be.energy.getMaxEnergyStored()));
            }
        }

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag data = accessor.getServerData();
            // Checks contains rather than relying on getInt, which returns 0 for a missing key and
            // would show a false 0 % reading.
            if (data.contains("percent")) {
                tooltip.add(percent("jade.laptopmod.power", data.getInt("percent")));
            }
        }
    }
}
