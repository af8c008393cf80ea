// Stand-in for the assistant's Spotify search proxy (POST {spotify_proxy_url}/spotify/search with
// {query, limit, types}), which can't be had here: a small catalogue of Spotify items searched by the
// query's words (accents and case ignored) among the asked types, answering
// {items:[{type, uri, name, subtitle}]} with at most limit items, best match first.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers only from the nine fixed CATALOGUE entries rather than from a live Spotify search,
 * scoring each entry by how many query words appear in its name and subtitle; the sort is stable,
 * so entries with equal scores keep their catalogue order.
 */
public final class SpotifyRoutes {
    /** type, uri, name, subtitle (the artist of a track or album). */
    public static final String[][] CATALOGUE = {
        {"track", "spotify:track:0stmtpLacTroi000000001", "Lạc Trôi", "Sơn Tùng M-TP"},
        {"track", "spotify:track:0stmtpNoiNayCoAnh00002", "Nơi Này Có Anh", "Sơn Tùng M-TP"},
        {"track", "spotify:track:0denBaiNayChillPhet003", "Bài Này Chill Phết", "Đen, MIN"},
        {"album", "spotify:album:0stmtpAlbumMTP00000001", "m-tp M-TP", "Sơn Tùng M-TP"},
        {"album", "spotify:album:0stmtpChayNgayDi000002", "Chạy Ngay Đi", "Sơn Tùng M-TP"},
        {"album", "spotify:album:0denDiVeNha00000000003", "Đi Về Nhà", "Đen, JustaTee"},
        {"artist", "spotify:artist:0stmtpArtist000000001", "Sơn Tùng M-TP", "Nghệ sĩ"},
        {"artist", "spotify:artist:0denVauArtist00000002", "Đen", "Nghệ sĩ"},
        {"playlist", "spotify:playlist:0thisIsSonTung000001", "This Is Sơn Tùng M-TP", "Spotify"},
    };

    SpotifyRoutes(StandinServer server) {
        server.route("/spotify/search", this::search);
        server.pointSetting("myassistant.spotify_proxy_url", server.baseUrl());
    }

    private void search(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandinServer.send(exchange, 405, "application/json", error("method-not-allowed", "POST only"));
            return;
        }
        JSONObject request = new JSONObject(StandinServer.body(exchange));
        String query = request.optString("query").trim();
        if (query.isEmpty()) {
            StandinServer.send(exchange, 400, "application/json", error("invalid-argument", "query is required"));
            return;
        }
        int limit = Math.max(1, Math.min(10, request.optInt("limit", 3)));
        JSONArray typesJson = request.optJSONArray("types");
        List<String> types = new ArrayList<>();
        for (int i = 0; typesJson != null && i < typesJson.length(); i++) types.add(typesJson.optString(i));
        if (types.isEmpty()) types = Arrays.asList("track", "album", "artist", "playlist");

        List<String> words = Arrays.asList(YoutubeRoutes.fold(query).split("[^\\p{L}\\p{N}]+"));
        Map<String[], Integer> score = new HashMap<>();
        List<String[]> hits = new ArrayList<>();
        for (String[] item : CATALOGUE) {
            if (!types.contains(item[0])) continue;
            List<String> text = Arrays.asList(YoutubeRoutes.fold(item[2] + " " + item[3]).split("[^\\p{L}\\p{N}]+"));
            int n = (int) words.stream().filter(w -> !w.isEmpty() && text.contains(w)).count();
            if (n > 0) {
                score.put(item, n);
                hits.add(item);
            }
        }
        hits.sort(Comparator.comparing(score::get, Comparator.reverseOrder()));
        JSONArray items = new JSONArray();
        for (String[] item : hits.subList(0, Math.min(limit, hits.size()))) {
            items.put(new JSONObject().put("type", item[0]).put("uri", item[1]).put("name", item[2]).put("subtitle", item[3]));
        }
        StandinServer.send(exchange, 200, "application/json; charset=utf-8", new JSONObject().put("items", items).toString());
    }

    private static String error(String code, String message) {
        try {
            return new JSONObject().put("error", code).put("message", message).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
