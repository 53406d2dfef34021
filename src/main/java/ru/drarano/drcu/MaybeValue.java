/*
 * Immutable holder for one optional non-null value, shaped like java.util.Optional; all empty
 * holders share a single instance, and equality compares the held values.
 */
package ru.drarano.drcu;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class MaybeValue<T> {

    private final T value;
    private static final MaybeValue<?> EMPTY = new MaybeValue<>();

    private MaybeValue() {
        this.value = null;
    }

    public static <T> MaybeValue<T> empty() {
        // The unchecked cast holds because the shared instance carries no value of any type.
        return (MaybeValue<T>) EMPTY;
    }

    private MaybeValue(T value) {
        // of(null) throws NullPointerException; ofNullable is the entry for values that may be
        // absent.
        this.value = Objects.requireNonNull(value);
    }

    public static <T> MaybeValue<T> of(T value) {
        return new MaybeValue<>(value);
    }

    public static <T> MaybeValue<T> ofNullable(T value) {
        return value == null ? empty() : of(value);
    }


    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof MaybeValue<?>)) {
            return false;
        }

        MaybeValue<?> maybeValue = (MaybeValue<?>) o;

        // Two empty holders compare equal, as do two holding equal values.
        return Objects.equals(value, maybeValue.value);
    }

    public int hashCode() {
        return Objects.hashCode(value);
    }

    public String toString() {
        return value != null
                ? String.format("Optional[%s]", value)
                : "Optional.empty";
    }

}
