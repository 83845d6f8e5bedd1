package com.yy.base.utils.filestorage;

import com.yy.base.logger.MLog;

import java.io.File;

/**
 * 存储相关接口
 */
abstract class OldFileStorageUtils implements IFileStorage {

    public static final String TAG = "OldFileStorageUtils";

    /**
     * 建议使用 ${@link #getInternalFileDir(String uniqueDirName)} ${@link #getExternalCacheDir(String uniqueDirName)} 等替换
     * 获体内存/外存（app的files目录（内部），是否返回 internal cache dir
     *
     * @param isPrivateInternal  返回是否为app的file目录，为false时返回external目录
     * @param uniqueDirName      子目录名称
     */
    @Deprecated
    public File getDir(boolean isPrivateInternal, String uniqueDirName){
        // Internal maps to the files subdirectory and external to the external cache subdirectory.
        // Both resolve through the subclass's getDir with its validation and locking.
        return getDir(isPrivateInternal, uniqueDirName, true);
    }

    @Deprecated
    private File getDir(boolean isPrivateInternal, String uniqueDirName,boolean useBackup){

        MLog.debug(TAG, String.format("getDir,  internal =  %s , uniqueDirName= %s, useBack = %s", isPrivateInternal, uniqueDirName,useBackup));
        // The useBackup flag only appears in the debug log and does not change which directory is
        // returned.
        if(isPrivateInternal){
            return  getInternalFileDir(uniqueDirName);
        }else{
            return getExternalCacheDir(uniqueDirName);
        }
    }

    /**
     * 建议使用 ${@link #getInternalFileDir(String uniqueDirName)} ${@link #getExternalCacheDir(String uniqueDirName)} 等替换
     * 获体内存/外存（app的files目录（内部），是否创建，是否返回 internal cache dir
     *
     * @param isPrivateInternal  返回是否为app的file目录，为false时返回external目录
     * @param uniqueDirName      子目录名称
     */
    @Deprecated
    public File getDirAndCreate(boolean isPrivateInternal, String uniqueDirName){
        return getDirAndCreate(isPrivateInternal, uniqueDirName, true);
    }

    @Deprecated
    File getDirAndCreate(boolean isPrivateInternal, String uniqueDirName,boolean useBack){
        // The File returned here has already had creation attempted. This mkdirs runs only if it
        // still does not exist, and a failure is only logged.
        File file = getDir(isPrivateInternal,uniqueDirName,useBack);

        if(null != file
                && !file.exists()) {
            if(!file.mkdirs()) {
                String msg = "Can't create dir: " + file.getAbsolutePath();
                MLog.error(TAG, msg);
            }
        }
        return file;
    }
}
