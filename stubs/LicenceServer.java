// 替身：授权服务器（本机没有）。总是拒绝：每次检查都回答 {"status":"fail","price":...}，
// 并打印请求中的 HardDiskNum。运行：java stubs/LicenceServer.java 端口
// 程序经 JVM 代理设置连到它：-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=端口
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            System.out.println("HardDiskNum=" + (query == null ? "" : query.replaceFirst(".*HardDiskNum=([^&]*).*", "$1")));
            byte[] body = "{\"status\":\"fail\",\"price\":\"30\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + args[0]);
    }
}
