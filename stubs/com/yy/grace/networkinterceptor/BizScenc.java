package com.yy.grace.networkinterceptor;

import com.yy.grace.Request;

/**
 * Stand-in for the maker's Grace HTTP library (not served): the business scenes requests are
 * grouped by.
 */
public enum BizScenc implements Request.Group {
    GENERAL_DOWNLOAD,
    HTTP_SERVICE
}
