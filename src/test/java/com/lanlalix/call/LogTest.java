/*
 * Tests the logging path behind Common: what reaches today's log file and in what layout, LogOpts
 * defaults and the rule that the first init wins, logMode routing between logcat and file, the
 * HTTP server that hands out the log, and TextFormatStrategy's recording of one command's lines.
 * Each test starts with no Logger adapters and with LogUtils' static opts cleared, so initLog
 * configures afresh.
 */
package com.lanlalix.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.lanlalix.call.common.logs.LogOpts;
import com.lanlalix.call.common.logs.LogUtils;
import com.lanlalix.call.common.logs.TextDiskLogStrategy;
import com.lanlalix.call.common.logs.TextFormatStrategy;
import com.lanlalix.call.utils.CommonUtils;
import com.orhanobut.logger.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class LogTest extends PluginTestBase {

    /**
     * A new folder is made for each test and deleted after it, so log files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Common common;
    private File logFile;

    @Before
    public void setUp() {
        Logger.clearLogAdapters();
        // opts is static and only the first init sets it. Without clearing it, a previous test's
        // settings would stay in force.
        ReflectionHelpers.setStaticField(LogUtils.class, "opts", null);
        common = module(new Common());
        // The expected file name joins prefix "call", today's date as yyyy-MM-dd and suffix "log".
        logFile = new File(folder.getRoot(), "call_" + CommonUtils.formatTime("yyyy-MM-dd") + ".log");
    }

    @After
    public void tearDown() {
        Logger.clearLogAdapters();
    }

    private void initLog(String mode) {
        common.initLog(json("{\"logPath\":\"" + folder.getRoot() + "\",\"tag\":\"app\",\"logPrefix\":\"call\","
                + "\"logSuffix\":\"log\",\"logMode\":\"" + mode + "\"}"));
    }

    /**
     * Polls every 20 ms for up to 5 seconds, because lines can reach the file after log returns.
     * It returns an empty list when there is no file, so tests fail on their asserts instead of on
     * an exception.
     */
    private List<String> lines(int count) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            if (logFile.exists() && Files.readAllLines(logFile.toPath()).size() >= count) {
                break;
            }
            Thread.sleep(20);
        }
        return logFile.exists() ? Files.readAllLines(logFile.toPath()) : new ArrayList<>();
    }

    @Test
    public void logWritesInfoAndAboveAsAlignedLinesToTodaysFile() throws Exception {
        initLog("file");
        // DEBUG is below INFO, so this line must not appear in the file.
        common.log(Log.DEBUG, "net", "not kept");
        common.log(Log.INFO, "net", "dial 1");
        common.log(Log.ERROR, "app", "hang up");

        List<String> lines = lines(3);
        // The init message, then the two lines at INFO and above.
        assertEquals(3, lines.size());
        // Layout: a 23-character timestamp with milliseconds, two spaces, the tag padded to 10
        // characters, the level padded to 10, then the message. The file tag is "app-net", the
        // configured tag plus the caller's.
        assertTrue(lines.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} {2}app-net   INFO      dial 1"));
        // 23 timestamp characters plus 2 spaces make 25, so substring(25) starts at the tag. A
        // caller tag equal to the configured tag "app" is not repeated.
        assertEquals("app       ERROR     hang up", lines.get(2).substring(25));
        assertFalse(String.join("\n", lines).contains("not kept"));
    }

    @Test
    public void blanksTakeTheDefaultsAndTheFirstInitWins() {
        // A blank tag counts as missing. Every option then takes its default, and the path
        // defaults to logs under the app's external files directory.
        LogOpts opts = LogOpts.ins(activity, json("{\"tag\":\" \"}"));
        assertEquals("wecall", opts.getTag());
        assertEquals("wecall", opts.getLogPrefix());
        assertEquals("txt", opts.getLogSuffix());
        assertEquals("logcat", opts.getLogMode());
        assertEquals(new File(activity.getExternalFilesDir(null), "logs").getAbsolutePath(), opts.getLogPath());

        initLog("file");
        // This second init is ignored, so the prefix stays "call".
        common.initLog(json("{\"logPrefix\":\"other\"}"));
        assertEquals("call", LogUtils.getOpts().getLogPrefix());
    }

    @Test
    public void logModeChoosesLogcatFileOrBoth() throws Exception {
        // Upper-case "LOGCAT" is still understood as logcat mode, since the "to logcat" line shows
        // up in logcat and not in the file.
        LogOpts opts = LogOpts.ins(activity, json("{\"logPath\":\"" + folder.getRoot() + "\",\"logPrefix\":\"call\","
                + "\"logSuffix\":\"log\",\"logMode\":\"LOGCAT\"}"));
        // A new strategy is built after each mode change, and each writes one line.
        TextDiskLogStrategy.newBuilder().logOpts(opts).build().log(Log.INFO, "t", "to logcat");
        opts.setLogMode("file");
        TextDiskLogStrategy.newBuilder().logOpts(opts).build().log(Log.INFO, "t", "to file");
        opts.setLogMode("all");
        TextDiskLogStrategy.newBuilder().logOpts(opts).build().log(Log.WARN, "t", "to both");

        // The disk strategy writes the bare message, with no timestamp or tag, in file and all
        // modes.
        assertEquals(List.of("to file", "to both"), lines(2));
        List<String> logcat = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("t")) {
            logcat.add(item.msg);
        }
        assertEquals(List.of("to logcat", "to both"), logcat);
    }

    private HttpURLConnection get(int port, String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    @Test
    public void logServeSendsTodaysFileAndNothingElse() throws Exception {
        initLog("file");
        common.log(Log.INFO, "net", "dial 1");
        lines(2);
        // startLogServe returns the port it listens on.
        int port = common.startLogServe();
        assertTrue(port > 0);

        // The path names the configured tag. That serves today's file as a download, with its name
        // in Content-Disposition.
        HttpURLConnection download = get(port, "/log/app");
        assertEquals(200, download.getResponseCode());
        assertEquals("attachment; filename=\"" + logFile.getName() + "\"", download.getHeaderField("Content-Disposition"));
        assertTrue(new String(download.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("dial 1"));

        // type=text serves the same file inline, without the attachment header.
        HttpURLConnection text = get(port, "/log/app?type=text");
        assertEquals(200, text.getResponseCode());
        assertNull(text.getHeaderField("Content-Disposition"));
        // A tag other than the configured one gets 404.
        assertEquals(404, get(port, "/log/other").getResponseCode());
        // The file is looked up on each request, so once it is deleted the same path gives 404.
        assertTrue(logFile.delete());
        assertEquals(404, get(port, "/log/app").getResponseCode());

        // Once stopped, nothing listens on the port, so connecting fails with ConnectException.
        common.stopLogServe();
        try {
            get(port, "/log/app").getResponseCode();
            throw new AssertionError("still serving");
        } catch (ConnectException expected) {
            // stopped
        }
    }

    @Test
    public void recordReturnsTheLinesLoggedBetweenStartAndEnd() {
        List<String> logged = new ArrayList<>();
        // The lambda stands in the output strategy, so every line passed on is captured as "tag
        // message".
        TextFormatStrategy strategy = TextFormatStrategy.newBuilder()
                .logStrategy((priority, tag, message) -> logged.add(tag + " " + message)).build();
        // startRecord begins caching lines for the command. endRecord returns them joined by
        // newlines, or null when none were cached.
        strategy.startRecord("dial");
        // DEBUG is below the cache level. It is still passed on, and the null tag becomes "WeSIM".
        strategy.log(Log.DEBUG, null, "not cached");
        strategy.i("ringing");
        // A message with a newline is cached as one line per part, each with the same tag and
        // level prefix.
        strategy.log(Log.WARN, "net", "weak\nsignal");
        String[] lines = strategy.endRecord().split("\n");

        assertTrue(lines[0].matches("\\[\\d{4}-.+]"));
        // Cached lines are tag, colon and space, then the level padded to 9 characters: "INFO"
        // plus 5 spaces.
        assertEquals("WeSIM: INFO     ringing", lines[1]);
        assertEquals("WeSIM-net: WARN     weak", lines[2]);
        assertEquals("WeSIM-net: WARN     signal", lines[3]);
        // With cost shown, a last line gives the milliseconds between startRecord and endRecord.
        assertTrue(lines[4].matches("WeSIM: INFO     cmd cost time: \\d+ms"));
        assertEquals(5, lines.length);
        assertTrue(logged.contains("WeSIM not cached"));

        strategy.startRecord("idle");
        strategy.log(Log.DEBUG, null, "below the cache level");
        // Only a below-level line was logged, so there is no record and not even a cost line.
        assertNull(strategy.endRecord());
    }

    @Test
    public void recordOptionsAddABorderAndTheCmdToTheTag() {
        List<String> logged = new ArrayList<>();
        // With a border, the cmd added to the tag, no tag in cached lines and no cost line.
        TextFormatStrategy strategy = TextFormatStrategy.newBuilder().withLogBorder(true).tagWithCmd(true)
                .cacheWithTag(false).showCost(false)
                .logStrategy((priority, tag, message) -> logged.add(tag + " " + message)).build();
        strategy.startRecord("dial");
        // A record with nothing logged gives null here as well.
        assertNull(strategy.endRecord());

        strategy.startRecord("dial");
        strategy.i("ringing");
        String[] lines = strategy.endRecord().split("\n");
        // The top border names the cmd, and cached lines start with "│ " and no tag. Three lines
        // in all means there is no closing border.
        assertEquals("┌───────── cmd: dial", lines[1]);
        assertEquals("│ INFO     ringing", lines[2]);
        assertEquals(3, lines.length);
        // tagWithCmd makes the passed-on tag "WeSIM-dial".
        assertTrue(logged.contains("WeSIM-dial ringing"));
    }
}
