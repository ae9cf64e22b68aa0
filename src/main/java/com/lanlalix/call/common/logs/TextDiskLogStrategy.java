/*
 * Sends formatted log lines to logcat, to a daily text file, or both, according to the mode in
 * LogOpts. log prints directly to logcat but does not touch the file itself. Instead it posts each
 * file-bound line to a WriteHandler on a dedicated HandlerThread, which appends it to
 * <logPath>/<prefix>_<date>.<suffix>. The Builder must receive LogOpts before build, which starts
 * that thread.
 */
package com.lanlalix.call.common.logs;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.LogStrategy;
import com.lanlalix.call.utils.CommonUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * 文本格式的日志落盘策略
 * <p>
 * 按 logMode 输出到 logcat 和/或文件，文件名为 前缀_日期.后缀，每条日志一行。
 */
public class TextDiskLogStrategy implements LogStrategy {

    private final String logMode;
    private final int minLevel2File;
    private final Handler handler;

    public TextDiskLogStrategy(Handler handler, String logMode, int minLevel2File) {
        this.logMode = logMode;
        this.minLevel2File = minLevel2File;
        this.handler = handler;
    }

    @Override
    public void log(int priority, @Nullable String tag, @NonNull String message) {
        // Mode checks ignore case, and a mode other than "logcat", "file" or "all" drops the line.
        if (StringUtils.equalsAnyIgnoreCase(logMode, "logcat", "all")) {
            Log.println(priority, tag, message);
        }

        if (StringUtils.equalsAnyIgnoreCase(logMode, "file", "all")) {
            if (priority >= minLevel2File) {
                // The priority travels as the message's what field and the text as obj;
                // handleMessage reads only obj.
                handler.sendMessage(handler.obtainMessage(priority, message));
            }
        }
    }

    @SuppressWarnings("unused")
    public static Builder newBuilder() {
        return new Builder();
    }


    @SuppressWarnings({"unused", "WeakerAccess"})
    public static class Builder {
        private LogOpts opts;

        public TextDiskLogStrategy build() {
            // Each build starts a new thread named after the prefix, and all writes for the
            // resulting strategy run on its looper.
            HandlerThread thread = new HandlerThread("AndroidFileLogger." + opts.getLogPrefix());
            thread.start();

            WriteHandler writeHandler = new WriteHandler(thread.getLooper(),
                    opts.getLogPath(), opts.getLogPrefix(), opts.getLogSuffix(), opts.getMaxFileSize());
            return new TextDiskLogStrategy(writeHandler, opts.getLogMode(), opts.getMinLevel2File());
        }

        public Builder logOpts(LogOpts val) {
            opts = val;
            return this;
        }

    }

    /**
     * 将日志内容写入文件异步处理
     */
    static class WriteHandler extends Handler {

        private final String folder;
        private final int maxFileSize;
        private final String logSuffix;
        private final String logPrefix;


        WriteHandler(@NonNull Looper looper, @NonNull String folder, String logPrefix, String logSuffix, int maxFileSize) {
            super(looper);
            this.folder = folder;
            this.maxFileSize = maxFileSize;
            this.logSuffix = logSuffix;
            this.logPrefix = logPrefix;
        }

        @SuppressWarnings("all")
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Messages are handled one at a time on the writer thread, so lines reach the file in
            // the order they were posted.
            String content = (String) msg.obj;
            File logFile = getLogFile();

            // The file is opened in append mode, flushed and closed for every line. A failed write
            // is reported to logcat, and that line is lost.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
                writer.append(content);
                writer.newLine();
                writer.flush();
            } catch (Exception e) {
                Log.e("wesim-LOG", "Failed to write log!", e);
            }
        }

        @NonNull
        private File getLogFile() {
            // The folder is created on demand and the name is recomputed per line, so writing
            // moves to a new file when the formatted date changes.
            File folderFile = new File(folder);
            if (!folderFile.exists()) {
                folderFile.mkdirs();
            }
            return new File(folderFile, String.format("%s_%s.%s",
                    logPrefix, CommonUtils.formatTime("yyyy-MM-dd"), logSuffix));
        }

    }

}
