// Stand-in for the recipes web API that com.jaldeza.server.RecipesServer talks to, which can't be had
// here: a small working replacement on this machine's loopback, answering from its data file
// (stubs/api/recipes-api.json) and from the votes sent to it, and serving sibling apps' icons from the
// icons/ folder beside that file. Tests and the README's start run it.
package recipesapi;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecipesApiServer {

    public static final String DEFAULT_DATA = "stubs/api/recipes-api.json";

    private final Data data;
    private final Path icons;
    private final Map<String, Map<Integer, List<Float>>> votes;
    private final Gson gson = new Gson();
    private HttpServer server;

    public RecipesApiServer(String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        votes = data.votes;
        icons = Paths.get(dataFile).resolveSibling("icons");
    }

    /**
     * Starts on a free loopback port and returns the base URL to give the app as recipes.api.url and
     * as recipes.media.url.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.createContext("/icons/", this::icon);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        try {
            Object answer;
            if (path.equals("/api/getconfig.php")) {
                Config config = data.configs.get(query.get("pchg"));
                answer = config == null ? new Config() : config;
            } else if (path.equals("/api/setrating.php")) {
                answer = setRating(query);
            } else if (path.equals("/api/getrating.php")) {
                answer = getRating(query.get("pchg"));
            } else if (path.equals("/api/find.php")) {
                answer = find(query);
            } else {
                send(exchange, 404, "no such method: " + path);
                return;
            }
            send(exchange, 200, gson.toJson(answer));
        } catch (IllegalArgumentException e) {
            send(exchange, 400, e.getMessage());
        }
    }

    private void icon(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = icons.resolve(Paths.get(path).getFileName().toString());
        if (Files.isRegularFile(file)) {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "no such icon: " + path);
        }
    }

    private synchronized String setRating(Map<String, String> query) {
        String packagename = query.get("pchg");
        if (packagename == null || packagename.isEmpty())
            throw new IllegalArgumentException("pchg is missing");
        int recipe = parse(query, "recipe", Integer::parseInt);
        float rating = parse(query, "rating", Float::parseFloat);
        if (recipe < 0 || rating < 1 || rating > 5)
            throw new IllegalArgumentException("recipe or rating out of range");
        votes.computeIfAbsent(packagename, p -> new HashMap<>())
                .computeIfAbsent(recipe, r -> new ArrayList<>()).add(rating);
        return "ok";
    }

    private synchronized Map<String, Object> getRating(String packagename) {
        Map<Integer, Map<String, Object>> ratingMap = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<Float>> recipe : votes.getOrDefault(packagename, new HashMap<>()).entrySet()) {
            float sum = 0;
            for (float vote : recipe.getValue()) sum += vote;
            Map<String, Object> rating = new LinkedHashMap<>();
            rating.put("averageRating", sum / recipe.getValue().size());
            rating.put("voterCount", recipe.getValue().size());
            ratingMap.put(recipe.getKey(), rating);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ratingMap", ratingMap);
        return answer;
    }

    private List<Map<String, Object>> find(Map<String, String> query) {
        String keyword = query.getOrDefault("keyword", "").toLowerCase();
        String lang = query.getOrDefault("lang", "en");
        int max = parse(query, "maxItemsCount", Integer::parseInt);
        List<Map<String, Object>> found = new ArrayList<>();
        for (App app : data.apps) {
            if (app.packagename.equals(query.get("excludepackg"))) continue;
            for (int i = 0; i < app.recipes.size() && found.size() < max; i++) {
                Recipe recipe = app.recipes.get(i);
                String title = recipe.title.getOrDefault(lang, recipe.title.get("en"));
                if (keyword.isEmpty() || !title.toLowerCase().contains(keyword)) continue;
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("name", app.name);
                item.put("packagename", app.packagename);
                item.put("recipeIndex", i);
                item.put("title", title);
                item.put("text", recipe.text.getOrDefault(lang, recipe.text.get("en")));
                item.put("iconFilename", app.icon);
                item.put("isLocal", false);
                item.put("keyWord", query.get("keyword"));
                found.add(item);
            }
        }
        return found;
    }

    private static <T> T parse(Map<String, String> query, String name, java.util.function.Function<String, T> parser) {
        try {
            return parser.apply(query.get(name));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(name + " is not a number: " + query.get(name));
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8",
                body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class Data {
        Map<String, Config> configs = new HashMap<>();
        Map<String, Map<Integer, List<Float>>> votes = new HashMap<>();
        List<App> apps = new ArrayList<>();
    }

    private static class Config {
        String zapLinkMarketHome;
        String zapLink;
    }

    private static class App {
        String name;
        String packagename;
        String icon;
        List<Recipe> recipes;
    }

    private static class Recipe {
        Map<String, String> title;
        Map<String, String> text;
    }
}
