// Stand-in for Minecraft's ComponentContents (net.minecraft.network.chat): the own content of one text node.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    /** Hands this node's own text (without siblings) to the consumer as styled parts. */
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
