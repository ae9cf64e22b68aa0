/*
 * Reads wifi details from WifiManager's DHCP info and finds the ConnectivityManager Network that
 * carries the wifi address, so HttpHelper can bind to it. intToIp converts DHCP integers to dotted
 * text, and both the gateway lookup and the network matching depend on it. bindNetwork and
 * unbindNetwork set and clear the process-wide network, so each bind needs a matching unbind.
 * getAllNetworkInterfacesIP and printNetwork report interface addresses and network capabilities
 * for inspection.
 */
package com.lanlalix.call.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.orhanobut.logger.Logger;
import com.lanlalix.call.domain.SelfWifiInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class NetUtils {

    private final static int LOCATION_PERMISSION_REQUEST_CODE = 100;
    /**
     * Only the gateway is filled; ssid and domain stay null. It uses the given context directly,
     * whereas getGatewayAddress goes through the application context.
     */
    public static SelfWifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        String gateway = intToIp(dhcpInfo.gateway);
        
        return SelfWifiInfo.builder().setGateway(gateway).build();
    }

    public static String getGatewayAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        return intToIp(dhcpInfo.gateway);
    }

    /**
     * DhcpInfo stores the first octet in the lowest byte, so the bytes are read from low to high:
     * 0x0101A8C0 gives 192.168.1.1. The & 0xFF mask undoes the sign extension of >>, which matters
     * for the top byte when it is 128 or more.
     */
    private static String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * Keys are interface names and each value is one IPv4 address. An interface with several IPv4
     * addresses keeps the last one enumerated. On SocketException, the entries gathered so far are
     * returned.
     */
    public static Map<String, String> getAllNetworkInterfacesIP(Context context) {
        Map<String, String> map = new HashMap<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // 跳过未启用的或环回接口
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        // 只获取IPv4地址
                        if (address instanceof Inet4Address) {
                            map.put(networkInterface.getName(), address.getHostAddress());
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Logger.e("Get network interface fail: " + ex.getMessage());
        }
        return map;
    }

    public static Network getWifiNetwork(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The wifi's DHCP IPv4 address is the key used to pick its Network out of all networks.
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            LinkProperties lp = cm.getLinkProperties(network);

            if (lp != null) {
                // Each link address is compared as text, so IPv6 addresses never match the dotted
                // IPv4 string.
                for (LinkAddress linkAddress : lp.getLinkAddresses()) {
                    InetAddress address = linkAddress.getAddress();
                    String addr = address.getHostAddress();
                    // Besides the address match, the network must use wifi transport and be
                    // unrestricted, not wifi P2P, not a VPN, and connected. The first network that
                    // passes every check is returned.
                    if (addr != null && Objects.equals(addr, intToIp(dhcpInfo.ipAddress)) &&
                            networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) &&
                            !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P) && // 不是 WIFI_P2P
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                            networkInfo != null && networkInfo.isConnected()
                    ) {
                        return network;
                    }
                }
            }
        }

        // Null means no network passed every check; HttpHelper treats this as no wifi.
        return null;
    }

    public static void printNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            // Networks whose capabilities are unavailable are skipped.
            if (networkCapabilities == null) {
                continue;
            }
            StringBuilder info = new StringBuilder();
            info.append("---------------------- ").append(network.toString()).append(" -------------------");
            info.append("\nTRANSPORT_WIFI: " + networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
            info.append("\nNET_CAPABILITY_NOT_RESTRICTED: " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED));
            info.append("\nNET_CAPABILITY_WIFI_P2P: " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P));
            info.append("\nNET_CAPABILITY_INTERNET: " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
            info.append("\nNET_CAPABILITY_VALIDATED: " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            info.append("\nNET_CAPABILITY_FOREGROUND: " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND));
            info.append("\nTRANSPORT_VPN: " + networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
            info.append("\nNET_CAPABILITY_NOT_VPN: " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN));
            info.append("\nNET_CAPABILITY_VALIDATED: " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            info.append("\n");
            Logger.d(info.toString());
        }
    }

    public static void bindNetwork(Context context, Network network) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Binds the whole process, so sockets and DNS on every thread use this network until it is
        // cleared. Concurrent requests therefore share one binding.
        cm.bindProcessToNetwork(network);
    }

    public static void unbindNetwork(Context context) {
        // Passing null clears the process binding, so traffic returns to the system default
        // network.
        bindNetwork(context, null);
    }
}
