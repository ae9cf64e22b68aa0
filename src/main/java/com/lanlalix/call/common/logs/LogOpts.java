/*
 * Holds the logging settings that LogUtils, TextDiskLogStrategy and LogProxy read. ins builds an
 * instance from a JSON object and substitutes a default for each of the five string keys it reads
 * when that key is blank. The defaults are the external-files "logs" directory for the path,
 * "wecall" for tag and prefix, "txt" for the suffix and "logcat" for the mode. getAppPath joins
 * path, prefix, a formatted date and suffix into the name of the daily log file.
 */
package com.lanlalix.call.common.logs;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.lanlalix.call.utils.CommonUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class LogOpts {

    /**
     * 日志文件所在路径
     */
    private String logPath;

    /**
     * log tag
     */
    private String tag = "wesim";

    /**
     * 日志文件名前缀
     */
    private String logPrefix = "wesim";

    /**
     * 日志文件名后缀
     */
    private String logSuffix = "txt";

    /**
     * 日志文件最大尺寸
     */
    private int maxFileSize;

    /**
     * 日志输出模式
     */
    private String logMode = "logcat";

    /**
     * 记录到文件的最小日志级别
     */
    private int minLevel2File = Log.INFO;

    /**
     * Instances come only from ins, which overwrites the initial tag, prefix, suffix and mode
     * values with its own defaults.
     */
    private LogOpts() {
    }

    /**
     * 配置项：
     * <ul>
     *     <li>logPath： 日志存放地址</li>
     *     <li>tag： log tag</li>
     *     <li>logPrefix： logFile前缀</li>
     *     <li>logSuffix： log文件后缀</li>
     *     <li>logMode： all,file,logcat,</li>
     * </ul>
     */
    public static LogOpts ins(Context ctx, JSONObject jsonObject) {
        // jsonObject must be non-null. maxFileSize and minLevel2File are not read from it and keep
        // 0 and Log.INFO.
        String logPath = jsonObject.getString("logPath");
        String tag = jsonObject.getString("tag");
        String prefix = jsonObject.getString("logPrefix");
        String suffix = jsonObject.getString("logSuffix");
        String logMode = jsonObject.getString("logMode");
        // getLogDir also creates the directory when it is missing.
        logPath = StringUtils.isBlank(logPath) ? LogUtils.getLogDir(ctx).getAbsolutePath() : logPath;
        LogOpts opts = new LogOpts();
        opts.setLogPath(logPath);
        opts.setTag(StringUtils.isBlank(tag) ? "wecall" : tag);
        opts.setLogPrefix(StringUtils.isBlank(prefix) ? "wecall" : prefix);
        opts.setLogSuffix(StringUtils.isBlank(suffix) ? "txt" : suffix);
        opts.setLogMode(StringUtils.isBlank(logMode) ? "logcat" : logMode);
        return opts;
    }


    /**
     * Uses the same pattern TextDiskLogStrategy.WriteHandler uses for its file, so LogProxy serves
     * the file being written. For example, prefix "wecall" and suffix "txt" give
     * <logPath>/wecall_<yyyy-MM-dd>.txt, with the date part taken from CommonUtils.formatTime at
     * each call.
     */
    public String getAppPath() {
        return logPath + File.separator + String.format("%s_%s.%s",
                logPrefix, CommonUtils.formatTime("yyyy-MM-dd"), logSuffix);
    }

    /**
     * TextDiskLogStrategy reads this case-insensitively as "logcat", "file" or "all"; any other
     * value sends output nowhere.
     */
    public String getLogMode() {
        return logMode;
    }

    public String getLogPath() {
        return logPath;
    }

    public String getLogPrefix() {
        return logPrefix;
    }

    public String getLogSuffix() {
        return logSuffix;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * TextDiskLogStrategy writes to file only priorities at or above this, so the default Log.INFO
     * leaves VERBOSE and DEBUG out of the file.
     */
    public int getMinLevel2File() {
        return minLevel2File;
    }

    public String getTag() {
        return tag;
    }

    public void setLogMode(String logMode) {
        this.logMode = logMode;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public void setLogPrefix(String logPrefix) {
        this.logPrefix = logPrefix;
    }

    public void setLogSuffix(String logSuffix) {
        this.logSuffix = logSuffix;
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setMinLevel2File(int minLevel2File) {
        this.minLevel2File = minLevel2File;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
