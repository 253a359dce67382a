/*
 * Stand-in for the contact-update services: the street and building look-ups and the contact
 * submission, under the signed-in session's key. It computes its answers from the requests. Not
 * the real service.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CardEndpoints {
    /** The contact submissions received, decrypted. */
    public static final List<JSONObject> submissions = new CopyOnWriteArrayList<>();

    /** Streets by region (M Macau, T Taipa, C Coloane): code, zh, pt, then buildings as code, zh, pt. */
    private static final String[][][] STREETS = {
            {{"M", "S001", "新馬路", "Avenida de Almeida Ribeiro"}, {"B011", "大豐大廈", "Edifício Tai Fung"}, {"B012", "中央大廈", "Edifício Central"}},
            {{"M", "S002", "南灣大馬路", "Avenida da Praia Grande"}, {"B021", "南灣商業中心", "Centro Comercial Nam Van"}},
            {{"M", "S003", "新口岸馬路", "Rua de Xangai"}, {"B031", "海港大廈", "Edifício Porto"}},
            {{"T", "S101", "孫逸仙博士大馬路", "Avenida Dr. Sun Yat-Sen"}, {"B111", "海景花園", "Jardim Vista Mar"}},
            {{"C", "S201", "石排灣馬路", "Estrada de Seac Pai Van"}, {"B211", "湖畔大廈", "Edifício Lago"}},
    };

    private CardEndpoints() {
    }

    static void register(StandInServer s) {
        s.route(CoreEndpoints.QUERY_STREET, r -> lookup(r, true));
        s.route(CoreEndpoints.QUERY_BUILDING, r -> lookup(r, false));
        s.route("/" + CoreEndpoints.SUBMIT, CardEndpoints::submit);
    }

    /** Streets of the region whose name holds the keyword, or buildings of the street/region. */
    private static StandInServer.Reply lookup(StandInServer.Request r, boolean streets) throws Exception {
        CoreEndpoints.Session s = CoreEndpoints.session();
        if (s == null) {
            return StandInServer.Reply.json(403, "{\"message\":\"not signed in\"}");
        }
        JSONObject q = new JSONObject(s.decode(r.form().get("p")));
        String keyword = q.optString("keyword").toLowerCase();
        JSONArray found = new JSONArray();
        for (String[][] street : STREETS) {
            if (!street[0][0].equals(q.optString("region"))) {
                continue;
            }
            JSONArray buildings = new JSONArray();
            for (int i = 1; i < street.length; i++) {
                if (streets || matches(street[i][1], street[i][2], keyword)
                        && (q.optString("street").isEmpty() || q.optString("street").equals(street[0][1]))) {
                    buildings.put(named(street[i][0], street[i][1], street[i][2]));
                }
            }
            if (streets && matches(street[0][2], street[0][3], keyword)) {
                found.put(named(street[0][1], street[0][2], street[0][3]).put("buildings", buildings));
            } else if (!streets) {
                for (int i = 0; i < buildings.length(); i++) {
                    found.put(buildings.get(i));
                }
            }
        }
        return StandInServer.Reply.text(s.encode(new JSONObject().put(streets ? "streets" : "buildings", found).toString()));
    }

    private static boolean matches(String zh, String pt, String keyword) {
        return zh.contains(keyword) || pt.toLowerCase().contains(keyword);
    }

    private static JSONObject named(String code, String zh, String pt) throws Exception {
        return new JSONObject().put("code", code).put("nameZh", zh).put("namePt", pt).put("nameEn", pt);
    }

    /**
     * The contact update, under the session key: accepted when it carries an address, the mobile
     * number is a Macao mobile (8 digits, starting with 6), the home number is empty or 8 digits,
     * and each dependant is one queryKidInfo encoded for this session.
     */
    private static StandInServer.Reply submit(StandInServer.Request r) throws Exception {
        CoreEndpoints.Session s = CoreEndpoints.session();
        if (s == null) {
            return StandInServer.Reply.json(403, "{\"message\":\"not signed in\"}");
        }
        JSONObject data = new JSONObject(s.decode(r.form().get("data")));
        submissions.add(data);
        boolean ok = !data.optString("fullAddress").isEmpty()
                && data.optString("contact_mobile").matches("6[0-9]{7}")
                && data.optString("contact_tel").matches("([0-9]{8})?");
        JSONArray susers = data.optJSONArray("susers");
        for (int i = 0; ok && susers != null && i < susers.length(); i++) {
            try {
                new JSONObject(s.decode(susers.getString(i)));
            } catch (Exception e) {
                ok = false;
            }
        }
        return StandInServer.Reply.text(s.encode(new JSONObject().put("success", String.valueOf(ok)).toString()));
    }
}
