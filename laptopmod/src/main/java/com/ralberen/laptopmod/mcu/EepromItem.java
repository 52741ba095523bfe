/*
 * Defines the EEPROM chip item, whose flashed state is a Program record held in the PROGRAM data
 * component. A blank chip simply lacks that component: program() returns null for it, and write()
 * sets it. The tooltip and the enchantment glint both depend only on whether the component is
 * present. CODEC serves saved data and STREAM_CODEC the network, each carrying a name and a
 * source.
 */
package com.ralberen.laptopmod.mcu;

import com.ralberen.laptopmod.registry.ModComponents;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A blank EEPROM chip and the same chip after it has been flashed. The program travels
 * in a data component, so presence alone makes the item shine.
 */
public class EepromItem extends Item {
    /**
     * Both fields are required strings in CODEC; STREAM_CODEC writes the name and then the source
     * as UTF-8 strings.
     */
    public record Program(String name, String source) {
        public static final Codec<Program> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(Program::name),
            Codec.STRING.fieldOf("source").forGetter(Program::source)
        ).apply(i, Program::new));
        public static final StreamCodec<RegistryFriendlyByteBuf, Program> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, Program::name,
                ByteBufCodecs.STRING_UTF8, Program::source, Program::new);
    }

    public EepromItem(Properties properties) {
        // Chips stack up to 16, which is why flashing splits a single chip off a stack.
        super(properties.stacksTo(16));
    }

    /**
     * Null means a blank chip; the IDE relies on this to count blank and written chips and to
     * choose one to flash.
     */
    public static @Nullable Program program(ItemStack stack) {
        return stack.get(ModComponents.PROGRAM.get());
    }

    /**
     * Setting the component replaces any program already on the stack. It acts on the whole stack,
     * so callers write to a count-1 copy.
     */
    public static void write(ItemStack stack, String name, String source) {
        stack.set(ModComponents.PROGRAM.get(), new Program(name, source));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Program p = program(stack);
        if (p == null) {
            tooltip.add(Component.translatable("tooltip.laptopmod.eeprom").withStyle(ChatFormatting.GRAY));
        } else {
            // Lines are counted with a split limit of -1, so an empty source shows 1 line and a
            // trailing newline adds one.
            tooltip.add(Component.translatable("tooltip.laptopmod.eeprom.program", p.name(),
                    p.source().split("\n", -1).length).withStyle(ChatFormatting.AQUA));
        }
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint shows whenever a program is present, even one with empty source.
        return program(stack) != null;
    }
}
