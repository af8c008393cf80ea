// Stand-in for the app's update server, which can't be had: GET {base}/assitant-version.json
// answers the version manifest {"version","url"} for the version a test (or a run) offers, and
// GET {base}/apk/... answers that APK's bytes. Google Drive's direct download
// (GET {base}/drive/download?id=…) answers the same bytes.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import org.json.JSONObject;

public final class UpdateRoutes {
    private final String baseUrl;
    private volatile String version;
    private volatile String url;
    private volatile byte[] apk = new byte[0];
    /** The query of the last Drive download request, or null. */
    public volatile String lastDriveQuery;

    UpdateRoutes(StandinServer server) {
        baseUrl = server.baseUrl();
        server.route("/assitant-version.json", this::manifest);
        server.route("/apk/", exchange -> StandinServer.send(exchange, 200, "application/vnd.android.package-archive", apk));
        server.route("/drive/download", this::drive);
        server.pointSetting("myassistant.update.manifest_url", baseUrl + "/assitant-version.json");
        server.pointSetting("myassistant.update.drive_download_url", baseUrl + "/drive/download");
    }

    /** Offers version with apk, served at this server's own APK url. */
    public void offer(String version, byte[] apk) {
        offer(version, baseUrl + "/apk/MyAssistant-" + version + ".apk", apk);
    }

    /** Offers version with the manifest naming url (a Drive share link, say) and apk as the bytes served. */
    public void offer(String version, String url, byte[] apk) {
        this.version = version;
        this.url = url;
        this.apk = apk;
    }

    private void manifest(HttpExchange exchange) throws Exception {
        if (version == null) {
            StandinServer.send(exchange, 404, "text/plain", "no version offered");
            return;
        }
        StandinServer.send(exchange, 200, "application/json", new JSONObject().put("version", version).put("url", url).toString());
    }

    private void drive(HttpExchange exchange) throws IOException {
        lastDriveQuery = exchange.getRequestURI().getRawQuery();
        StandinServer.send(exchange, 200, "application/octet-stream", apk);
    }
}
