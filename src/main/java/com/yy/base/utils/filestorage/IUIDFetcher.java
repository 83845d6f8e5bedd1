package com.yy.base.utils.filestorage;

/**
 * 当前登录用户 uid（由 app 实现），未登录时返回 <= 0
 */
public interface IUIDFetcher {

    long getUid();
}
