package com.quanetra.plugin.utils;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fire-and-forget senders for analytics records. They do network I/O, so call them off the main
 * thread; failures are logged and dropped.
 */
public class HttpUtil {

    /**
     * Sends text as one UDP datagram to the host and port of url ("udp://host:port" or
     * "host:port").
     */
    public static void jsonUdp(String url, String text) {
        try (DatagramSocket socket = new DatagramSocket()) {
            URI uri = URI.create(url.contains("://") ? url : "udp://" + url);
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(uri.getHost()), uri.getPort()));
        } catch (Exception e) {
            SDKTool.FLog("jsonUdp", url + " failed: " + e);
        }
    }

    /**
     * POSTs text as the request body to url and reads the response code.
     */
    public static void jsonHttpPost(String url, String text) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            SDKTool.FLog("jsonHttpPost", url + " answered " + conn.getResponseCode());
        } catch (Exception e) {
            SDKTool.FLog("jsonHttpPost", url + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
