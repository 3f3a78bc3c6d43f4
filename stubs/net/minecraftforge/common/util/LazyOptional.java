// Stand-in for Forge's net.minecraftforge.common.util.LazyOptional, for corpsebound's build and runs.
package net.minecraftforge.common.util;

import java.util.Optional;

public class LazyOptional<T> {
    private static final LazyOptional<?> EMPTY = new LazyOptional<>();

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    public Optional<T> resolve() {
        return Optional.empty();
    }
}
