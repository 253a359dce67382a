package mo.gov.dsi.idcardreader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mo.gov.dsi.idcardreader.util.WebFetcher;

@RunWith(RobolectricTestRunner.class)
public class JobDeliveryTest {

    // AddSuserActivity's failure toast rests on this: the job fails on the IO pool and the
    // failure reaches the main thread.
    @Test
    public void contactQueryWithoutSessionFailsOnTheUiThread() throws Exception {
        WebFetcher.codec = null;
        final Thread[] failThread = new Thread[1];
        final Throwable[] failure = new Throwable[1];
        AppContext.getInstance().getKeepAlive().fetchContactInfo("12345678", "19900101")
                .deliverOn(AppContext.PoolType.UI)
                .fail(error -> {
                    failThread[0] = Thread.currentThread();
                    failure[0] = error;
                });
        for (int i = 0; i < 200 && failThread[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(failure[0]);
        assertSame(Looper.getMainLooper().getThread(), failThread[0]);
    }
}
