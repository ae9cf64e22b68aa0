/*
 * Formats each Logger message as text with fixed-width columns and hands it to a LogStrategy,
 * which defaults to logcat when none is given. log builds a padded timestamp, tag and level name
 * followed by the message. logContent then splits the result on the line separator and passes each
 * piece on separately.
 */
package com.lanlalix.call.common.logs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.LogStrategy;
import com.orhanobut.logger.LogcatLogStrategy;
import com.lanlalix.call.utils.CommonUtils;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A format strategy which formats each log line as plain text (time, tag, level, message)
 * and passes it to the configured log strategy.
 */
public class SimpleTextFormatStrategy implements FormatStrategy {

    private final String tag;
    private final LogStrategy logStrategy;

    private SimpleTextFormatStrategy(Builder builder) {
        tag = builder.tag;
        logStrategy = builder.logStrategy;
    }

    @SuppressWarnings("unused")
    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, @Nullable String onceOnlyTag, @NonNull String message) {
        String tag = formatTag(onceOnlyTag);
        // rightPad only pads and never truncates, so longer values push the next column right. The
        // 23-character timestamp gains two spaces, and the tag and level are padded to 10. For
        // example, tag "wecall" and INFO give "<time>  wecall    INFO      message".
        String logTimeStr = StringUtils.rightPad(CommonUtils.formatTime("yyyy-MM-dd HH:mm:ss.SSS"), 25);
        String logTagStr = StringUtils.rightPad(tag, 10);
        String logLevelStr = StringUtils.rightPad(LogUtils.logLevel(priority), 10);
        String log = String.format("%s%s%s%s", logTimeStr, logTagStr, logLevelStr, message);
        logContent(priority, tag, log);
    }

    private void logContent(int logType, @Nullable String tag, @NonNull String message) {
        // Only the first line of a multi-line message carries the time, tag and level prefix, and
        // split drops trailing empty lines.
        String[] lines = message.split(Objects.requireNonNull(System.getProperty("line.separator")));
        for (String line : lines) {
            logChunk(logType, tag, line);
        }
    }

    private void logChunk(int logType, String tag, String chunk) {
        logStrategy.log(logType, tag, chunk);
    }

    /**
     * onceOnlyTag is joined with "-" unless it is empty or equal to the base tag. So "wecall" with
     * "net" gives "wecall-net", while "wecall" with "wecall" stays "wecall".
     */
    private String formatTag(String onceOnlyTag) {
        String tag = this.tag;
        if (StringUtils.isNotEmpty(onceOnlyTag) && !StringUtils.equals(this.tag, onceOnlyTag)) {
            tag = tag + "-" + onceOnlyTag;
        }
        return tag;
    }


    @SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
    public static class Builder {
        String tag;
        LogStrategy logStrategy;

        public SimpleTextFormatStrategy build() {
            if (logStrategy == null) {
                logStrategy = new LogcatLogStrategy();
            }
            return new SimpleTextFormatStrategy(this);
        }

        public Builder logStrategy(LogStrategy val) {
            logStrategy = val;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }
    }

}
