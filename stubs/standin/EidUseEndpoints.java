/*
 * Stand-in for the eID service's card use endpoints (part of the web services stand-in, see
 * StandInServer): eid/merchants and eid/scopes list the merchants (with their Android package and
 * signing certificate) and the holder data they may ask for; eid/sync hands a card whose hash is
 * stale its holder's data sealed under the stand-in's key; eid/decrypt/basic and
 * eid/decrypt/merchant open that data for a face token that a passed eid/login issued. Not the
 * real service.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class EidUseEndpoints {
    /** Residents' records by birNo: the names the sync hands out and the fields the scopes name. */
    public static final Map<String, JSONObject> HOLDERS = new ConcurrentHashMap<>();
    /** Face tokens issued by a passed eid/login, with the token of the card they were issued for. */
    public static final Map<String, String> FACE_TOKENS = new ConcurrentHashMap<>();
    /** Merchants: id, Chinese, Portuguese, English name, Android package, its signing certificate (hex). */
    public static final String[][] MERCHANTS = {
            {"M01", "澳門銀行", "Banco de Macau", "Bank of Macau", "mo.example.bank", "3082010a0282010100b1"},
            {"M02", "澳門電訊", "Telecomunicações de Macau", "Macau Telecom", "mo.example.telecom", "3082010a0282010100c2"},
    };
    /** Scopes: id, names, then the holder field each one gives. */
    private static final String[][] SCOPES = {
            {"1", "證件編號", "Número do BIR", "ID number", "birNo"},
            {"2", "中文姓名", "Nome em chinês", "Chinese name", "cname"},
            {"3", "外文姓名", "Nome em português", "Name in Portuguese", "pname"},
            {"4", "出生日期", "Data de nascimento", "Date of birth", "dob"},
    };
    private static final byte[] KEY = new byte[16];

    static {
        new SecureRandom().nextBytes(KEY);
        holder("12345678", "陳", "大文", "CHAN TAI MAN", "1990-01-01");
        holder("11111111", "李", "美玲", "LEI MEI LENG", "1985-06-15");
    }

    private EidUseEndpoints() {
    }

    static void register(StandInServer s) {
        s.route("eid/merchants", r -> list(MERCHANTS, "androidPackage", "androidApkSign"));
        s.route("eid/scopes", r -> list(SCOPES, "field"));
        s.route("eid/sync", r -> {
            JSONObject body = new JSONObject(r.text());
            EidEndpoints.Card card = card(body);
            if (card == null) {
                return error(401, "unknown face token");
            }
            JSONObject holder = HOLDERS.getOrDefault(card.birNo, new JSONObject().put("birNo", card.birNo));
            String hash = hash(holder.toString());
            JSONObject reply = new JSONObject().put("expired", false).put("requireUpdate", !hash.equals(body.optString("hash")));
            if (reply.getBoolean("requireUpdate")) {
                reply.put("hash", hash).put("encryptData", CoreEndpoints.aes(KEY, holder.toString()))
                        .put("birNo", card.birNo).put("cLastName", holder.optString("cLastName"))
                        .put("cFirstName", holder.optString("cFirstName")).put("lastUpdated", card.lastUpdated);
            }
            return StandInServer.Reply.json(200, reply.toString());
        });
        s.route("eid/decrypt/basic", r -> {
            JSONObject holder = open(new JSONObject(r.text()));
            return holder == null ? error(401, "cannot decrypt")
                    : StandInServer.Reply.json(200, new JSONObject().put("result", holder).toString());
        });
        s.route("eid/decrypt/merchant", EidUseEndpoints::decryptMerchant);
    }

    /**
     * With merchantId and comma-joined scope ids: the chosen fields for that merchant; with
     * appLoginToken and weid: the holder's identity bound to that app login.
     */
    private static StandInServer.Reply decryptMerchant(StandInServer.Request r) throws Exception {
        JSONObject body = new JSONObject(r.text());
        JSONObject holder = open(body);
        if (holder == null) {
            return error(401, "cannot decrypt");
        }
        JSONObject result = new JSONObject();
        if (body.has("scopes")) {
            if (find(MERCHANTS, body.optString("merchantId")) == null) {
                return error(400, "unknown merchant");
            }
            result.put("merchantId", body.optString("merchantId"));
            for (String id : body.optString("scopes").split(",")) {
                String[] scope = find(SCOPES, id);
                if (scope == null) {
                    return error(400, "unknown scope " + id);
                }
                result.put(scope[4], holder.optString(scope[4]));
            }
        } else {
            if (body.optString("appLoginToken").isEmpty() || body.optString("weid").isEmpty()) {
                return error(400, "appLoginToken and weid are required");
            }
            result.put("appLoginToken", body.optString("appLoginToken")).put("weid", body.optString("weid"))
                    .put("birNo", holder.optString("birNo")).put("pname", holder.optString("pname"));
        }
        return StandInServer.Reply.json(200, new JSONObject().put("result", result.toString()).toString());
    }

    /** Issues a face token for the card with this token (eid/login calls it when the face matches). */
    public static String issueFaceToken(String cardToken) {
        String faceToken = UUID.randomUUID().toString();
        FACE_TOKENS.put(faceToken, cardToken);
        return faceToken;
    }

    /** The card of the request's face token, or null. */
    private static EidEndpoints.Card card(JSONObject body) {
        String cardToken = FACE_TOKENS.get(body.optString("token"));
        return cardToken == null ? null : EidEndpoints.CARDS.get(cardToken);
    }

    /** The holder data sealed in encryptData, if it is the face token's card; else null. */
    private static JSONObject open(JSONObject body) throws Exception {
        EidEndpoints.Card card = card(body);
        if (card == null || body.optString("encryptData").isEmpty()) {
            return null;
        }
        JSONObject holder = new JSONObject(CoreEndpoints.unaes(KEY, body.optString("encryptData")));
        return card.birNo.equals(holder.optString("birNo")) ? holder : null;
    }

    private static void holder(String birNo, String cLastName, String cFirstName, String pname, String dob) {
        try {
            HOLDERS.put(birNo, new JSONObject().put("birNo", birNo).put("cLastName", cLastName)
                    .put("cFirstName", cFirstName).put("cname", cLastName + cFirstName).put("pname", pname).put("dob", dob));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows as {"data": [{id, nameC, nameP, nameE, extra keys…}]}. */
    private static StandInServer.Reply list(String[][] rows, String... keys) throws Exception {
        JSONArray data = new JSONArray();
        for (String[] row : rows) {
            JSONObject item = new JSONObject().put("id", row[0]).put("nameC", row[1]).put("nameP", row[2]).put("nameE", row[3]);
            for (int i = 0; i < keys.length; i++) {
                item.put(keys[i], row[4 + i]);
            }
            data.put(item);
        }
        return StandInServer.Reply.json(200, new JSONObject().put("data", data).toString());
    }

    private static String[] find(String[][] rows, String id) {
        for (String[] row : rows) {
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static String hash(String data) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static StandInServer.Reply error(int status, String message) throws Exception {
        return StandInServer.Reply.json(status, new JSONObject().put("message", message).toString());
    }
}
