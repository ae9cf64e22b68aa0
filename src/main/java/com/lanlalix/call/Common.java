/*
 * Exposes native helpers to a uni-app JavaScript page: a device identifier, the gateway address
 * and router Wi-Fi details, logging setup plus a local log proxy, HTTP get and post, paired "open
 * settings page" and "check permission" calls, and a press sound player. Results go back to
 * JavaScript wrapped in Rst with status ResultCode.OK, either as a return value or through a
 * UniJSCallback. The only state the module holds is the proxy field, which startLogServe and
 * stopLogServe replace and clear in turn.
 */
package com.lanlalix.call;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;
import com.lanlalix.call.common.ResultCode;
import com.lanlalix.call.common.logs.LogProxy;
import com.lanlalix.call.common.logs.LogUtils;
import com.lanlalix.call.common.system.audio.PressSound;
import com.lanlalix.call.common.system.permission.PermManager;
import com.lanlalix.call.domain.Rst;
import com.lanlalix.call.domain.SelfWifiInfo;
import com.lanlalix.call.utils.HttpHelper;
import com.lanlalix.call.utils.NetUtils;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.concurrent.CompletableFuture;

public class Common extends UniModule {

  /**
   * Running log proxy, or null when none has been started or it has been stopped.
   */
  private LogProxy proxy;

  /**
   * Builds the identifier on a CompletableFuture pool thread, so the callback fires from that
   * thread. Brand and model have every character outside A-Z, a-z and 0-9 replaced by "_" and are
   * lower-cased, so brand "HUAWEI" and model "P30 Pro" give "huawei_p30_pro_" followed by
   * ANDROID_ID. If the task throws, the future ends exceptionally and the callback is not invoked.
   */
  @UniJSMethod(uiThread = false)
  public void uniqueId(UniJSCallback callback) {
    // The context is read on the calling thread and then captured by the lambda.
    Context context = mUniSDKInstance.getContext();
    CompletableFuture.runAsync(() -> {

      String uniqueId = Settings.Secure.getString(context.getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID);
      String brand = Build.BRAND.replaceAll("[^a-zA-Z0-9]", "_").toLowerCase();
      String model = Build.MODEL.replaceAll("[^a-zA-Z0-9]", "_").toLowerCase();

      callback.invoke(Rst.newBuilder()
        .status(ResultCode.OK)
        .data(brand + "_" + model + "_" + uniqueId)
        .build());
    });

  }

  @UniJSMethod(uiThread = false)
  public Object getGatewayAddress() {
    return Rst.newBuilder()
      .status(ResultCode.OK)
      .data(NetUtils.getGatewayAddress(mWXSDKInstance.getContext()))
      .build();
  }

  /**
   * Finds the gateway, asks HttpHelper.getLocation for a host for it, then posts synchronously to
   * that host's api.cgi wireless endpoint. The call blocks until the post returns.
   */
  @UniJSMethod(uiThread = false)
  public Object getWifiInfo() {
    Context ctx = mWXSDKInstance.getContext();
    String gateway = NetUtils.getGatewayAddress(ctx);
    String domain = HttpHelper.getLocation(ctx, gateway);
    Rst<Object> rst = HttpHelper.syncPost(ctx, new JSONObject() {
      {
        // The domain returned by getLocation becomes the URL host as given.
        put("url", String.format("http://%s/api.cgi?path=wireless&method=wifi_get_basic_info", domain));
        put("body", JSON.parse("{\"sw_only\":\"0\"}"));
      }
    });
    String ssid = null;
    // On a 200 reply the SSID is read from wireless.AP0.wifi_if_24G.ssid0.ssid, and every level of
    // that path must be present in the data. Any other code leaves ssid null while the result
    // status is still OK.
    if (rst.getCode() == 200) {
      JSONObject json = (JSONObject) rst.getData();
      JSONObject ap0 = json.getJSONObject("wireless").getJSONObject("AP0");
      JSONObject wifIf2G = ap0.getJSONObject("wifi_if_24G");
      JSONObject ssid0 = wifIf2G.getJSONObject("ssid0");
      ssid = ssid0.getString("ssid");
    }
    return Rst.newBuilder()
      .status(ResultCode.OK)
      .data(SelfWifiInfo.builder()
        .setSsid(ssid)
        .setGateway(gateway)
        .domain(domain)
        .build())
      .build();
  }

  @UniJSMethod(uiThread = false)
  public void initLog(JSONObject config) {
    LogUtils.initLog(mUniSDKInstance.getContext(), config);
    Logger.i("Success to init log instance!");
  }

  @UniJSMethod(uiThread = false)
  public void log(int level, String tag, String content) {
    // The level is passed straight to Logger, and no throwable is attached.
    Logger.log(level, tag, content, null);
  }

  /**
   * Returns the proxy's listening port, or 0 if creating or starting it throws.
   */
  @UniJSMethod(uiThread = false)
  public int startLogServe() {
    // Stops any earlier proxy first, so at most one is held and a repeated start does not leave
    // the old one running.
    stopLogServe();
    try {
      proxy = new LogProxy();
      proxy.start();
      int listeningPort = proxy.getListeningPort();
      Logger.i("LogProxy in port: %d", listeningPort);
      return listeningPort;
    } catch (Exception e) {
      Logger.e(e, "Failed to start log serve!");
    }
    return 0;
  }

  @UniJSMethod(uiThread = false)
  public void stopLogServe() {
    // The null check makes a repeated stop, or a stop before any start, a no-op.
    if (proxy != null) {
      proxy.stop();
      proxy = null;
      Logger.i("LogProxy has stop!");
    }
  }

