/*
 * Stand-in for the game's score server, which can't be had: it listens on this machine (the
 * address URL_SCORE in res.dat), keeps the rows that GameMenu.UploadScores sends, prints them,
 * and answers 200 to a well-formed upload ("name;score" lines) and 400 otherwise.
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
    static final Vector<String> rows = new Vector<String>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("score server on port " + (args.length > 0 ? args[0] : "18080"));
    }

    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/score", ScoreServer::upload);
        server.start();
        return server;
    }

    private static void upload(HttpExchange exchange) throws IOException {
        String[] lines = new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("\n");
        boolean ok = exchange.getRequestMethod().equals("POST");
        for (String line : lines)
            ok &= line.isEmpty() || line.matches("[^;]+;-?\\d+");
        if (ok)
            for (String line : lines)
                if (!line.isEmpty()) {
                    rows.add(line);
                    System.out.println("score: " + line);
                }
        exchange.sendResponseHeaders(ok ? 200 : 400, -1);
        exchange.close();
    }
}
