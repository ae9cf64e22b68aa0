/*
 * Formats Logger messages for a LogStrategy and can also collect them per command. log cuts a
 * message longer than 4000 bytes into byte slices, then each slice into lines, and every line goes
 * both to cacheLog and to the strategy. Between startRecord and endRecord, cacheLog stores lines
 * at or above minCacheLevel in the active LogRecord. endRecord returns them as one text block
 * headed by the start time. A static lock shared by all instances guards the record, and borderLog
 * marks the header line, which is cached without level, tag or border prefix.
 */
package com.lanlalix.call.common.logs;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.LogStrategy;
import com.orhanobut.logger.LogcatLogStrategy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A format strategy which passes messages to the log strategy and, while a command record
 * is active, also caches them so they can be returned as one text block.
 */
public class TextFormatStrategy implements FormatStrategy {

    /**
     * Indexed directly by Android priority, from 2 VERBOSE to 7 ASSERT, with names padded to seven
     * characters; indexes 0 and 1 read UNKNOWN.
     */
    private static final String[] LOG_LEVELS = new String[]{"UNKNOWN", "UNKNOWN", "VERBOSE", "DEBUG  ", "INFO   ", "WARN   ", "ERROR  ", "ASSERT "};
    private static final Object LOCK = new Object();
    /**
     * Counted in bytes of the platform-default encoding, not in characters.
     */
    private static final int CHUNK_SIZE = 4000;
    private final String tag;
    private final LogRecordConfig config;
    private final LogStrategy logStrategy;

    private LogRecord logInfo;
    /**
     * Set by startRecord just before its header is logged and cleared when logContent finishes, so
     * the header is cached exactly as written.
     */
    private boolean borderLog = false;


    private TextFormatStrategy(Builder builder) {
        tag = builder.tag;
        config = new LogRecordConfig();
        config.showEmptyRecord = builder.showEmptyRecord;
        config.showCost = builder.showCost;
        config.tagWithCmd = builder.tagWithCmd;
        config.cacheWithTag = builder.cacheWithTag;
        config.minCacheLevel = builder.minCacheLevel;
        config.withLogBorder = builder.withLogBorder;
        logStrategy = builder.logStrategy;
    }

    @SuppressWarnings("unused")
    public static Builder newBuilder() {
        return new Builder();
    }


    /**
     * Replaces any active record without returning its lines. With borders on, the header goes
     * through i, so it reaches the strategy and becomes the record's first entry. The lock that
     * cacheLog takes again is reentrant, so this does not block.
     */
    public void startRecord(String cmd) {
        synchronized (LOCK) {
            logInfo = new LogRecord(cmd, config.withLogBorder);
            if (config.withLogBorder) {
                borderLog = true;
                i(String.format("┌───────── cmd: %s", cmd));
            }
        }
    }

    /**
     * Requires an active record from startRecord. An empty record gives null unless
     * showEmptyRecord is set. Otherwise the cost line is logged while the record is still active,
     * so it is cached and returned too; for example, start 1000 and end 1250 log "cmd cost time:
     * 250ms". The finally block clears the record on both paths.
     */
    public String endRecord() {
        synchronized (LOCK) {
            logInfo.endTime = System.currentTimeMillis();
            try {
                if (!config.showEmptyRecord && logInfo.isEmptyRecord()) {
                    return null;
                }
                if (config.showCost) {
                    i(String.format(Locale.CHINA, "cmd cost time: %dms", logInfo.endTime - logInfo.startTime));
                }

                return logInfo.logString();
            } finally {
                logInfo = null;
            }
        }
    }

    private void cacheLog(int priority, String tag, String msg) {
        synchronized (LOCK) {
            // Lines below minCacheLevel still reach the log strategy but are not cached.
            if (logInfo != null && priority >= config.minCacheLevel) {
                if (!borderLog) {
                    // Example with tag "WeSIM", INFO, message "hi", and both cacheWithTag and
                    // borders on: "│ WeSIM: INFO     hi".
                    msg = LOG_LEVELS[priority] + "  " + msg;
                    if (config.cacheWithTag) {
                        msg = tag + ": " + msg;
                    }
                    if (config.withLogBorder) {
                        msg = "│ " + msg;
                    }
                }
                logInfo.logList.add(msg);
            }
        }
    }

    public void i(String msg) {
        log(Log.INFO, null, msg);
    }

