package com.yy.base.utils.filestorage;

import java.io.File;

/**
 * 存储目录接口：cache(0)/files(1) 目录，内部/外部，是否按用户区分
 */
public interface IFileStorage {

    File getDir(String uniqueDirName, boolean createNotExist, boolean internal, boolean userArea, int dirType);

    File getInternalCacheDir(String uniqueDirName);

    File getInternalFileDir(String uniqueDirName);

    File getInternalCacheDirWithUserArea(String uniqueDirName);

    File getInternalFileDirWithUserArea(String uniqueDirName);

    File getExternalCacheDir(String uniqueDirName);

    File getExternalFileDir(String uniqueDirName);

    File getExternalCacheDirWithUserArea(String uniqueDirName);

    File getExternalFileDirWithUserArea(String uniqueDirName);

    File getTempDir();

    File getTempDir(String uniqueDirName);
}
