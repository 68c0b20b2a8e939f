// 替身：使用统计服务器。真服务器这里连不上，这个小服务器只听 127.0.0.1，
// 收 POST /app/usage/ 的表单，解码后每条打印一行并留给调用方。
// 单独启动：java stubs/com/zalleza/webview/stubs/UsageReportServer.java 18765
package com.zalleza.webview.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UsageReportServer {

    /** 收到的上报，每条是字段名 → 值 */
    public final BlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public UsageReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/usage/", ex -> {
            int status = 405;
            if ("POST".equals(ex.getRequestMethod())) {
                Map<String, String> form = new LinkedHashMap<>();
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                    form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
                System.out.println("usage report: " + form);
                reports.add(form);
                status = 200;
            }
            byte[] answer = (status == 200 ? "ok" : "method not allowed").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        new UsageReportServer(port);
        System.out.println("usage report server on http://127.0.0.1:" + port + "/app/usage/");
    }
}