    @Override
    public void log(int priority, @Nullable String onceOnlyTag, @NonNull String message) {
        String tag = formatTag(onceOnlyTag);

        // A 9000-byte message goes out as slices of 4000, 4000 and 1000 bytes, and each slice is
        // decoded back into a string.
        byte[] bytes = message.getBytes();
        int length = bytes.length;
        if (length <= CHUNK_SIZE) {
            logContent(priority, tag, message);
            return;
        }
        for (int i = 0; i < length; i += CHUNK_SIZE) {
            int count = Math.min(length - i, CHUNK_SIZE);
            //create a new String with system's default charset (which is UTF-8 for Android)
            logContent(priority, tag, new String(bytes, i, count));
        }
    }

    private void logContent(int priority, @Nullable String tag, @NonNull String message) {
        String[] lines = message.split(Objects.requireNonNull(System.getProperty("line.separator")));
        for (String line : lines) {
            logChunk(priority, tag, line);
        }
        // Reset after every logged content, so only the first log after startRecord is treated as
        // the header.
        borderLog = false;
    }

    private void logChunk(int priority, String tag, String chunk) {
        cacheLog(priority, tag, chunk);
        logStrategy.log(priority, tag, chunk);
    }


    /**
     * First joins onceOnlyTag with "-" when it is non-empty and differs from the base tag.
     */
    private String formatTag(String onceOnlyTag) {
        String tag = this.tag;
        if (StringUtils.isNotEmpty(onceOnlyTag) && !StringUtils.equals(this.tag, onceOnlyTag)) {
            tag = tag + "-" + onceOnlyTag;
        }

        // With tagWithCmd set during a record, the cmd is appended unless it equals either tag.
        // For example, "WeSIM", "net" and cmd "dial" give "WeSIM-net-dial". The record is read
        // once, because endRecord may clear it on another thread.
        LogRecord record = logInfo;
        if (record != null) {
            String logInfoTag = record.cmd;
            if (config.tagWithCmd && StringUtils.isNotEmpty(logInfoTag)
                    && !StringUtils.equals(this.tag, logInfoTag)
                    && !StringUtils.equals(onceOnlyTag, logInfoTag)) {
                tag = tag + "-" + logInfoTag;
            }
        }
        return tag;
    }


    @SuppressWarnings({"unused", "WeakerAccess"})
    public static class Builder {
        String tag = "WeSIM";
        boolean showCost = true;
        boolean showEmptyRecord = false;
        boolean tagWithCmd = false;
        boolean cacheWithTag = true;
        int minCacheLevel = Log.INFO;
        boolean withLogBorder;
        LogStrategy logStrategy;

        public TextFormatStrategy build() {
            if (logStrategy == null) {
                logStrategy = new LogcatLogStrategy();
            }
            return new TextFormatStrategy(this);
        }

        public Builder cacheWithTag(boolean val) {
            cacheWithTag = val;
            return this;
        }

        public Builder logStrategy(LogStrategy val) {
            logStrategy = val;
            return this;
        }

        public Builder minCacheLevel(int val) {
            minCacheLevel = val;
            return this;
        }

        public Builder showCost(boolean val) {
            showCost = val;
            return this;
        }

        public Builder showEmptyRecord(boolean val) {
            showEmptyRecord = val;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder tagWithCmd(boolean val) {
            tagWithCmd = val;
            return this;
        }

        public Builder withLogBorder(boolean withBorder) {
            this.withLogBorder = withBorder;
            return this;
        }
    }

    /**
     * Copied from the Builder at construction, so later Builder changes do not affect an existing
     * strategy.
     */
    private static class LogRecordConfig {
        boolean showCost;
        boolean showEmptyRecord;
        boolean tagWithCmd;
        int minCacheLevel;
        boolean withLogBorder;
        boolean cacheWithTag;

    }

    public static class LogRecord {
        final long startTime = System.currentTimeMillis();
        final String cmd;
        final boolean withBorder;
        final List<String> logList;
        long endTime;

        public LogRecord(String cmd, boolean withBorder) {
            this.cmd = cmd;
            this.withBorder = withBorder;
            this.logList = new ArrayList<>();
        }

        /**
         * With borders the first entry is the header, so a record counts as empty at one line or
         * fewer; without borders it counts as empty only at zero.
         */
        public boolean isEmptyRecord() {
            if (logList == null) {
                return true;
            }
            return logList.size() <= (withBorder ? 1 : 0);
        }

        /**
         * Gives the bracketed start time, then each cached line after a newline, and ends with a
         * newline. For example, lines A and B give "[<time>]\nA\nB\n".
         */
        public String logString() {
            if (logList == null) {
                return "";
            }

            StringBuilder str = new StringBuilder("[").append(formatTime(startTime)).append("]");
            for (String line : logList) {
                str.append("\n").append(line);
            }
            return str.append("\n").toString();
        }

        private String formatTime(long logTime) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
            return formatter.format(new Date(logTime));
        }
    }

}
