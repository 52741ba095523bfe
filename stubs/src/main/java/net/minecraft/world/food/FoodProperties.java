// Stand-in for Minecraft's FoodProperties (net.minecraft.world.food): the FOOD component of edible items.
package net.minecraft.world.food;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
    public static final Codec<FoodProperties> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("nutrition").forGetter(FoodProperties::nutrition),
            Codec.FLOAT.fieldOf("saturation").forGetter(FoodProperties::saturation),
            Codec.BOOL.optionalFieldOf("can_always_eat", false).forGetter(FoodProperties::canAlwaysEat)
    ).apply(i, FoodProperties::new));
    public static final StreamCodec<ByteBuf, FoodProperties> DIRECT_STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, FoodProperties::nutrition,
            ByteBufCodecs.FLOAT, FoodProperties::saturation,
            ByteBufCodecs.BOOL, FoodProperties::canAlwaysEat,
            FoodProperties::new);
}
