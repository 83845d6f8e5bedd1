package com.yy.grace.networkinterceptor;

/**
 * Stand-in for the maker's Grace HTTP library (not served). The maker's interceptor gathers
 * network statistics per business scene; nothing in this project reads them, so this stand-in is
 * a plain marker that Grace.Builder accepts.
 */
public class GraceNetworkInterceptor {
}
