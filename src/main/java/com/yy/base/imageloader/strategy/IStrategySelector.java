package com.yy.base.imageloader.strategy;

/**
 * A strategy that rewrites a value by the state of a request and learns from each request's
 * outcome.
 *
 * @param <R> the value it rewrites (a URL)
 * @param <I> the id of a request
 * @param <S> the status of a request
 * @param <T> the strategy's current type
 */
public interface IStrategySelector<R, I, S, T> {
    R strategySelectorResult(S status, R value);

    void strategySelectorStatus(S status, I id);

    T strategySelectorType();
}
