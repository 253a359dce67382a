/*
 * Carries one submit's state through a promise chain: fetch a challenge, fetch a public key,
 * encrypt and post the request, then report through AuthenResultCallback. The callbacks share this
 * object's fields.
 */
package mo.gov.dsi.idcardreader.auth;

import async.promise.Promise;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.util.Codec;
import mo.gov.dsi.idcardreader.util.WebFetcher;

class ChallengeTask implements Runnable {

  final CardAuthenticator owner;
  final String requestJson;
  final long startTime;
  /**
   * Set by EncryptAndSubmit, then copied to WebFetcher.codec on success.
   */
  Codec channel;
  final String retry;
  final boolean[] handled;
  String challenge;

  ChallengeTask(
      CardAuthenticator owner, String requestJson, long startTime, boolean[] handled, String retry) {
    this.owner = owner;
    this.requestJson = requestJson;
    this.startTime = startTime;
    this.handled = handled;
    this.retry = retry;
  }

  @Override
  public void run() {
    Promise<String, Throwable, Void> promise =
        WebFetcher.fetchWebChallenge().deliverOn(AppContext.PoolType.DEFAULT);
    promise.done(new ChallengeCallback(this));
    promise
        .then(WebFetcher.fetchPubKey())
        .then(new EncryptAndSubmit(this))
        .always(new AuthenResultCallback(this));
  }
}
