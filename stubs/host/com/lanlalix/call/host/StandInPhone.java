/*
 * Sets up Robolectric's shadows so the plug-in finds a phone. This covers a brand written into
 * Build.BRAND by reflection, two granted permissions, an ANDROID_ID, and a Settings activity that
 * answers four settings actions. It also covers a connected Wi-Fi network whose DHCP gateway is
 * the router's address, earpiece and speaker outputs with the earpiece chosen for calls, and
 * ringtones served by a content provider. setUp applies all of it in one call.
 */
package com.lanlalix.call.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * Stand-in for the phone (a device) under Robolectric: brand and ANDROID_ID from the settings
 * phone.brand and phone.androidId, the Settings app, Wi-Fi connected with the gateway at
 * StandInRouter's address, earpiece and speaker outputs, ringtones in the media store, and the
 * permissions that the user grants.
 */
public class StandInPhone {

    public static final String PHONE_ADDRESS = System.getProperty("phone.address", "127.0.0.2");

    private static final String[] RINGTONES = {"Bell", "Chime", "Marimba"};

    /**
     * Sets the phone up; context is the host's Activity, whose system services the plug-in uses.
     */
    public static void setUp(Activity context) throws Exception {
        setBrand(System.getProperty("phone.brand", "Generic"));
        shadowOf(context.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
                System.getProperty("phone.androidId", "5f3a9c1d2e4b6a78"));
        setUpSettingsApp(context);
        setUpWifi(context);
        setUpAudio(context);
        Robolectric.setupContentProvider(RingtoneProvider.class, MediaStore.AUTHORITY);
        // Every media source reports a 1000 ms duration here, whatever the file holds, unlike a
        // device's MediaPlayer, which reads the length from the media itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public static void setBrand(String brand) {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
    }

    /**
     * The system Settings app, with the screens that the plug-in opens.
     */
    private static void setUpSettingsApp(Context context) {
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter screens = new IntentFilter();
        screens.addAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        screens.addAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        screens.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter appScreens = new IntentFilter();
        appScreens.addAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appScreens.addAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        appScreens.addCategory(Intent.CATEGORY_DEFAULT);
        appScreens.addDataScheme("package");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(settings, screens);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(settings, appScreens);
    }

    private static void setUpWifi(Context context) throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = toInt(PHONE_ADDRESS);
        dhcp.gateway = toInt(StandInRouter.ADDRESS);
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = ShadowNetwork.newInstance(100);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(PHONE_ADDRESS), 24));
        shadowOf(cm).setLinkProperties(wifi, link);
    }

    /**
     * DHCP addresses are little-endian ints, as on a device.
     */
    private static int toInt(String address) throws Exception {
        byte[] b = InetAddress.getByName(address).getAddress();
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    private static void setUpAudio(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo earpiece = sink(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1, "Earpiece");
        AudioDeviceInfo speaker = sink(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Speaker");
        shadowOf(audio).setOutputDevices(Arrays.asList(earpiece, speaker));
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        audio.setCommunicationDevice(earpiece);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    /**
     * An output device of the given type, as the phone reports it.
     */
    public static AudioDeviceInfo sink(int type, int id, String name) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(AudioPort.class, port, "mRole", AudioPort.ROLE_SINK);
        ReflectionHelpers.setField(AudioPort.class, port, "mName", name);
        for (String field : new String[]{"mSamplingRates", "mChannelMasks", "mChannelIndexMasks", "mFormats"}) {
            // Sampling rates, channel masks and formats are left empty, where a device lists the
            // ones its output supports.
            ReflectionHelpers.setField(AudioPort.class, port, field, new int[0]);
        }
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    /**
     * The media store's ringtones, as RingtoneManager asks for them.
     */
    public static class RingtoneProvider extends AppProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath() != null && uri.getPath().startsWith("/internal/audio/media")) {
                for (int i = 0; i < RINGTONES.length; i++) {
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        row[c] = MediaStore.Audio.Media._ID.equals(projection[c]) ? (Object) (i + 1)
                                : MediaStore.Audio.Media.TITLE_KEY.equals(projection[c]) ? RINGTONES[i].toLowerCase()
                                : RINGTONES[i];
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports audio/ogg here, whatever it points at.
            return "audio/ogg";
        }
    }

    /**
     * A provider of another app on the phone, which answers a query or a call alone.
     */
    public abstract static class AppProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
