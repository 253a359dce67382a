/*
 * Checks which toast a failed request shows on two paths, ProgressJsonRequest.deliverError and
 * VolleyErrorListener.onErrorResponse, which treat some statuses differently. It also checks how
 * ProgressJsonRequest turns a raw reply into a JSONObject or a ParseError.
 */
package mo.gov.dsi.idcardreader.util.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import mo.gov.dsi.idcardreader.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VolleyErrorsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A null body gives an error with no NetworkResponse at all, as when no connection was made;
     * otherwise the status and the UTF-8 body form a response with no headers.
     */
    private static VolleyError error(int status, String body) {
        return new VolleyError(body == null ? null : new NetworkResponse(status,
                body.getBytes(StandardCharsets.UTF_8), false, 0, Collections.emptyList()));
    }

    /**
     * The toast is reset first, so the answer is the text this one error showed, or null if it
     * showed none.
     */
    private String toastAfter(VolleyError e, boolean viaRequest) {
        ShadowToast.reset();
        if (viaRequest) {
            new ProgressJsonRequest(context, 1, "https://api.example/x", null, r -> { }, x -> { }).deliverError(e);
        } else {
            new VolleyErrorListener(context).onErrorResponse(e);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void requestToastsByStatus() {
        // Through the request, 404 and 302 both show the body's message, while a non-JSON 400 and
        // a 500 both get the generic text.
        assertEquals(context.getString(R.string.message_network_connection_error), toastAfter(error(0, null), true));
        assertEquals("busy", toastAfter(error(404, "{\"message\":\"busy\"}"), true));
        assertEquals("moved", toastAfter(error(302, "{\"message\":\"moved\"}"), true));
        assertEquals(context.getString(R.string.error_request_message), toastAfter(error(400, "<html>"), true));
        assertEquals(context.getString(R.string.error_request_message), toastAfter(error(500, "{\"message\":\"x\"}"), true));
        assertNull(toastAfter(error(204, "{}"), true));
    }

    @Test
    public void listenerToastsByStatus() {
        // Through the listener, 302 shows nothing, and a missing response gets the generic text
        // rather than the connection message.
        assertEquals("busy", toastAfter(error(409, "{\"message\":\"busy\"}"), false));
        assertNull(toastAfter(error(302, "{\"message\":\"moved\"}"), false));
        assertEquals(context.getString(R.string.error_request_message), toastAfter(error(503, "{}"), false));
        assertEquals(context.getString(R.string.error_request_message), toastAfter(error(0, null), false));
    }

    @Test
    public void replyDecodedByItsCharsetAndNonJsonIsAnError() throws Exception {
        ProgressJsonRequest request = new ProgressJsonRequest(context, 0, "https://api.example/x", null, r -> { }, x -> { });
        Response<JSONObject> ok = request.parseNetworkResponse(new NetworkResponse(200,
                "{\"name\":\"Sé\"}".getBytes(StandardCharsets.ISO_8859_1),
                Collections.singletonMap("Content-Type", "application/json; charset=ISO-8859-1"), false));
        // The bytes are ISO-8859-1, so "é" reads back only because the Content-Type charset is
        // used to decode them.
        assertEquals("Sé", ok.result.getString("name"));
        // A non-JSON body comes back as a ParseError inside the Response, not as a thrown
        // exception.
        Response<JSONObject> bad = request.parseNetworkResponse(new NetworkResponse("oops".getBytes()));
        assertTrue(bad.error instanceof ParseError);
    }
}
