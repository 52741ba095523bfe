// Stand-in for Minecraft's NbtOps (net.minecraft.nbt): DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override public Tag createNumeric(Number n) { return DoubleTag.valueOf(n.doubleValue()); }

    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }

    @Override public Tag createShort(short v) { return ShortTag.valueOf(v); }

    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }

    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }

    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }

    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }

    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }

    @Override public Tag createString(String v) { return StringTag.valueOf(v); }

    /** Bytes, ints or longs alone become an array tag; other lists hold one tag type, mixed types each wrapped in a compound under "". */
    @Override public Tag createList(Stream<Tag> elements) {
        List<Tag> all = elements.toList();
        long kinds = all.stream().map(Tag::getId).distinct().count();
        if (kinds == 1 && all.get(0) instanceof NumericTag) {
            switch (all.get(0).getId()) {
                case Tag.TAG_BYTE -> {
                    byte[] b = new byte[all.size()];
                    for (int i = 0; i < b.length; i++) b[i] = ((NumericTag) all.get(i)).getAsByte();
                    return new ByteArrayTag(b);
                }
                case Tag.TAG_INT -> {
                    return new IntArrayTag(all.stream().mapToInt(t -> ((NumericTag) t).getAsInt()).toArray());
                }
                case Tag.TAG_LONG -> {
                    return new LongArrayTag(all.stream().mapToLong(t -> ((NumericTag) t).getAsLong()).toArray());
                }
                default -> { }
            }
        }
        ListTag list = new ListTag();
        for (Tag t : all) {
            // A compound that is already a single entry under "" is added unwrapped in this stub,
            // so getStream later unwraps it to its inner tag; the game wraps such a compound
            // again.
            if (kinds > 1 && !(t instanceof CompoundTag)) {
                CompoundTag w = new CompoundTag();
                w.put("", t);
                list.add(w);
            } else {
                list.add(t);
            }
        }
        return list;
    }

    @Override public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag c = new CompoundTag();
        map.forEach((k, v) -> c.put(k.getAsString(), v));
        return c;
    }

    @Override public Tag createByteList(ByteBuffer bytes) {
        byte[] b = new byte[bytes.limit()];
        for (int i = 0; i < b.length; i++) b[i] = bytes.get(i);
        return new ByteArrayTag(b);
    }

    @Override public Tag createIntList(IntStream values) { return new IntArrayTag(values.toArray()); }

    @Override public Tag createLongList(LongStream values) { return new LongArrayTag(values.toArray()); }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) {
            return DataResult.success(l.stream().map(t -> t instanceof CompoundTag c && c.size() == 1 && c.contains("") ? c.get("") : t));
        }
        if (input instanceof CollectionTag<?> c) return DataResult.success(c.stream().map(t -> (Tag) t));
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsIntArray()));
        return DynamicOps.super.getIntStream(input);
    }

    @Override public DataResult<Map<Tag, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<Tag, Tag> m = new LinkedHashMap<>();
        for (String k : c.getAllKeys()) m.put(StringTag.valueOf(k), c.get(k));
        return DataResult.success(m);
    }

    @Override public <U> U convertTo(DynamicOps<U> out, Tag input) {
        if (out instanceof NbtOps) {
            @SuppressWarnings("unchecked") U same = (U) input.copy();
            return same;
        }
        return switch (input) {
            case EndTag e -> out.empty();
            case ByteTag t -> out.createByte(t.getAsByte());
            case ShortTag t -> out.createShort(t.getAsShort());
            case IntTag t -> out.createInt(t.getAsInt());
            case LongTag t -> out.createLong(t.getAsLong());
            case FloatTag t -> out.createFloat(t.getAsFloat());
            case DoubleTag t -> out.createDouble(t.getAsDouble());
            case StringTag t -> out.createString(t.getAsString());
            case ByteArrayTag t -> out.createByteList(ByteBuffer.wrap(t.getAsByteArray()));
            case IntArrayTag t -> out.createIntList(IntStream.of(t.getAsIntArray()));
            case LongArrayTag t -> out.createLongList(LongStream.of(t.getAsLongArray()));
            case ListTag t -> out.createList(getStream(t).getOrThrow().map(e -> convertTo(out, e)));
            case CompoundTag t -> {
                Map<U, U> m = new LinkedHashMap<>();
                for (String k : t.getAllKeys()) m.put(out.createString(k), convertTo(out, t.get(k)));
                yield out.createMap(m);
            }
            default -> throw new IllegalArgumentException("Unknown tag " + input);
        };
    }

    @Override public String toString() { return "NBT"; }
}
