// Stand-in for the app's server, for local runs and tests: plain JDK, keeps its accounts and
// orders in memory, loaded from stubs/accounts.txt. Run alone: java stubs/com/gardalio/stub/StubServer.java [port]
package com.gardalio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    static final String[] FIELDS = {"nome", "cognome", "sesso", "datanascita", "citta", "cap", "provincia", "nazione"};

    final Map<String, String[]> accounts = new HashMap<>(); // email: password, enabled
    final Map<String, Map<String, String>> data = new HashMap<>();
    final List<String[]> orders = new ArrayList<>(); // email, data, descrizione, importo
    HttpServer server;

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, "stubs/accounts.txt");
        System.out.println("Stand-in server on port " + stub.port());
    }

    // Port 0 takes a free one.
    public StubServer(int port, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("A")) {
                accounts.put(f[1], new String[]{f[2], f[3]});
                Map<String, String> fields = new HashMap<>();
                for (int i = 0; i < FIELDS.length; i++)
                    fields.put(FIELDS[i], f[4 + i]);
                data.put(f[1], fields);
            } else if (f[0].equals("O")) {
                orders.add(new String[]{f[1], f[2], f[3], f[4]});
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/home", x -> {
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            answer(x, 200, "<html><body><h1>Home</h1></body></html>");
        });
        on("datiIscrizione", (x, email, form) -> answer(x, 200, json(data.get(email))));
        on("salvaDatiIscrizione", (x, email, form) -> {
            for (String field : FIELDS)
                data.get(email).put(field, form.getOrDefault(field, ""));
            answer(x, 200, "OK");
        });
        on("disabilitaLogin", (x, email, form) -> {
            accounts.get(email)[1] = "0";
            answer(x, 200, "OK");
        });
        on("storicoOrdini", (x, email, form) -> {
            StringBuilder list = new StringBuilder();
            for (String[] o : orders)
                if (o[0].equals(email))
                    list.append(list.length() == 0 ? "" : ",").append(json(Map.of("data", o[1], "descrizione", o[2], "importo", o[3])));
            answer(x, 200, "[" + list + "]");
        });
        server.start();
    }

    interface Call {
        void run(HttpExchange x, String email, Map<String, String> form) throws IOException;
    }

    // Runs the call only for right credentials of an enabled account; else answers 401.
    void on(String path, Call call) {
        server.createContext("/" + path, x -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String[] account = accounts.get(String.valueOf(form.get("email")));
            if (account != null && account[0].equals(form.get("password")) && account[1].equals("1"))
                call.run(x, form.get("email"), form);
            else
                answer(x, 401, "Credenziali non valide");
        });
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static String json(Map<String, String> map) {
        StringBuilder json = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet())
            json.append(json.length() == 0 ? "{\"" : ",\"").append(e.getKey()).append("\":\"")
                    .append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        return json + "}";
    }

    static void answer(HttpExchange x, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }
}
