// Stand-in for Minecraft's Utf8String (net.minecraft.network): length-prefixed UTF-8 strings with a character limit.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public final class Utf8String {
    private Utf8String() {}

    public static String read(ByteBuf buf, int maxLength) {
        int maxBytes = maxLength * 3;
        int len = VarInt.read(buf);
        if (len > maxBytes) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + maxBytes + ")");
        if (len < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        if (len > buf.readableBytes()) throw new DecoderException("Not enough bytes in buffer, expected " + len + ", but got " + buf.readableBytes());
        String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + len);
        if (s.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public static void write(ByteBuf buf, CharSequence s, int maxLength) {
        if (s.length() > maxLength) throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] b = s.toString().getBytes(StandardCharsets.UTF_8);
        if (b.length > maxLength * 3) throw new EncoderException("String too big (was " + b.length + " bytes encoded, max " + maxLength * 3 + ")");
        VarInt.write(buf, b.length);
        buf.writeBytes(b);
    }

    /** Thrown when a buffer does not hold what the reader expects. */
    public static final class DecoderException extends RuntimeException {
        /**
         * Minecraft throws netty's DecoderException and EncoderException here; these nested
         * classes are unrelated types, so a catch for netty's exceptions misses them.
         */
        public DecoderException(String message) { super(message); }
    }

    /** Thrown when a value does not fit the wire limits. */
    public static final class EncoderException extends RuntimeException {
        public EncoderException(String message) { super(message); }
    }
}
