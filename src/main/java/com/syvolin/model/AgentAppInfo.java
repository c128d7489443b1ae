/*
 * Describes one packaged app. Channel, agent tag, name, package and version are stored as given,
 * while the constructor turns the minimum SDK level into a readable label and the byte count into
 * a sized string. UMENG_KEY is never set here.
 */
package com.syvolin.model;

import com.syvolin.manager.AgentManager;

public class AgentAppInfo {
    public String UMENG_KEY;
    public String UMENG_CHANEL;
    public String AGENT_TAG;
    public String appName;//名字
    public String packageName;//包名
    public String versionName;
    public String versionCode;
    public String fileSize;//文件大小
    public String minSdk;//最小运行环境

    public AgentAppInfo(String UMENG_CHANEL,String AGENT_TAG,String appName,String packageName,String versionName,String versionCode,String minSdk,int fileSize){
        this.UMENG_CHANEL = UMENG_CHANEL;
        this.AGENT_TAG = AGENT_TAG;
        this.appName = appName;
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.minSdk = getMinSdk(minSdk);//最小运行环境
        this.fileSize = getFileSize(fileSize);
    }

    /**
     * Looks the level up in AgentManager's Android level map. With no entry, the raw level string
     * comes back.
     */
    public String getMinSdk(String minSdkLevel){
        String androidLevel = AgentManager.getAndroidLevelHashMap().get(minSdkLevel);
        if( androidLevel != null)
            return androidLevel;
        return "" +minSdkLevel;
    }

    /**
     * Zero or negative sizes give the "empty file" label instead of a size.
     */
    public String getFileSize(int bytes){
        if( bytes > 0 ){
            return convertFileSize(bytes);
        }
        return "空文件";
    }

    /**
     * Picks the largest unit the size reaches. For example, 1536 bytes gives "1.5 KB", and
     * 157286400 bytes is 150 MB, shown as "150 MB" because any value over 100 drops the decimal.
     */
    public String convertFileSize(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        if (size >= gb) {
            return String.format("%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            float f = (float) size / mb;
            return String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
        } else if (size >= kb) {
            float f = (float) size / kb;
            return String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
        } else
            return String.format("%d B", size);
    }


}
