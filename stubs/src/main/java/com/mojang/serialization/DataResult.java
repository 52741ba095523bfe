// Stand-in for DataFixerUpper's DataResult (com.mojang.serialization): a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Carries no Lifecycle, unlike DataFixerUpper's DataResult, whose results also hold one (stable,
 * experimental or deprecated) and which offers lifecycle and setLifecycle.
 */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
    static <R> DataResult<R> success(R value) {
        return new Success<>(value);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message, Optional.empty());
    }

    static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new Error<>(message, Optional.of(partial));
    }

    Optional<R> result();

    Optional<Error<R>> error();

    <U> DataResult<U> map(Function<? super R, ? extends U> f);

    <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> f);

    DataResult<R> mapError(UnaryOperator<String> f);

    default boolean isError() { return this instanceof Error; }

    default Optional<R> resultOrPartial() {
        return this instanceof Error<R> e ? e.partialValue() : result();
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Error<R> e) throw exception.apply(e.message());
        return ((Success<R>) this).value();
    }

    record Success<R>(R value) implements DataResult<R> {
        @Override public Optional<R> result() { return Optional.of(value); }

        @Override public Optional<Error<R>> error() { return Optional.empty(); }

        @Override public <U> DataResult<U> map(Function<? super R, ? extends U> f) { return new Success<>(f.apply(value)); }

        @Override public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> f) { return f.apply(value); }

        @Override public DataResult<R> mapError(UnaryOperator<String> f) { return this; }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }

        @Override public Optional<R> result() { return Optional.empty(); }

        @Override public Optional<Error<R>> error() { return Optional.of(this); }

        @Override public <U> DataResult<U> map(Function<? super R, ? extends U> f) {
            return new Error<>(messageSupplier, partialValue.map(f));
        }

        @Override public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> f) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty());
            DataResult<U> next = f.apply(partialValue.get());
            Supplier<String> msg = next instanceof Error<U> e ? () -> messageSupplier.get() + "; " + e.message() : messageSupplier;
            return new Error<>(msg, next.resultOrPartial());
        }

        @Override public DataResult<R> mapError(UnaryOperator<String> f) {
            return new Error<>(() -> f.apply(messageSupplier.get()), partialValue);
        }

        @Override public String toString() { return "DataResult.Error['" + message() + "']"; }
    }
}
