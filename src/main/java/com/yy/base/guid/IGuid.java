/*
 * Declares a setup call, init, and a string query, getGuid.
 */
package com.yy.base.guid;

public interface IGuid {
    void init();

    String getGuid();
}
