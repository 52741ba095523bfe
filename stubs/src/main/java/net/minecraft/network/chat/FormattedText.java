// Stand-in for Minecraft's FormattedText (net.minecraft.network.chat): text made of styled parts that can be visited.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** Hands each styled part in order to the consumer; stops at the first non-empty answer. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    /** The plain text of all parts. */
    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((s, text) -> { sb.append(text); return Optional.empty(); }, Style.EMPTY);
        return sb.toString();
    }

    static FormattedText of(String text) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) { return consumer.accept(style, text); }
        };
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
