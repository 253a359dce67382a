/*
 * Starts a card fetch by wrapping a CardFetchTask in a job that runs on the IO pool, with its
 * result delivered on the UI pool. On success control passes to CardFetchSuccessCallback; on
 * failure the throwable's message is shown as a long toast. One instance holds the scanned
 * contents and the owning activity, and it carries type, code and cert from the task to the
 * callback.
 */
package mo.gov.dsi.idcardreader.activity;

import android.widget.Toast;

import async.job.Completable;
import async.job.Jobs;
import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.ReaderFlags;
import async.promise.ErrorCallback;
import async.promise.Promise;

class CardFetcher implements Runnable {
    final ServicesMainActivity activity;
    final String contents;
    /**
     * Unset until CardFetchTask.run fills them; the success callback then reads them.
     */
    String type;
    String code;
    byte[] cert;

    CardFetcher(ServicesMainActivity activity, String contents) {
        this.activity = activity;
        this.contents = contents;
    }

    @Override
    public void run() {
        final CardFetchTask task = new CardFetchTask(this);
        Completable<Void> job = Jobs.create(task);
        // Fetch on the IO pool, deliver the outcome on the UI thread
        job.runOn(AppContext.PoolType.IO);
        Promise promise = job.result().deliverOn(AppContext.PoolType.UI);
        CardFetchSuccessCallback successCallback = new CardFetchSuccessCallback(this);
        promise.done(successCallback);
        promise.fail(new ErrorCallback<Throwable>() {
            @Override
            public void onError(Throwable th) {
                ReaderFlags.getInstance().isConnected();
                Toast.makeText(AppContext.getInstance().getContext(), th.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
