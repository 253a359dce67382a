/*
 * Sends ProgressJsonRequest through VolleyManager's queue to the ID-validation endpoint that
 * StandInServer answers. It checks the progress dialog the request opens and closes, the answer or
 * error it delivers, and the toast shown on a server error. Replies are handled off the main
 * thread. Robolectric's main looper does not run by itself, so await keeps idling it until the
 * callback has run.
 */
package mo.gov.dsi.idcardreader.util.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.function.BooleanSupplier;


import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.EidEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VolleyManagerTest {
    private static final String URL = "https://registry.example/eid/api/eid/reg/validate_id";

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandInServer.start();
    }

    @Test
    public void postsJsonAndShowsServerMessageOnError() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        VolleyManager volley = VolleyManager.getInstance(activity);
        JSONObject[] answer = new JSONObject[1];
        VolleyError[] error = new VolleyError[1];

        volley.addToRequestQueue(new ProgressJsonRequest(activity, Request.Method.POST, URL,
                new JSONObject().put("birNo", "12345678").put("dob", "19900101").put("issuedate", "20200101"),
                r -> answer[0] = r, e -> error[0] = e));
        // The dialog is already up while the request is still in flight, before any reply is
        // handled.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> answer[0] != null);
        assertEquals("85362345678", answer[0].getString("phone"));
        // The registration it opened is not one the registration test may pick up.
        assertNotNull(EidEndpoints.REGISTRATIONS.remove(answer[0].getString("token")));
        // Delivering the answer closes the dialog, and the error listener is never called.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(error[0]);

        // A four-digit birNo with no dob is refused with status 400, and the server's own message,
        // not a generic text, becomes the toast.
        volley.addToRequestQueue(new ProgressJsonRequest(activity, Request.Method.POST, URL,
                new JSONObject().put("birNo", "1234"), r -> answer[0] = null, e -> error[0] = e));
        await(() -> error[0] != null);
        assertEquals(400, error[0].networkResponse.statusCode);
        assertEquals("the ID card details do not match", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyParsedBeforeTheDialogClosesIsStillDeliveredAndBackCancels() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        JSONObject[] answer = new JSONObject[1];
        ProgressJsonRequest request = new ProgressJsonRequest(activity, Request.Method.GET, URL, null, r -> answer[0] = r, e -> { });
        // Parsing and idling before delivery lets the dialog close first; the check is that a
        // reply whose dialog is already gone still reaches the listener.
        Response<JSONObject> reply = request.parseNetworkResponse(new NetworkResponse("{\"ok\":1}".getBytes()));
        shadowOf(Looper.getMainLooper()).idle(); // the main thread closes the dialog before the reply arrives
        // ExecutorDelivery on a main-thread handler hands over the response the way Volley's queue
        // does, with no network involved.
        new ExecutorDelivery(new Handler(Looper.getMainLooper())).postResponse(request, reply);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answer[0].getInt("ok"));

        ProgressJsonRequest cancelled = new ProgressJsonRequest(activity, Request.Method.GET, URL, null, r -> { }, e -> { });
        // The latest dialog is the one this request opened; cancelling it, as the back key would,
        // must cancel the request too.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isCanceled());
    }

    /**
     * Polls for up to 15 seconds, idling the main looper every 20 ms so posted callbacks run. On
     * timeout it returns quietly and leaves the next assertion to fail. The last idle runs any
     * work the final callback posted.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
