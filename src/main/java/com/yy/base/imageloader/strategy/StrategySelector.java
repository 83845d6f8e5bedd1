package com.yy.base.imageloader.strategy;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one instance of each strategy class for the whole process, so every load shares the
 * state the strategy learns.
 */
public class StrategySelector {
    private static final ConcurrentHashMap<Class<?>, IStrategySelector<?, ?, ?, ?>> sSelectors =
            new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends IStrategySelector<?, ?, ?, ?>> T getStrategySelector(Class<T> clazz) {
        return (T) sSelectors.computeIfAbsent(clazz, c -> {
            try {
                return clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create strategy " + c.getName(), e);
            }
        });
    }
}
