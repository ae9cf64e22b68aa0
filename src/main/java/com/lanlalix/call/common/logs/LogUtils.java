/*
 * Sets up file logging once for the process and keeps the resulting options for later readers such
 * as LogProxy. initLog builds LogOpts and wraps a TextDiskLogStrategy in a
 * SimpleTextFormatStrategy with the configured tag. It then registers that with Logger as a
 * DiskLogAdapter.
 */
package com.lanlalix.call.common.logs;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.Logger;

import java.io.File;

public class LogUtils {

    private static LogOpts opts;

    public static synchronized void initLog(Context ctx, JSONObject jsonObject) {
        // Later calls return here, so the first call's options stay in effect even if different
        // JSON is passed.
        if (LogUtils.opts != null) {
            return;
        }
        LogOpts opts = LogOpts.ins(ctx, jsonObject);
        FormatStrategy strategy = SimpleTextFormatStrategy.newBuilder()
                .logStrategy(TextDiskLogStrategy.newBuilder().logOpts(opts).build())
                .tag(opts.getTag())
                .build();

        Logger.addLogAdapter(new DiskLogAdapter(strategy));
        // Set only after the adapter is added. Because initLog is synchronized, concurrent calls
        // cannot register two adapters.
        LogUtils.opts = opts;
    }

    public static File getLogDir(Context ctx) {
        File baseDir = ctx.getExternalFilesDir(null);
        File f = new File(baseDir, "logs");
        if (!f.exists()) {
            Logger.i("log dir create result:" + f.mkdirs());
        } else {
            Logger.i("log dir has exist!");
        }
        return f;
    }

    public static LogOpts getOpts() {
        return opts;
    }

    /**
     * Maps an Android priority constant to its name, for example Log.WARN to "WARN"; any other
     * value gives "UNKNOWN".
     */
    public static String logLevel(int value) {
        String log = "";
        switch (value) {
            case Log.VERBOSE:
                log = "VERBOSE";
                break;
            case Log.ASSERT:
                log = "ASSERT";
                break;
            case Log.DEBUG:
                log = "DEBUG";
                break;
            case Log.INFO:
                log = "INFO";
                break;
            case Log.WARN:
                log = "WARN";
                break;
            case Log.ERROR:
                log = "ERROR";
                break;
            default:
                log = "UNKNOWN";
                break;
        }
        return log;
    }
}
