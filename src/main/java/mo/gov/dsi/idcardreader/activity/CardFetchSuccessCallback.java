/*
 * Runs when a card fetch succeeds. It marks the app state active and resets the session, then uses
 * the fetcher's activity to open CaptureIDActivity with request code 0.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.Intent;

import mo.gov.dsi.idcardreader.AppContext;
import async.promise.ResultCallback;

class CardFetchSuccessCallback implements ResultCallback<Void> {
    final CardFetcher fetcher;

    CardFetchSuccessCallback(CardFetcher cardFetcher) {
        this.fetcher = cardFetcher;
    }

    @Override
    public void onResult(Void v) {
        AppContext.getInstance().getState().setActive(true);
        BaseActivity.resetSession();
        Intent intent = new Intent(fetcher.activity, CaptureIDActivity.class);
        // cert, type and code are filled on the shared fetcher by CardFetchTask.run before this
        // callback is delivered.
        intent.putExtra("cert", fetcher.cert);
        intent.putExtra("type", fetcher.type);
        intent.putExtra("code", fetcher.code);
        System.out.println("cert size:" + fetcher.cert.length);
        fetcher.activity.startActivityForResult(intent, 0);

    }
}
