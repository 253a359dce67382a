/*
 * Third step of ChallengeTask's chain: given the public key, it encrypts the request JSON with the
 * stored challenge and posts it as a form field named data. It then resolves with the reply
 * decoded by the same channel.
 */
package mo.gov.dsi.idcardreader.auth;

import android.util.Log;

import java.net.URLEncoder;

import mo.gov.dsi.idcardreader.util.MessageEncryptor;
import mo.gov.dsi.idcardreader.util.WebFetcher;

class EncryptAndSubmit implements async.promise.Pipe<String, Throwable, Void, String> {

  final ChallengeTask task;

  EncryptAndSubmit(ChallengeTask task) {
    this.task = task;
  }

  @Override
  public void pipe(async.promise.Deferred<String, Throwable, Void> deferred, String pubKey) {
    try {
      Log.d(getClass().getName(), ("pubKey: " + pubKey));
      Log.d(getClass().getName(), ("challenge: " + task.challenge));
      MessageEncryptor.EncryptedPayload encryptedPayload =
          new MessageEncryptor().encrypt(task.challenge, pubKey, null, task.requestJson);

      task.channel = encryptedPayload.getChannel();
      // The marker prefix comes before the encoded message, and the whole is URL-encoded in UTF-8.
      String data = "_encrypted_:" + encryptedPayload.getEncodedMessage();

      String encodedReply =
          task.owner.readResponse(
              WebFetcher.postRequest(
                  "https://portal.example/contactinfo_v2/authen.do",
                  ("data=" + URLEncoder.encode(data, "utf-8"))));

      deferred.resolve(task.channel.decode(encodedReply));
    } catch (Throwable e) {
      // Rejects only while the deferred is still pending, so an already resolved deferred is not
      // rejected afterwards.
      if (deferred.isPending()) deferred.reject(e);
    }
  }
}
