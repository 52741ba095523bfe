// Stand-in for Minecraft's WrittenBookContent (net.minecraft.world.item.component): a written book's title, author and pages.
package net.minecraft.world.item.component;

import java.util.List;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.network.Filterable;

public record WrittenBookContent(Filterable<String> title, String author, int generation,
                                 List<Filterable<Component>> pages, boolean resolved) {
    /**
     * The title codec here takes strings of any length, whereas Minecraft's codec limits titles to
     * 32 characters, the same limit the stream codec below keeps.
     */
    public static final Codec<WrittenBookContent> CODEC = RecordCodecBuilder.create(i -> i.group(
            Filterable.codec(Codec.STRING).fieldOf("title").forGetter(WrittenBookContent::title),
            Codec.STRING.fieldOf("author").forGetter(WrittenBookContent::author),
            Codec.intRange(0, 3).optionalFieldOf("generation", 0).forGetter(WrittenBookContent::generation),
            Filterable.codec(ComponentSerialization.CODEC).listOf().optionalFieldOf("pages", List.of())
                    .forGetter(WrittenBookContent::pages),
            Codec.BOOL.optionalFieldOf("resolved", false).forGetter(WrittenBookContent::resolved)
    ).apply(i, WrittenBookContent::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, WrittenBookContent> STREAM_CODEC = StreamCodec.composite(
            Filterable.streamCodec(ByteBufCodecs.stringUtf8(32)), WrittenBookContent::title,
            ByteBufCodecs.STRING_UTF8, WrittenBookContent::author,
            ByteBufCodecs.VAR_INT, WrittenBookContent::generation,
            Filterable.streamCodec(ComponentSerialization.STREAM_CODEC).apply(ByteBufCodecs.list()), WrittenBookContent::pages,
            ByteBufCodecs.BOOL, WrittenBookContent::resolved,
            WrittenBookContent::new);
}
