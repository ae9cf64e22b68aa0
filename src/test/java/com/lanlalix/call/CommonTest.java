/*
 * Robolectric tests of the calls Common offers to script: the device id, gateway and Wi-Fi info,
 * HTTP get and post, the shape of replies, and the press sound. HTTP calls go to a NanoHTTPD
 * server on the loopback address that is started before and stopped after each test. Replies are
 * read back as Rst through callback, then checked by code and data.
 */
package com.lanlalix.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanlalix.call.common.ResultCode;
import com.lanlalix.call.common.system.audio.PressSound;
import com.lanlalix.call.domain.Result;
import com.lanlalix.call.domain.Rst;
import com.lanlalix.call.domain.SelfWifiInfo;
import com.lanlalix.call.host.StandInRouter;
import com.lanlalix.call.utils.HttpHelper;

import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonTest extends PluginTestBase {

    private Common common;
    /**
     * Port 0 lets the system pick a free port, which url reads back with getListeningPort.
     */
    private NanoHTTPD server;

    @Before
    public void setUp() throws Exception {
        common = module(new Common());
        // Echoes the query on /echo, the body as JSON on /json, and is missing elsewhere.
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                if (session.getUri().equals("/echo")) {
                    // The raw query string is echoed unchanged, so a test sees exactly how params
                    // were encoded.
                    return newFixedLengthResponse(session.getQueryParameterString());
                }
                if (session.getUri().equals("/json")) {
                    Map<String, String> body = new HashMap<>();
                    try {
                        // NanoHTTPD's parseBody stores a body that is not form data under the key
                        // postData. That body is then embedded verbatim in the reply, so it must
                        // itself be JSON.
                        session.parseBody(body);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"got\":" + body.get("postData") + "}");
                }
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "missing");
            }
        };
        server.start();
    }

    @After
    public void tearDown() {
        // The PressSound singleton outlives a test, so it is released here to keep one test's pool
        // from leaking into the next.
        server.stop();
        PressSound.getInstance().release();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getListeningPort() + path;
    }

    @Test
    public void uniqueIdJoinsBrandModelAndAndroidId() throws Exception {
        // Build fields are overwritten by reflection. The expected id shows "Foo-Bar" becoming
        // "foo_bar" and "X 1" becoming "x_1", joined by underscores ahead of the Android id.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Foo-Bar");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "X 1");
        Rst<?> rst = callback(common::uniqueId);
        assertEquals(200, rst.getCode());
        assertEquals("foo_bar_x_1_5f3a9c1d2e4b6a78", rst.getData());
    }

    @Test
    public void gatewayAndWifiInfoComeFromTheRouter() throws Exception {
        StandInRouter.ensureStarted();
        assertEquals("127.0.0.1", ((Rst<?>) common.getGatewayAddress()).getData());

        SelfWifiInfo info = (SelfWifiInfo) ((Rst<?>) common.getWifiInfo()).getData();
        assertEquals("127.0.0.1", info.getGateway());
        assertEquals(StandInRouter.NAME, info.getDomain());
        assertEquals(StandInRouter.SSID, info.getSsid());
        // The redirect's host is cached to the gateway, for when DNS has no answer.
        assertEquals("127.0.0.1", HttpHelper.dnsMap.get(StandInRouter.NAME));
        // After the router lookups the process must not stay bound to any network.
        assertNull(activity.getSystemService(ConnectivityManager.class).getBoundNetworkForProcess());
    }

    @Test
    public void getSendsParamsAndAnswersWithTheStatusAndText() throws Exception {
        // Params a=1 and b="x" come back as the query "a=1&b=x", so a number is sent as its text.
        Rst<?> rst = callback(cb -> common.get(json("{\"url\":\"" + url("/echo") + "\",\"params\":{\"a\":1,\"b\":\"x\"},"
                + "\"options\":{\"timeout\":2000}}"), cb));
        assertEquals(200, rst.getCode());
        assertEquals("a=1&b=x", rst.getData());
        // The process is no longer bound to Wi-Fi once the request has ended.
        assertNull(activity.getSystemService(ConnectivityManager.class).getBoundNetworkForProcess());

        // A 404 reaches script as the reply's code, with the body "missing" as data, rather than
        // becoming a 500.
        rst = callback(cb -> common.get(json("{\"url\":\"" + url("/nothing") + "\"}"), cb));
        assertEquals(404, rst.getCode());
        assertEquals("missing", rst.getData());
    }

    @Test
    public void postSendsJsonAndParsesAJsonReply() throws Exception {
        // The body object is sent as JSON, and the server wraps it as {"got":{"k":"v"}}. The reply
        // is parsed into a JSONObject rather than left as text.
        Rst<?> rst = callback(cb -> common.post(json("{\"url\":\"" + url("/json") + "\",\"body\":{\"k\":\"v\"}}"), cb));
        assertEquals(200, rst.getCode());
        assertEquals("v", ((JSONObject) rst.getData()).getJSONObject("got").getString("k"));
    }

    @Test
    public void withoutWifiOrWithABadRequestTheReplyIs500() throws Exception {
        // A post with no body still gets a reply, with code 500.
        Rst<?> rst = callback(cb -> common.post(json("{\"url\":\"" + url("/json") + "\"}"), cb));
        assertEquals(500, rst.getCode());

        // Removing every shadow network leaves Common with no Wi-Fi, so it answers with 500 before
        // sending anything.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        rst = callback(cb -> common.get(json("{\"url\":\"" + url("/echo") + "\"}"), cb));
        assertEquals(500, rst.getCode());
        assertEquals("Http request, but no wifi network!", rst.get(Result.MSG_TAG));
        // Without Wi-Fi the router is not asked, and no SSID is read.
        assertNull(((SelfWifiInfo) ((Rst<?>) common.getWifiInfo()).getData()).getSsid());
    }

    @Test
    public void repliesAreMapsOfCodeMsgAndData() {
        // fastjson leaves out null fields, so a reply built without msg has no msg key.
        // Result.fail, by contrast, fills msg from the ResultCode's description.
        assertEquals(json("{\"code\":200,\"data\":[1]}"),
                JSON.parseObject(JSON.toJSONString(Rst.newBuilder().status(ResultCode.OK).data(new int[]{1}).build())));
        Rst<Object> error = Rst.newBuilder().status(ResultCode.INTERNAL_SERVER_ERROR).msg("boom").build();
        assertEquals(json("{\"code\":500,\"msg\":\"boom\"}"), JSON.parseObject(JSON.toJSONString(error)));
        Result fail = Result.fail(ResultCode.INTERNAL_SERVER_ERROR);
        assertEquals(500, fail.get(Result.CODE_TAG));
        assertEquals(ResultCode.INTERNAL_SERVER_ERROR.getDesc(), fail.get(Result.MSG_TAG));
    }

    @Test
    public void pressSoundPlaysTheBundledSoundWithinItsVolumeRange() throws Exception {
        // Playing before init must not fail. It also adds no playback, which is why the count
        // below is 4 and not 5.
        common.playPressSound(json("{}"), data -> { });
        assertEquals(200, callback(cb -> common.initPressSound(json("{}"), cb)).getCode());
        // The singleton's pool is read by reflection so its Robolectric shadow can list the
        // playbacks.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(PressSound.getInstance(), "pool"));

        // Volume 0.5 plays at 0.5. Then 1.5 is cut to 1, -0.2 is raised to 0, and a missing volume
        // plays at 1. Every play uses R.raw.press, whatever "press" says.
        assertEquals(200, callback(cb -> common.playPressSound(json("{\"press\":\"1\",\"volume\":0.5}"), cb)).getCode());
        callback(cb -> common.playPressSound(json("{\"volume\":1.5}"), cb));
        callback(cb -> common.playPressSound(json("{\"volume\":-0.2}"), cb));
        callback(cb -> common.playPressSound(json("{}"), cb));
        List<ShadowSoundPool.Playback> plays = pool.getResourcePlaybacks(R.raw.press);
        assertEquals(4, plays.size());
        assertEquals(0.5f, plays.get(0).leftVolume, 0f);
        assertEquals(1f, plays.get(1).leftVolume, 0f);
        assertEquals(0f, plays.get(2).leftVolume, 0f);
        assertEquals(1f, plays.get(3).rightVolume, 0f);

        // After release, a further play adds nothing, so the count stays at 4.
        callback(common::releasePressSound);
        common.playPressSound(json("{}"), data -> { });
        assertEquals(4, pool.getResourcePlaybacks(R.raw.press).size());
        // R.raw.ling is never played by these calls.
        assertFalse(pool.wasResourcePlayed(R.raw.ling));
        assertTrue(pool.wasResourcePlayed(R.raw.press));
    }
}
