/*
 * The two schemes, HTTP and HTTPS, a loading strategy can choose.
 */
package com.yy.base.imageloader.strategy;

public enum StrategyType {
    HTTP, HTTPS
}
