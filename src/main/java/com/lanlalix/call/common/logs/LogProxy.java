/*
 * Serves the app log file over HTTP from a local NanoHTTPD server. A request whose path ends in
 * "log/app" gets the file named by LogUtils' options. Other paths and a missing file get 404, and
 * a failure while opening it gets 400. The "type" query parameter decides whether the file is
 * shown inline or offered as a download.
 */
package com.lanlalix.call.common.logs;

import com.orhanobut.logger.Logger;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LogProxy extends NanoHTTPD {

    public LogProxy() {
        // Binding to the loopback address keeps the server local, and port 0 lets the system
        // choose a free port.
        super(InetAddress.getLoopbackAddress().getHostAddress(), 0);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Map<String, List<String>> params = session.getParameters();
        // LogUtils.initLog must have run first to set these options.
        LogOpts opts = LogUtils.getOpts();
        String filePath = null;

        if (uri.endsWith("log/app")) {
            filePath = opts.getAppPath();
        }

        if (StringUtils.isBlank(filePath)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found");
        }

        File logFile = new File(filePath);
        if (!logFile.exists()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found");
        }
        try {
            String responseType = "stream";
            List<String> types = params.get("type");
            if (types != null && !types.isEmpty()) {
                responseType = types.get(0);
            }
            Logger.i("Get log: %s, type: %s", filePath, responseType);
            FileInputStream fis = new FileInputStream(logFile);
            Response response = newFixedLengthResponse(Response.Status.OK, "text/plain", fis, logFile.length());
            // Only type=text, in any letter case, omits the attachment header; the default
            // "stream" and any other value make the client download it.
            if (!StringUtils.equalsIgnoreCase("text", responseType)) {
                response.addHeader("Content-Disposition", "attachment; filename=\"" + logFile.getName() + "\"");
            }
            return response;
        } catch (Exception e) {
            Logger.e(e, "Failed to request log: %s", filePath);
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Bad Request");
        }
    }
}
