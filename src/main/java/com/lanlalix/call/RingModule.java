/*
 * Exposes ringtone playback to uni-app JavaScript through the shared RingPlayer singleton. Play
 * starts ringing with options from the call, Stop ends it, and getList wraps the available
 * ringtones in an OK Rst.
 */
package com.lanlalix.call;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.lanlalix.call.common.ResultCode;
import com.lanlalix.call.common.player.RingPlayer;
import com.lanlalix.call.domain.Rst;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class RingModule extends UniModule {

    @UniJSMethod(uiThread = false)
    public void Play(JSONObject opt) {
        // Null options give no vibration and a null uri, and a missing "vibration" key reads as
        // false.
        boolean vibration = opt != null && opt.getBooleanValue("vibration");
        String ringtoneSound = opt != null ? opt.getString("uri") : null;
        RingPlayer.getInstance().startRinging(mUniSDKInstance.getContext(), vibration, ringtoneSound);
    }

    @UniJSMethod(uiThread = false)
    public void Stop() {
        RingPlayer.getInstance().stopRinging();
    }

    @UniJSMethod(uiThread = false)
    public Object getList() {
        Context ctx = mUniSDKInstance.getContext();
        List<RingPlayer.RingtoneItem> ringtonList = RingPlayer.getInstance().getRingtoneList(ctx);
        return Rst.newBuilder().status(ResultCode.OK).data(ringtonList).build();
    }
}
