/*
 * Stand-in for the service's app endpoints: the update query (queryUpdate.do, which answers from
 * the build the app sends and offers the bundled font when the app's font is older). Not the real
 * service.
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class AppEndpoints {
    /** The newest app version, the oldest still allowed, and the newest font. */
    static final int LATEST_APP = 4, MINIMUM_APP = 3, LATEST_FONT = 2;
    static final String FONT_FILE = "src/main/assets/fonts/dsiccc.ttf";

    /** How many update queries were answered. */
    public static final AtomicInteger updateQueries = new AtomicInteger();

    static void register(StandInServer s) {
        s.route("/queryUpdate.do", request -> {
            updateQueries.incrementAndGet();
            JSONObject build = new JSONObject(request.form().get("build"));
            int app = build.optInt("appVersion"), font = build.optInt("fontVersion");
            JSONObject reply = new JSONObject()
                    .put("forceUpdate", app < MINIMUM_APP)
                    .put("newVersion", app < LATEST_APP)
                    .put("build", new JSONObject().put("appVersion", String.valueOf(app))
                            .put("fontVersion", String.valueOf(Math.max(font, LATEST_FONT))));
            if (font < LATEST_FONT) {
                reply.put("font", Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(FONT_FILE))));
            }
            return StandInServer.Reply.json(200, reply.toString());
        });
    }
}
