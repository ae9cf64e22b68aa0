package com.lanlalix.call.host;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Part of the stand-in phone: a network's host lookups, which Robolectric lacks, answered by
 * this machine's resolver.
 */
@Implements(Network.class)
public class ShadowWifiNetwork extends ShadowNetwork {

    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
