/*
 * Ends the challenge, key and submit chain started by ChallengeTask: it runs whether the chain
 * resolved or rejected, records timings on the owning CardAuthenticator and reports one outcome to
 * its listener. A resolved reply counts as success only when its success field is the string true,
 * and then the whole reply becomes AppData's response. Every branch sets the shared handled flag
 * before notifying the listener.
 */
package mo.gov.dsi.idcardreader.auth;

import android.util.Log;

import async.promise.Promise;

import java.util.HashMap;
import java.util.Map;

import mo.gov.dsi.idcardreader.ReaderFlags;
import mo.gov.dsi.idcardreader.util.JsonUtils;
import mo.gov.dsi.idcardreader.util.WebFetcher;

class AuthenResultCallback implements async.promise.AlwaysCallback<String, Throwable> {

  final ChallengeTask task;

  AuthenResultCallback(ChallengeTask task) {
    this.task = task;
  }

  @Override
  public void onComplete(Promise.State state, String resultJson, Throwable exception) {

    // authenTime spans from the submit start taken in CardAuthenticator up to now.
    long now = System.currentTimeMillis();
    task.owner.authenTime = now - task.startTime;

    if (state == Promise.State.RESOLVED) {

      Map<String, ?> resultMap = JsonUtils.parseJson(resultJson);
      // Unparseable JSON becomes an empty map, which then falls into the failure branch because
      // success is null.
      if (resultMap == null) {
        resultMap = new HashMap<String, String>();
      }

      String success = (String) resultMap.get("success");
      if (success == null || !success.equals("true")) {

        // Picks the localized failure message key, using English for any language other than zh or
        // pt.
        String language = AppData.getInstance().getLanguage();
        String key = "failMsg_en";
        if (language.equals("zh")) {
          key = "failMsg_zh";
        } else if (language.equals("pt")) {
          key = "failMsg_pt";
        }
        String msg = (String) resultMap.get(key);
        task.handled[0] = true;
        task.owner.listener.onError((msg == null ? ("UNEXPECTED_ERROR(1)") : msg), task.retry);
      } else {

        // Keeps the channel produced during encryption in WebFetcher's shared codec field.
        WebFetcher.codec = task.channel;
        Map<String, String> links = (Map<String, String>) resultMap.get("links");

        if (ReaderFlags.getInstance().isConnected()) {
          Log.d(
              CardAuthenticator.class.getName(),
              "links: " + new HashMap<String, String>(links));
        }
        task.owner.submitTime = System.currentTimeMillis() - task.startTime;

        // Storing the whole reply lets AppData's link, config and user-name getters read from it.
        AppData.getInstance().setResponse(resultMap);
        if (ReaderFlags.getInstance().isConnected()) {
          Log.d(
              CardAuthenticator.class.getName(),
              "readCardTake: "
                  + task.owner.readCardTime
                  + "\r\n"
                  + "authenTake: "
                  + task.owner.authenTime
                  + "\r\n"
                  + "submitTake: "
                  + task.owner.submitTime
                  + "\r\n"
                  + "return from business server: \r\n"
                  + resultJson);
        }
        task.handled[0] = true;
        task.owner.listener.onResult(null);
      }
    } else {
      // A rejected challenge, key or submit is reported as a failure with no message.
      task.handled[0] = true;
      task.owner.listener.onError("UNEXPECTED_ERROR(1)", task.retry);
      // Logs the rejection's message after the listener has been told.
      Log.e(AuthenResultCallback.class.getName(), exception.getMessage());
    }
  }
}
