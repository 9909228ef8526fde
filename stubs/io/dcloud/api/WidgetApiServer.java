/*
 * Stand-in for the app's HTTP API (https://api.widget.example/apiv1/): a small local server that
 * answers the three endpoints the widgets call through io.dcloud.NetWork (user/jsdata_get_2,
 * index/exchangeRatio, index/information) from a JSON data file, and serves the news thumbnails
 * (thumb/ID.png) it links to. The file is read again for each request, so edits to it show at
 * once. Point the client at it with -Dwidget.api.url=<baseUrl()>.
 */
package io.dcloud.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WidgetApiServer {

    private static final String PREFIX = "/apiv1/";
    private static final Pattern THUMB = Pattern.compile("thumb/(\\d+)\\.png");

    /** The data file: currencies with their units per 1 USD, users keyed by token, the news list. */
    private static class Data {
        List<Currency> currencies;
        Map<String, User> users;
        List<News> news;
    }

    private static class Currency {
        String currency;
        String name;
        String country;
        String country_en;
        String flag;
        BigDecimal rate;
    }

    private static class User {
        String target;
        String expression;
        List<String> list;
    }

    private static class News {
        int id;
        int is_activity;
        boolean thumb;
        String title;
        String publish_time_text;
        String summary;
    }

    private final String dataFilePath;
    private final HttpServer server;
    private final ExecutorService executor;

    private WidgetApiServer(String dataFilePath, HttpServer server, ExecutorService executor) {
        this.dataFilePath = dataFilePath;
        this.server = server;
        this.executor = executor;
    }

    /** Serves the data file on 127.0.0.1:port (0 = any free port). */
    public static WidgetApiServer start(int port, String dataFilePath) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "widget-api");
            t.setDaemon(true);
            return t;
        });
        WidgetApiServer api = new WidgetApiServer(dataFilePath, server, executor);
        server.createContext(PREFIX, api::handle);
        server.setExecutor(executor);
        server.start();
        return api;
    }

    /** The value for the widget.api.url system property, e.g. http://127.0.0.1:8765/apiv1/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private Data read() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFilePath), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Data.class);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Data data = read();
            String path = ex.getRequestURI().getPath().substring(PREFIX.length());
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            Matcher thumb = THUMB.matcher(path);
            byte[] png;
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", new byte[0]);
            } else if (thumb.matches() && (png = thumbnail(data, thumb.group(1))) != null) {
                send(ex, 200, "image/png", png);
            } else if (path.equals("user/jsdata_get_2") || path.equals("index/exchangeRatio")
                    || path.equals("index/information")) {
                JsonObject reply;
                User user = query.get("token") == null ? null : data.users.get(query.get("token"));
                if (user == null) {
                    reply = reply(0, "invalid token", null);
                } else if (path.equals("user/jsdata_get_2")) {
                    reply = jsdata(data, user);
                } else if (path.equals("index/exchangeRatio")) {
                    reply = exchangeRatio(data, query.get("from"));
                } else {
                    reply = information(data, query.get("limit"), query.get("page"));
                }
                send(ex, 200, "application/json; charset=utf-8",
                        reply.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private JsonObject jsdata(Data data, User user) {
        JsonArray target = new JsonArray();
        target.add(item(currency(data, user.target), user.expression));
        JsonArray list = new JsonArray();
        for (String code : user.list) {
            list.add(item(currency(data, code), "0"));
        }
        JsonObject d = new JsonObject();
        d.add("targetObj", target);
        d.add("list", list);
        return reply(1, "success", d);
    }

    private static Currency currency(Data data, String code) {
        for (Currency c : data.currencies) {
            if (c.currency.equals(code)) {
                return c;
            }
        }
        return null;
    }

    private JsonObject item(Currency c, String expression) {
        JsonObject o = new JsonObject();
        o.addProperty("currency", c.currency);
        o.addProperty("name", c.name);
        o.addProperty("country", c.country);
        o.addProperty("country_en", c.country_en);
        o.addProperty("flag", c.flag);
        o.addProperty("selected", false);
        o.addProperty("expression", expression);
        return o;
    }

    /** Rate of each other currency against from: its units per USD over from's units per USD. */
    private JsonObject exchangeRatio(Data data, String from) {
        Currency base = currency(data, from);
        if (base == null) {
            return reply(0, "unknown currency: " + from, null);
        }
        JsonObject list = new JsonObject();
        for (Currency c : data.currencies) {
            if (c != base) {
                JsonObject rate = new JsonObject();
                rate.addProperty("rate", c.rate.divide(base.rate, 6, RoundingMode.HALF_UP).toPlainString());
                list.add(c.currency, rate);
            }
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        return reply(1, "success", d);
    }

    /** Page page (from 1; 0 is the first page too) of limit news items. */
    private JsonObject information(Data data, String limitText, String pageText) {
        int limit;
        int page;
        try {
            limit = Integer.parseInt(limitText);
            page = Math.max(Integer.parseInt(pageText), 1);
        } catch (NumberFormatException e) {
            return reply(0, "invalid limit or page", null);
        }
        if (limit < 1) {
            return reply(0, "invalid limit or page", null);
        }
        JsonArray items = new JsonArray();
        long first = (long) (page - 1) * limit;
        for (long i = first; i < Math.min(first + limit, data.news.size()); i++) {
            News n = data.news.get((int) i);
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.addProperty("title", n.title);
            o.addProperty("thumb", n.thumb ? baseUrl() + "thumb/" + n.id + ".png" : "");
            o.addProperty("is_activity", n.is_activity);
            o.addProperty("publish_time_text", n.publish_time_text);
            JsonObject detail = new JsonObject();
            detail.addProperty("summary", n.summary);
            o.add("detail", detail);
            items.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("data", items);
        return reply(1, "success", d);
    }

    /** A 64x40 PNG in a colour taken from the id, or null when no news item has that thumbnail. */
    private byte[] thumbnail(Data data, String idText) throws IOException {
        for (News n : data.news) {
            if (n.thumb && String.valueOf(n.id).equals(idText)) {
                BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
                int[] pixels = new int[64 * 40];
                Arrays.fill(pixels, Color.HSBtoRGB(n.id * 0.618f % 1f, 0.6f, 0.9f));
                image.setRGB(0, 0, 64, 40, pixels, 0, 64);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                return out.toByteArray();
            }
        }
        return null;
    }

    private static JsonObject reply(int code, String msg, JsonObject d) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", d);
        return o;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Args: port (default 8765), data file (default stubs/widget-api-data.json). */
    public static void main(String[] args) throws IOException {
        WidgetApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? args[1] : "stubs/widget-api-data.json");
        System.out.println(api.baseUrl());
    }
}
