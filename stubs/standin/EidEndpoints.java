/*
 * Stand-in for the eID service's registration, liveness login and card token endpoints (part of the
 * web services stand-in, see StandInServer): reg/validate_id opens a registration and issues its
 * token, reg/validate_phone "sends" an SMS code (kept in the registration), reg/validate_sms checks
 * the SMS or kiosk code, reg/finish stores the card with the uploaded liveness package as its face
 * and issues the card's token, eid/login compares an uploaded package with that face (a match gets a face token, EidUseEndpoints), DELETE
 * eid/token/<token> removes the card. Not the real service.
 */
package standin;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class EidEndpoints {
    /** A registration in progress, under the token validate_id issued. */
    public static final class Registration {
        public final String birNo;
        public final String familyToken;
        public final String phone;
        /** The code a kiosk shows the resident for this registration. */
        public final String kioskCode = code();
        /** The last SMS code sent to the phone, null before validate_phone. */
        public volatile String smsCode;
        public volatile boolean verified;

        Registration(String birNo, String familyToken, String phone) {
            this.birNo = birNo;
            this.familyToken = familyToken;
            this.phone = phone;
        }
    }

    /** A registered card, under the token reg/finish issued. */
    public static final class Card {
        public final String birNo;
        /** The token of the family's primary card, null for a primary card. */
        public final String familyToken;
        public final byte[] face;
        public final long lastUpdated = System.currentTimeMillis();

        public Card(String birNo, String familyToken, byte[] face) {
            this.birNo = birNo;
            this.familyToken = familyToken;
            this.face = face;
        }
    }

    public static final Map<String, Registration> REGISTRATIONS = new ConcurrentHashMap<>();
    public static final Map<String, Card> CARDS = new ConcurrentHashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StandInServer s) {
        s.route("eid/reg/validate_id", EidEndpoints::validateId);
        s.route("eid/reg/validate_phone", r -> {
            Registration reg = registration(r);
            if (reg == null) {
                return error(401, "unknown token");
            }
            reg.smsCode = code();
            return StandInServer.Reply.json(200, new JSONObject().put("prefix", reg.phone.substring(0, 3)).toString());
        });
        s.route("eid/reg/validate_sms", r -> {
            Registration reg = registration(r);
            if (reg == null) {
                return error(401, "unknown token");
            }
            JSONObject body = new JSONObject(r.text());
            String sms = body.optString("smsCode", null);
            String kiosk = body.optString("kioskCode", null);
            if (sms != null ? !sms.equals(reg.smsCode) : kiosk == null || !kiosk.equals(reg.kioskCode)) {
                return error(400, "wrong verification code");
            }
            reg.verified = true;
            return StandInServer.Reply.json(200, "{\"success\":true}");
        });
        s.route("eid/reg/finish", r -> {
            JSONObject body = new JSONObject(r.text());
            Registration reg = REGISTRATIONS.get(body.optString("token"));
            if (reg == null || !reg.verified) {
                return error(401, "registration not verified");
            }
            byte[] face = Base64.getDecoder().decode(body.optString("queryPackageB64"));
            if (face.length == 0) {
                return StandInServer.Reply.json(200, "{\"passed\":false}");
            }
            REGISTRATIONS.remove(body.optString("token"));
            String token = UUID.randomUUID().toString();
            Card card = new Card(reg.birNo, reg.familyToken, face);
            CARDS.put(token, card);
            return StandInServer.Reply.json(200, new JSONObject().put("passed", true).put("birNo", card.birNo)
                    .put("token", token).put("lastUpdated", card.lastUpdated).toString());
        });
        s.route("eid/login", r -> {
            JSONObject body = new JSONObject(r.text());
            Card card = CARDS.get(body.optString("token"));
            if (card == null) {
                return error(404, "unknown card");
            }
            byte[] face = Base64.getDecoder().decode(body.optString("queryPackageB64"));
            return StandInServer.Reply.json(200, new JSONObject().put("passed", Arrays.equals(face, card.face))
                    .put("birNo", card.birNo).put("token", body.optString("token"))
                    .put("facialToken", Arrays.equals(face, card.face) ? EidUseEndpoints.issueFaceToken(body.optString("token")) : null).toString());
        });
        s.route("eid/token/", r -> {
            if (!"DELETE".equals(r.method)) {
                return error(405, "method not allowed");
            }
            String token = r.path.substring(r.path.lastIndexOf('/') + 1);
            return StandInServer.Reply.json(200, "{\"success\":" + (CARDS.remove(token) != null) + "}");
        });
    }

    /** Eight-digit id, birth date and issue date (yyyyMMdd, issued after birth and not later than today). */
    private static StandInServer.Reply validateId(StandInServer.Request r) throws Exception {
        JSONObject body = new JSONObject(r.text());
        String birNo = body.optString("birNo");
        Date dob = date(body.optString("dob"));
        Date issued = date(body.optString("issuedate"));
        String familyToken = body.isNull("familyToken") ? null : body.optString("familyToken");
        if (!birNo.matches("\\d{8}") || dob == null || issued == null || issued.before(dob)
                || issued.after(new Date())) {
            return error(400, "the ID card details do not match");
        }
        if (familyToken != null && !CARDS.containsKey(familyToken)) {
            return error(400, "unknown family card");
        }
        String token = UUID.randomUUID().toString();
        Registration reg = new Registration(birNo, familyToken, "853" + "6" + birNo.substring(1));
        REGISTRATIONS.put(token, reg);
        return StandInServer.Reply.json(200, new JSONObject().put("phone", reg.phone).put("token", token).toString());
    }

    private static Registration registration(StandInServer.Request r) throws Exception {
        return REGISTRATIONS.get(new JSONObject(r.text()).optString("token"));
    }

    private static Date date(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            return text.matches("\\d{8}") ? format.parse(text) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    private static String code() {
        return String.format("%08d", RANDOM.nextInt(100000000));
    }

    private static StandInServer.Reply error(int status, String message) throws Exception {
        return StandInServer.Reply.json(status, new JSONObject().put("message", message).toString());
    }
}
