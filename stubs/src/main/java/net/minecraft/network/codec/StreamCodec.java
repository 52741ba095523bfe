// Stand-in for Minecraft's StreamCodec (net.minecraft.network.codec): paired buffer encoder and decoder.
package net.minecraft.network.codec;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Only of, map, cast, apply and composite with one to five parts are here; the Function3 to
 * Function5 types are nested in this interface, whereas Minecraft's composites take the
 * DataFixerUpper function types.
 */
public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public V decode(B buf) { return decoder.decode(buf); }

            @Override public void encode(B buf, V value) { encoder.encode(buf, value); }
        };
    }

    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return of((buf, o) -> self.encode(buf, from.apply(o)), buf -> to.apply(self.decode(buf)));
    }

    /** The same codec, typed for a narrower buffer class. */
    @SuppressWarnings("unchecked")
    default <S extends B> StreamCodec<S, V> cast() {
        return (StreamCodec<S, V>) this;
    }

    default <S> StreamCodec<B, S> apply(CodecOperation<B, V, S> op) {
        return op.apply(this);
    }

    interface CodecOperation<B, S, T> {
        StreamCodec<B, T> apply(StreamCodec<B, S> codec);
    }

    interface Function3<T1, T2, T3, R> { R apply(T1 t1, T2 t2, T3 t3); }

    interface Function4<T1, T2, T3, T4, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4); }

    interface Function5<T1, T2, T3, T4, T5, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5); }

    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, Function<T1, C> f) {
        return of((buf, v) -> c1.encode(buf, g1.apply(v)), buf -> f.apply(c1.decode(buf)));
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
                                                      StreamCodec<? super B, T2> c2, Function<C, T2> g2,
                                                      BiFunction<T1, T2, C> f) {
        return parts(Arrays.asList(c1, c2), Arrays.asList(g1, g2), p -> f.apply((T1) p[0], (T2) p[1]));
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
                                                          StreamCodec<? super B, T2> c2, Function<C, T2> g2,
                                                          StreamCodec<? super B, T3> c3, Function<C, T3> g3,
                                                          Function3<T1, T2, T3, C> f) {
        return parts(Arrays.asList(c1, c2, c3), Arrays.asList(g1, g2, g3),
                p -> f.apply((T1) p[0], (T2) p[1], (T3) p[2]));
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
                                                              StreamCodec<? super B, T2> c2, Function<C, T2> g2,
                                                              StreamCodec<? super B, T3> c3, Function<C, T3> g3,
                                                              StreamCodec<? super B, T4> c4, Function<C, T4> g4,
                                                              Function4<T1, T2, T3, T4, C> f) {
        return parts(Arrays.asList(c1, c2, c3, c4), Arrays.asList(g1, g2, g3, g4),
                p -> f.apply((T1) p[0], (T2) p[1], (T3) p[2], (T4) p[3]));
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
                                                                  StreamCodec<? super B, T2> c2, Function<C, T2> g2,
                                                                  StreamCodec<? super B, T3> c3, Function<C, T3> g3,
                                                                  StreamCodec<? super B, T4> c4, Function<C, T4> g4,
                                                                  StreamCodec<? super B, T5> c5, Function<C, T5> g5,
                                                                  Function5<T1, T2, T3, T4, T5, C> f) {
        return parts(Arrays.asList(c1, c2, c3, c4, c5), Arrays.asList(g1, g2, g3, g4, g5),
                p -> f.apply((T1) p[0], (T2) p[1], (T3) p[2], (T4) p[3], (T5) p[4]));
    }

    /** The composites: each part encoded from the value in order, then decoded in the same order and joined by make. */
    @SuppressWarnings("unchecked")
    private static <B, C> StreamCodec<B, C> parts(List<StreamCodec<? super B, ?>> codecs, List<Function<C, ?>> getters,
                                                  Function<Object[], C> make) {
        return of((buf, v) -> {
            for (int i = 0; i < codecs.size(); i++)
                ((StreamCodec<? super B, Object>) codecs.get(i)).encode(buf, getters.get(i).apply(v));
        }, buf -> {
            Object[] p = new Object[codecs.size()];
            for (int i = 0; i < p.length; i++) p[i] = codecs.get(i).decode(buf);
            return make.apply(p);
        });
    }
}
