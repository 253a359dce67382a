/*
 * Does the background part of a card fetch. It checks the scanned text, reads code and type from
 * its JSON body, downloads a certificate with them and stores all three on the shared CardFetcher
 * for the success callback.
 */
package mo.gov.dsi.idcardreader.activity;

import java.util.Map;

import async.job.Completable;
import com.dsi.meid.authen.JsonUtil;
import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.util.CryptoNetwork;

class CardFetchTask implements Completable.Producer {
    final CardFetcher fetcher;

    CardFetchTask(CardFetcher cardFetcher) {
        this.fetcher = cardFetcher;
    }

    @Override
    public void run() {
        System.out.println(fetcher.contents);
        // Throwing here ends the task before any field on the fetcher is set.
        if (!fetcher.contents.startsWith("dsigovmo://")) throw new IllegalArgumentException("not a dsigovmo:// code");
        Map map = JsonUtil.parseJson(fetcher.contents.substring("dsigovmo://".length()));
        System.out.println(map.get("code"));
        fetcher.code = (String) map.get("code");
        fetcher.type = (String) map.get("type");
        fetcher.cert = CryptoNetwork.downloadCert(fetcher.code, fetcher.type);
        // Posts an empty runnable to the main thread; it does no work.
        AppContext.getInstance().postToMain(new NoOpRunnable(this));
    }
}
