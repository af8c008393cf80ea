// Stand-in for the YouTube Data API v3 search (GET {youtube_search_url}?part=snippet&q=...), which
// can't be had here: a small catalogue of videos searched by the query's words (accents and case
// ignored), a page of maxResults at a time with a nextPageToken, answering the API's JSON fields.
// A bearer token is required, as the API requires OAuth. Thumbnails are served from here as well.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers YouTube search requests from the fifteen-entry CATALOGUE instead of YouTube's index,
 * ranking hits by how many folded query words the title or channel holds; unlike the API, every
 * item is a video and its snippet has only title, channelTitle and a default thumbnail, with no
 * publishedAt, channelId or description.
 */
public final class YoutubeRoutes {
    /** videoId, title, channel. */
    public static final String[][] CATALOGUE = {
        {"vidSTMTP001", "Lạc Trôi - Sơn Tùng M-TP", "Sơn Tùng M-TP Official"},
        {"vidSTMTP002", "Chúng Ta Không Thuộc Về Nhau - Sơn Tùng M-TP", "Sơn Tùng M-TP Official"},
        {"vidSTMTP003", "Hãy Trao Cho Anh - Sơn Tùng M-TP", "Sơn Tùng M-TP Official"},
        {"vidSTMTP004", "Nơi Này Có Anh - Sơn Tùng M-TP", "Sơn Tùng M-TP Official"},
        {"vidSTMTP005", "Chạy Ngay Đi - Sơn Tùng M-TP", "Sơn Tùng M-TP Official"},
        {"vidSTMTP006", "Em Của Ngày Hôm Qua - Sơn Tùng M-TP", "Sơn Tùng M-TP Official"},
        {"vidSTMTP007", "Muộn Rồi Mà Sao Còn - Sơn Tùng M-TP", "Sơn Tùng M-TP Official"},
        {"vidSTMTP008", "Có Chắc Yêu Là Đây - Sơn Tùng M-TP", "Sơn Tùng M-TP Official"},
        {"vidSTMTP009", "Âm Thầm Bên Em - Sơn Tùng M-TP", "Sơn Tùng M-TP Official"},
        {"vidSTMTP010", "Cơn Mưa Ngang Qua - Sơn Tùng M-TP", "Sơn Tùng M-TP Official"},
        {"vidSTMTP011", "Khuôn Mặt Đáng Thương - Sơn Tùng M-TP", "Sơn Tùng M-TP Official"},
        {"vidSTMTP012", "Buông Đôi Tay Nhau Ra - Sơn Tùng M-TP", "Sơn Tùng M-TP Official"},
        {"vidDENVAU01", "Bài Này Chill Phết - Đen", "Đen Vâu Official"},
        {"vidDENVAU02", "Đi Về Nhà - Đen x JustaTee", "Đen Vâu Official"},
        {"vidLOFI0001", "lofi hip hop radio - beats to relax/study to", "Lofi Girl"},
    };

    /** A 1x1 PNG, the picture every thumbnail URL answers with. */
    private static final byte[] THUMBNAIL = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    private final String base;

    YoutubeRoutes(StandinServer server) {
        base = server.baseUrl();
        server.route("/youtube/v3/search", this::search);
        server.route("/youtube/thumbnails/", exchange -> StandinServer.send(exchange, 200, "image/png", THUMBNAIL));
        server.pointSetting("myassistant.youtube_search_url", base + "/youtube/v3/search");
    }

    private void search(HttpExchange exchange) throws Exception {
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Only a bearer token is accepted, so a request carrying just a key parameter gets 401
        // here, whereas the real API serves search with an API key.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            StandinServer.send(exchange, 401, "application/json", error(401, "Request is missing required authentication credential."));
            return;
        }
        // The part must be exactly "snippet", while the real API also takes "id" or "id,snippet".
        if (!"snippet".equals(params.get("part"))) {
            StandinServer.send(exchange, 400, "application/json", error(400, "Required parameter: part"));
            return;
        }
        int max = Math.max(0, Math.min(50, Integer.parseInt(params.getOrDefault("maxResults", "5"))));
        String token = params.get("pageToken");
        if (token != null && !token.matches("PT\\d+")) {
            StandinServer.send(exchange, 400, "application/json", error(400, "The request specifies an invalid page token."));
            return;
        }
        List<String[]> hits = find(params.getOrDefault("q", ""));
        // Page tokens here are "PT" plus the start offset, so PT5 with maxResults 5 starts at the
        // sixth hit; real tokens are opaque strings.
        int start = token == null ? 0 : Integer.parseInt(token.substring(2));
        JSONArray items = new JSONArray();
        for (String[] video : hits.subList(Math.min(start, hits.size()), Math.min(start + max, hits.size()))) {
            JSONObject thumb = new JSONObject().put("url", base + "/youtube/thumbnails/" + video[0] + ".png").put("width", 120).put("height", 90);
            items.put(new JSONObject()
                    .put("kind", "youtube#searchResult")
                    .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", video[0]))
                    .put("snippet", new JSONObject().put("title", video[1]).put("channelTitle", video[2])
                            .put("thumbnails", new JSONObject().put("default", thumb))));
        }
        JSONObject page = new JSONObject().put("kind", "youtube#searchListResponse")
                .put("pageInfo", new JSONObject().put("totalResults", hits.size()).put("resultsPerPage", max))
                .put("items", items);
        if (start + max < hits.size()) page.put("nextPageToken", "PT" + (start + max));
        if (start > 0) page.put("prevPageToken", "PT" + Math.max(0, start - max));
        StandinServer.send(exchange, 200, "application/json; charset=UTF-8", page.toString());
    }

    /** The videos whose title or channel hold any of the query's words, most words first. */
    static List<String[]> find(String query) {
        List<String> words = Arrays.asList(fold(query).split("[^\\p{L}\\p{N}]+"));
        Map<String[], Integer> score = new HashMap<>();
        List<String[]> hits = new ArrayList<>();
        for (String[] video : CATALOGUE) {
            List<String> text = Arrays.asList(fold(video[1] + " " + video[2]).split("[^\\p{L}\\p{N}]+"));
            int n = (int) words.stream().filter(w -> !w.isEmpty() && text.contains(w)).count();
            if (n > 0) {
                score.put(video, n);
                hits.add(video);
            }
        }
        hits.sort(Comparator.comparing(score::get, Comparator.reverseOrder()));
        return hits;
    }

    /** Lower case without accents ("Sơn Tùng" and "son tung" are the same words). */
    static String fold(String text) {
        String lower = text.toLowerCase(Locale.ROOT).replace('đ', 'd');
        return Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
