package com.lanlalix.call.host;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for the Wi-Fi router (a device): on the gateway's address, port 80, it redirects a
 * request by address to its own name, and there shows a page and answers the wireless
 * basic-info call with its SSID. Settings: router.address, router.name, router.ssid.
 */
public class StandInRouter extends NanoHTTPD {

    public static final String ADDRESS = System.getProperty("router.address", "127.0.0.1");
    public static final String NAME = System.getProperty("router.name", "router.lan");
    public static final String SSID = System.getProperty("router.ssid", "Office-2.4G");

    private static StandInRouter running;

    private StandInRouter() {
        super(ADDRESS, 80);
    }

    /**
     * Starts the router once per process.
     */
    public static synchronized void ensureStarted() throws IOException {
        if (running == null) {
            StandInRouter router = new StandInRouter();
            router.start(SOCKET_READ_TIMEOUT, true);
            running = router;
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Asked by address, the router sends the browser to its name, where it shows its page.
        if (!NAME.equals(session.getHeaders().get("host"))) {
            Response redirect = newFixedLengthResponse(Response.Status.REDIRECT, "text/plain", "");
            redirect.addHeader("Location", "http://" + NAME + "/");
            return redirect;
        }
        try {
            // Reads the request body, so that the connection can carry the next request.
            session.parseBody(new HashMap<>());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Bad request");
        }
        if (session.getMethod() == Method.POST && "/api.cgi".equals(session.getUri())
                && "wireless".equals(session.getParms().get("path"))
                && "wifi_get_basic_info".equals(session.getParms().get("method"))) {
            String body = "{\"wireless\":{\"AP0\":{\"wifi_if_24G\":{\"ssid0\":{\"ssid\":\"" + SSID + "\"}}}}}";
            return newFixedLengthResponse(Response.Status.OK, "application/json", body);
        }
        if ("/".equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.OK, "text/html", "<html><body>" + SSID + "</body></html>");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
    }
}
