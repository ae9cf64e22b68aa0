/*
 * Shows the missed-call count on Xiaomi launchers by posting a notification whose count is set
 * both through setNumber and through a reflected extraNotification field. Counts of zero or below
 * return early. Any failure, such as that field not existing, is only logged.
 */
package com.lanlalix.call.common.system.badge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanlalix.call.R;
import com.lanlalix.call.common.system.badge.bo.BadgeOpts;

import java.lang.reflect.Method;

public class XiaomiBadge implements Badge {
    
	@Override
	public void setBadge(Context context, BadgeOpts badgeOpts) {
		int count = badgeOpts.getCount();
		if (count <= 0) {
            return;
        }
		
		try {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String notificationTitle = "消息提示";
			// For a count of 3 the content says there are 3 missed calls.
			String notificationContent = "您有" + count + "个未接电话";
			String channelId = Const.CHANNEL_ID;
			String channelName = Const.NOTIFICATION_NAME;
			int notificationId = Const.NOTIFICATION_ID;
			
			// The channel is created with showBadge set to true so the launcher may badge from it.
			// Before Android 8.0 no channel is needed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
	            channel.setShowBadge(true);
	            notificationManager.createNotificationChannel(channel);
	        }
			
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
			Notification notification = notificationBuilder.setContentTitle(notificationTitle) // 通知标题
	                .setContentText(notificationContent)
	                .setWhen(System.currentTimeMillis()) // 设置通知时间，默认为系统发出通知的时间，通常不用设置
	                .setSmallIcon(R.drawable.ic_launcher) // 设置通知小 ICON（通知栏）
	                .setAutoCancel(true) //设置点击通知栏上的消息会自动关闭消息
	                .setChannelId(channelId)
	                .setNumber(count)
	                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL).build(); // 创建通知
			// 通过反射调用系统接口定制角标数目
			notificationManager.cancel(1);
            // getDeclaredField throws when Notification has no such field, so on such systems
            // control goes straight to the catch and nothing is posted.
            Object extraNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
            if(extraNotification != null) {
                Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                method.invoke(extraNotification, count);
                
                // Posted only after the count has been set on the notification, under
                // Const.NOTIFICATION_ID, so each call replaces the previous one.
                notificationManager.notify(notificationId, notification); 
            }
	            
		} catch (Exception e) {
			Log.e(Const.TAG, "Failed to set badge!", e);
		}
    }
    
    @Override
    public void clearBadge() {
        
    }
}
