/*
 * Connects JavaScript to the PCMPlayer singleton and to a phone call state listener. initPlugin
 * creates the player from the given parameters and registers the listener, which sends every call
 * state change to the page as the global event "onCallState". Play, the volume calls and the
 * device calls then act on the same player, and destroy tears down both the player and the
 * listener.
 */
package com.lanlalix.call;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.lanlalix.call.common.Call.CallStateListener;
import com.lanlalix.call.common.ResultCode;
import com.lanlalix.call.common.player.PCMPlayer;
import com.lanlalix.call.domain.Rst;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PCMPlayerModule extends UniModule {

  @UniJSMethod(uiThread = false)
  public void initPlugin(JSONObject params) {
    // A null params gives zero for every setting, and a missing key also reads as 0.
    int sampleRate = params != null ? params.getIntValue("sampleRate") : 0;
    int encoding = params != null ? params.getIntValue("encoding") : 0;
    int channel = params != null ? params.getIntValue("channel") : 0;
    int device = params != null ? params.getIntValue("device") : 0;
    float volume = params != null ? params.getFloatValue("volume") : 0;
    // Kept in a local so the listener can still fire events on this instance later.
    AbsSDKInstance instance = mUniSDKInstance;
    PCMPlayer.getInstance().create(instance, sampleRate, encoding, channel, device, volume);
    CallStateListener.registerCallStateListener(mUniSDKInstance.getContext(), new CallStateListener.CallStateCallback() {
      @Override
      public void onCallStateChanged(int state, String incomingNumber) {
        // The switch only logs; the event below is sent for every state, unknown ones included.
        switch (state) {
          case TelephonyManager.CALL_STATE_IDLE:
            Log.d("CallState", "通话已结束或无通话");
            break;
          case TelephonyManager.CALL_STATE_RINGING:
            Log.d("CallState", "有来电，号码是: " + incomingNumber);
            break;
          case TelephonyManager.CALL_STATE_OFFHOOK:
            Log.d("CallState", "正在通话中");
            break;
          default:
            Log.d("CallState", "未知状态: " + state);
        }
        Map<String, Object> data = new HashMap<>();
        // The page receives {state: n} with the TelephonyManager constant, for example 1 for
        // ringing.
        data.put("state", state);
        instance.fireGlobalEventCallback("onCallState", data);
      }
    });
  }

  @UniJSMethod(uiThread = false)
  public void SetVolume(JSONObject params) {
    // The 1f default applies only when params is null; a missing "volume" key reads as 0.
    float volume = params != null ? params.getFloatValue("volume") : 1f;
    PCMPlayer.getInstance().SetVolume(volume);
  }

  @UniJSMethod(uiThread = false)
  public Integer getAudioMode() {
    Context context = mUniSDKInstance.getContext();
    return PCMPlayer.getInstance().getAudioMode(context);
  }

  @UniJSMethod(uiThread = false)
  public Integer getCurrentDeviceType() {
    Context context = mUniSDKInstance.getContext();
    return PCMPlayer.getInstance().getCurrentDeviceType(context);
  }

  @UniJSMethod(uiThread = false)
  public Boolean getAudioLock() {
    Context context = mUniSDKInstance.getContext();
    return PCMPlayer.getInstance().getAudioLock(context);
  }

  @UniJSMethod(uiThread = false)
  public Object getOutputDevice() {
    Context context = mUniSDKInstance.getContext();
    List<AudioDeviceInfo> outputDevices = PCMPlayer.getInstance().getOutputDevices(context);
    return Rst.newBuilder()
      .status(ResultCode.OK)
      .data(outputDevices)
      .build();
  }


  @UniJSMethod(uiThread = false)
  public void setOutputDevice(JSONObject params) {
    Context context = mUniSDKInstance.getContext();
    // Unlike the other setters, this one requires params to be non-null.
    int type = params.getIntValue("type");
    PCMPlayer.getInstance().setOutputDevice(context, type);
  }

  @UniJSMethod(uiThread = false)
  public void Play(JSONObject params) {
    // The JSON number array becomes a byte array. startPlayback is called on every Play before the
    // chunk is queued.
    byte[] data = params.getJSONArray("data").toJavaObject(byte[].class);
    PCMPlayer.getInstance().startPlayback();
    PCMPlayer.getInstance().addPCMData(data);
  }

  @UniJSMethod(uiThread = false)
  public void destroy() {
    // Tears down the player first and then removes the call state listener that initPlugin
    // registered.
    PCMPlayer.getInstance().destroy();
    CallStateListener.unregisterCallStateListener();
  }
}
