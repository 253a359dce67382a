/*
 * Stand-in for the web app's side of the service: the plain pages the web app screen opens and
 * CheckToken for eidgovmo:// deep links. Not the real service.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WebEndpoints {
    /** Deep-link tokens the service has handed to other apps, each with its answer ("mno;name;scheme"). */
    public static final Map<String, String> LINK_TOKENS = new ConcurrentHashMap<>();

    static void register(StandInServer s) {
        s.route("/api/CheckToken", r -> StandInServer.Reply.text(LINK_TOKENS.getOrDefault(r.query.get("token"), "ERR")));
        StandInServer.Handler page = r -> StandInServer.Reply.html(
                "<html><head><title>" + r.path + "</title></head><body><h1>" + r.path + "</h1></body></html>");
        s.route("/feedback/", page);
        s.route("/LivingApp/", page);
        s.route("/payment/", page);
    }
}
