package com.yy.base.imageloader.strategy;

/** START: a retry switches strategy; SUCESS/FAIL: its outcome; FINAL: every normal load. */
public enum StrategyStatus {
    START, SUCESS, FAIL, FINAL
}
