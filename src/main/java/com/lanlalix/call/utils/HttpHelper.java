/*
 * Sends HTTP GET and JSON POST requests over the device's wifi network, either asynchronously
 * through CompletableFuture or synchronously. Each response becomes a Rst that holds its status
 * code and its body, parsed as a JSON object for application/json and kept as text otherwise.
 * getClient binds the process to wifi and builds an OkHttp client with the wifi socket factory and
 * a custom Dns, and each public request method clears that binding when it finishes or fails. The
 * custom Dns resolves names through the wifi network and falls back to dnsMap, which getLocation
 * fills by mapping a redirect host to the address it probed. Failures come back as a Rst with
 * INTERNAL_SERVER_ERROR rather than as exceptions.
 */
package com.lanlalix.call.utils;

import android.content.Context;
import android.net.Network;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;
import com.lanlalix.call.common.ResultCode;
import com.lanlalix.call.domain.Rst;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

public class HttpHelper {

    /**
     * Maps domains to IPv4 text. getDns reads it only after wifi resolution fails. The
     * synchronized wrapper lets request threads and addDns use it concurrently.
     */
    public static Map<String, String> dnsMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * A later call for the same domain replaces the earlier IP.
     */
    public static void addDns(String domain, String ip) {
        dnsMap.put(domain, ip);
    }
    public static byte[] ipStringToBytes(String ip) {
        String[] parts = ip.split("\\.");
        byte[] bytes = new byte[4];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    public static Dns getDns(final Network network) {
        return new Dns() {
            @Override
            public List<InetAddress> lookup(String domain) throws UnknownHostException {
                try {
                    // Resolves through the given network rather than the process default, so names
                    // resolve on wifi even when another network is the system default.
                    InetAddress[] addresses = network.getAllByName(domain);
                    return Arrays.stream(addresses).collect(Collectors.toList());
                } catch (UnknownHostException e) {
                    Logger.w("DNS not found, will use cache dns!");
                    String ip = dnsMap.get(domain);
                    if (StringUtils.isNotBlank(ip)) {
                        // getByAddress attaches the domain as the hostname without another lookup.
                        // The cached value must be dotted IPv4 text for ipStringToBytes to parse
                        // it.
                        return Collections.singletonList(InetAddress.getByAddress(domain, ipStringToBytes(ip)));
                    }
                }
                // Reached only when wifi resolution failed and no cached IP exists. The empty list
                // is handed back to OkHttp as the answer.
                return Collections.emptyList();
            }
        };
    }

    /**
     * Requests the target over the wifi network without following redirects. On a redirect with a
     * Location header, the redirect host is cached against the target address and returned;
     * otherwise the target itself is returned.
     */
    public static String getLocation(Context context, String target) {
        Network wifi = NetUtils.getWifiNetwork(context);
        // Without wifi, the target is returned unchanged and nothing is bound.
        if (wifi == null) {
            return target;
        }
        // Redirects are disabled so that the 3xx response itself, with its Location header,
        // reaches this code. This client has no wifi socket factory and reaches wifi only through
        // the process binding below.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        String url = String.format("http://%s", target);
        Request request = new Request.Builder().url(url).build();

        NetUtils.bindNetwork(context, wifi);
        try (Response response = client.newCall(request).execute()) {
            List<Integer> redirectCodes = Arrays.asList(301, 302, 303, 307, 308);
            if (redirectCodes.contains(response.code())) {
                String location = response.header("Location");
                // A relative Location has no host: it stays on the target.
                String domain = location == null ? null : Uri.parse(location).getHost();
                if (domain != null) {
                    addDns(domain, target);
                    return domain;
                }
            }
        } catch (IOException e) {
            // ignore
        } finally {
            // Clears the binding on every path: a returned redirect host, a non-redirect response,
            // or an IOException, which falls through to returning the target.
            NetUtils.unbindNetwork(context);
        }

        return target;
    }

    /**
     * Throws when there is no wifi network. Callers turn that into an INTERNAL_SERVER_ERROR
     * result. The process binding made here is undone by the caller when its request ends.
     */
    public static OkHttpClient getClient(Context context, JSONObject options) throws Exception {
        Network wifi = NetUtils.getWifiNetwork(context);
        if (wifi == null) {
            throw new Exception("Http request, but no wifi network!");
        }
        // The binding is made before any request is built. Each caller clears it on whatever path
        // ends its request, including when this method throws.
        NetUtils.bindNetwork(context, wifi);

        // The socket factory and Dns tie the client to the wifi network itself, regardless of the
        // process binding.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().socketFactory(wifi.getSocketFactory())
                .dns(getDns(wifi));
        if (options != null) {
            Integer timeout = options.getInteger("timeout");
            // millisecond
            if (timeout != null) {
                // Only the connect timeout is set, in milliseconds (3000 means 3 s). Read and
                // write timeouts keep the OkHttp defaults.
                builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
            }
        }

        return builder.build();
    }

    public static CompletableFuture<Rst<Object>> get(Context context, JSONObject arg) {
        try {
            // Missing "options" means default timeouts. A url that OkHttp cannot parse makes
            // Request.Builder throw, and that lands in the catch below.
            OkHttpClient client = getClient(context, arg.getJSONObject("options"));
            String url = arg.getString("url");

            JSONObject params = arg.getJSONObject("params");
            if (params != null) {
                StringBuilder kvs = new StringBuilder(url);
                kvs.append("?");
                for (String key : params.keySet()) {
                    kvs.append(Uri.encode(key)).append("=").append(Uri.encode(params.getString(key))).append("&");
                }
                String tmp = kvs.toString();
                url = tmp.substring(0, tmp.length() - 1);
            }
            Request request = new Request.Builder().url(url).build();
            // whenComplete fires once the future completes, whether with a success or an error
            // Rst, and clears the binding. The caller gets the derived stage.
            return request(client, request).whenComplete((rst, e) -> NetUtils.unbindNetwork(context));
        } catch (Exception e) {
            // This also runs when getClient threw before binding. bindProcessToNetwork(null) then
            // only clears any existing binding.
            NetUtils.unbindNetwork(context);
            CompletableFuture<Rst<Object>> future = new CompletableFuture<>();
            serverError(future, e);
            return future;
        }
    }

    public static CompletableFuture<Rst<Object>> post(Context context, JSONObject arg) {
        try {
            OkHttpClient client = getClient(context, arg.getJSONObject("options"));
            MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
            String url = arg.getString("url");
            // A missing body object throws NullPointerException here, which becomes an
            // INTERNAL_SERVER_ERROR result.
            String body = arg.getJSONObject("body").toString();
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MEDIA_TYPE_JSON, body))
                    .build();
            return request(client, request).whenComplete((rst, e) -> NetUtils.unbindNetwork(context));
        } catch (Exception e) {
            NetUtils.unbindNetwork(context);
            CompletableFuture<Rst<Object>> future = new CompletableFuture<>();
            serverError(future, e);
            return future;
        }
    }

    private static void serverError(CompletableFuture<Rst<Object>> future, Exception e) {
        // Completes normally, never exceptionally, so callers always receive a Rst. Its msg is the
        // exception message, which may be null.
        future.complete(Rst.newBuilder().status(ResultCode.INTERNAL_SERVER_ERROR).msg(e.getMessage()).build());
    }

    private static CompletableFuture<Rst<Object>> request(OkHttpClient client, Request request) {
        CompletableFuture<Rst<Object>> future = new CompletableFuture<>();
        // The start time is taken before enqueue, so the measured cost includes queueing as well
        // as network time up to the response.
        long ms = System.currentTimeMillis();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e("Failed to request: " + call.request().url() + ", trace:" + CommonUtils.getStackTrace(e));
                serverError(future, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                long cost = System.currentTimeMillis() - ms;
                // Requests slower than 1500 ms are logged at info level but otherwise handled the
                // same as any other.
                if (cost > 1500) {
                    Logger.i("Slow request: %s, cost: %dms", request.toString(), cost);
                }
                try {
                    ResponseBody body = response.body();
                    int code = response.code();
                    String contentType = response.header("Content-Type");
                    Rst<Object> rst;
                    // Any HTTP status, including 4xx and 5xx, completes the future with that code.
                    // Only transport failures and read or parse errors become
                    // INTERNAL_SERVER_ERROR.
                    if (body != null) {
                        String data = body.string();
                        // A Content-Type containing application/json, such as "application/json;
                        // charset=utf-8", is parsed into a JSONObject. A parse failure goes to the
                        // catch below.
                        if (StringUtils.isNotBlank(contentType) && contentType.contains("application/json")) {
                            rst = Rst.newBuilder().code(code).data(JSON.parseObject(data)).build();
                        } else {
                            rst = Rst.newBuilder().code(code).data(data).build();
                        }
                    } else {
                        rst = Rst.newBuilder().code(code).build();
                    }
                    future.complete(rst);
                } catch (Exception e) {
                    Logger.e("Failed to Parse response: " + call.request().url() + ", trace:" + CommonUtils.getStackTrace(e));
                    serverError(future, e);
                }
            }
        });

        return future;
    }

    public static Rst<Object> syncGet(Context context, JSONObject arg) {
        // Declared outside the try so the error log can name the url. It stays null if getClient
        // threw first.
        String url = null;
        try {
            OkHttpClient client = getClient(context, arg.getJSONObject("options"));
            url = arg.getString("url");
            JSONObject params = arg.getJSONObject("params");
            if (params != null) {
                StringBuilder kvs = new StringBuilder(url);
                kvs.append("?");
                for (String key : params.keySet()) {
                    kvs.append(Uri.encode(key)).append("=").append(Uri.encode(params.getString(key))).append("&");
                }
                String tmp = kvs.toString();
                url = tmp.substring(0, tmp.length() - 1);
            }
            Request request = new Request.Builder().url(url).build();
            return syncRequest(client, request);
        } catch (Exception e) {
            Logger.e(e, "Failed to request<get>:" + url);
            return Rst.newBuilder().status(ResultCode.INTERNAL_SERVER_ERROR).msg(e.getMessage()).build();
        } finally {
            // Runs after syncRequest returns or throws, so the binding is cleared on every path.
            NetUtils.unbindNetwork(context);
        }
    }

    public static Rst<Object> syncPost(Context context, JSONObject arg) {
        String url = null;
        try {
            OkHttpClient client = getClient(context, arg.getJSONObject("options"));
            MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
            url = arg.getString("url");
            String body = arg.getJSONObject("body").toString();
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MEDIA_TYPE_JSON, body))
                    .build();
            return syncRequest(client, request);
        } catch (Exception e) {
            Logger.e(e, "Failed to request<post>:" + url);
            return Rst.newBuilder().status(ResultCode.INTERNAL_SERVER_ERROR).msg(e.getMessage()).build();
        } finally {
            // Clears the binding whether syncRequest returned, threw, or getClient failed.
            NetUtils.unbindNetwork(context);
        }
    }

    /**
     * Blocks the calling thread. Try-with-resources closes the response after the body is read.
     * IOException and parse errors propagate to syncGet and syncPost, which turn them into
     * INTERNAL_SERVER_ERROR.
     */
    public static Rst<Object> syncRequest(OkHttpClient client, Request request) throws IOException {
        long ms = System.currentTimeMillis();
        try (Response response = client.newCall(request).execute()) {
            long cost = System.currentTimeMillis() - ms;
            if (cost > 1500) {
                Logger.i("Slow request: %s, cost: %dms", request.toString(), cost);
            }
            ResponseBody body = response.body();
            int code = response.code();
            String contentType = response.header("Content-Type");
            Rst<Object> rst;
            if (body != null) {
                String data = body.string();
                if (StringUtils.isNotBlank(contentType) && contentType.contains("application/json")) {
                    rst = Rst.newBuilder().code(code).data(JSON.parseObject(data)).build();
                } else {
                    rst = Rst.newBuilder().code(code).data(data).build();
                }
            } else {
                rst = Rst.newBuilder().code(code).build();
            }
            return rst;
        }
    }
}