  /**
   * The callback runs only when HttpHelper's future completes normally. If it completes
   * exceptionally, thenAccept skips the callback.
   */
  @JSMethod(uiThread = false)
  public void get(JSONObject defs, UniJSCallback callback) {
    HttpHelper.get(mUniSDKInstance.getContext(), defs)
      .thenAccept(callback::invoke);
  }

  @JSMethod(uiThread = false)
  public void post(JSONObject defs, UniJSCallback callback) {
    HttpHelper.post(mUniSDKInstance.getContext(), defs)
      .thenAccept(callback::invoke);
  }

  /**
   * Opens the settings page at once and reports the boolean PermManager returns. The other
   * open*Page methods follow this pattern and also pass an int option through.
   */
  @UniJSMethod
  public void openAutoStartPage(UniJSCallback callback) {
    boolean rst = PermManager.perm().openAutoStartPage(mUniSDKInstance.getContext());
    callback.invoke(Rst.newBuilder()
      .status(ResultCode.OK)
      .data(rst)
      .build());
  }

  /**
   * Asynchronous check: PermManager's future result is wrapped once it completes. The allow* and
   * isIgnoreBattery methods below follow this pattern.
   */
  @UniJSMethod(uiThread = false)
  public void autoStart(UniJSCallback callback) {
    PermManager.perm()
      .autoStart(mUniSDKInstance.getContext())
      .thenAccept(rst -> callback.invoke(Rst.newBuilder()
        .status(ResultCode.OK)
        .data(rst)
        .build()));
  }

  @UniJSMethod
  public void openBatteryPage(int option, UniJSCallback callback) {
    boolean rst = PermManager.perm().openBatteryPage(mUniSDKInstance.getContext(), option);
    callback.invoke(Rst.newBuilder()
      .status(ResultCode.OK)
      .data(rst)
      .build());
  }

  @UniJSMethod(uiThread = false)
  public void isIgnoreBattery(UniJSCallback callback) {
    PermManager.perm()
      .isIgnoreBattery(mUniSDKInstance.getContext())
      .thenAccept(rst -> callback.invoke(Rst.newBuilder()
        .status(ResultCode.OK)
        .data(rst)
        .build()));
  }

  @UniJSMethod
  public void openLockViewSettingPage(int option, UniJSCallback callback) {
    boolean rst = PermManager.perm().openLockViewSettingPage(mUniSDKInstance.getContext(), option);
    callback.invoke(Rst.newBuilder()
      .status(ResultCode.OK)
      .data(rst)
      .build());
  }

  @UniJSMethod(uiThread = false)
  public void allowLockView(UniJSCallback callback) {
    PermManager.perm()
      .allowLockView(mUniSDKInstance.getContext())
      .thenAccept(rst -> callback.invoke(Rst.newBuilder()
        .status(ResultCode.OK)
        .data(rst)
        .build()));
  }

  @UniJSMethod
  public void openBgPopSettingPage(int option, UniJSCallback callback) {
    boolean rst = PermManager.perm().openBgPopSettingPage(mUniSDKInstance.getContext(), option);
    callback.invoke(Rst.newBuilder()
      .status(ResultCode.OK)
      .data(rst)
      .build());
  }

  @UniJSMethod(uiThread = false)
  public void allowBgPop(UniJSCallback callback) {
    PermManager.perm()
      .allowBgPop(mUniSDKInstance.getContext())
      .thenAccept(rst -> callback.invoke(Rst.newBuilder()
        .status(ResultCode.OK)
        .data(rst)
        .build()));
  }

  @UniJSMethod
  public void openFloatOverlaySettingPage(int option, UniJSCallback callback) {
    boolean rst = PermManager.perm().openFloatOverlaySettingPage(mUniSDKInstance.getContext(), option);
    callback.invoke(Rst.newBuilder()
      .status(ResultCode.OK)
      .data(rst)
      .build());
  }

  @UniJSMethod(uiThread = false)
  public void allowFloatOverlay(UniJSCallback callback) {
    PermManager.perm()
      .allowFloatOverlay(mUniSDKInstance.getContext())
      .thenAccept(rst -> callback.invoke(Rst.newBuilder()
        .status(ResultCode.OK)
        .data(rst)
        .build()));
  }

  @UniJSMethod
  public void openNotificationSettingPage(int option, UniJSCallback callback) {
    boolean rst = PermManager.perm().openNotificationSettingPage(mUniSDKInstance.getContext(), option);
    callback.invoke(Rst.newBuilder()
      .status(ResultCode.OK)
      .data(rst)
      .build());
  }

  @UniJSMethod(uiThread = false)
  public void allowNotification(UniJSCallback callback) {
    PermManager.perm()
      .allowNotification(mUniSDKInstance.getContext())
      .thenAccept(rst -> callback.invoke(Rst.newBuilder()
        .status(ResultCode.OK)
        .data(rst)
        .build()));
  }

  /**
   * Sets up the PressSound singleton from defs; playPressSound and releasePressSound act on the
   * same instance.
   */
  @UniJSMethod
  public void initPressSound(JSONObject defs, UniJSCallback callback) {
    PressSound.getInstance().init(mUniSDKInstance.getContext(), defs);
    callback.invoke(Rst.newBuilder()
      .status(ResultCode.OK)
      .build());
  }

  @UniJSMethod
  public void playPressSound(JSONObject defs, UniJSCallback callback) {
    // Plays with the given defs and then reports OK without a result value.
    PressSound.getInstance().play(defs);
    callback.invoke(Rst.newBuilder()
      .status(ResultCode.OK)
      .build());
  }

  @UniJSMethod
  public void releasePressSound(UniJSCallback callback) {
    // Releases the shared PressSound, after which playback needs another initPressSound.
    PressSound.getInstance().release();
    callback.invoke(Rst.newBuilder()
      .status(ResultCode.OK)
      .build());
  }

}
