package com.yy.base.utils.filestorage;

/**
 * 目录迁移检查（由 app 实现）：目录创建前调用，迁移进行中时等待其完成
 */
public interface IMigrateChecker {

    void checkLock(String uniqueDirName);
}
