/*
 * Runs one card authentication: it fetches a challenge, has AuthClient read the NFC card with a
 * key built from the card fields and the user's password, and on success hands an encrypted submit
 * of the resulting token to ChallengeTask. Timings for the card read, authentication and submit
 * are kept in package fields, the last two filled in by AuthenResultCallback. Outcomes reach the
 * Callback listener as onError here or, through AuthenResultCallback, as onError or onResult.
 */
package mo.gov.dsi.idcardreader.auth;

import android.content.Context;
import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.dsi.meid.authen.AuthClient;
import com.dsi.meid.authen.AuthResult;
import com.dsi.meid.authen.ProgressListener;

import mo.gov.dsi.idcardreader.util.Callback;
import mo.gov.dsi.idcardreader.util.JsonUtils;
import mo.gov.dsi.idcardreader.util.RuntimeExceptions;
import mo.gov.dsi.idcardreader.util.WebFetcher;

public class CardAuthenticator {

  /**
   * Elapsed milliseconds for each phase; -1 means that phase has not been timed yet.
   */
  long readCardTime = -1, authenTime = -1, submitTime = -1;
  Context context;
  Callback listener;

  public CardAuthenticator(final Callback listener, Context context) {
    this.listener = listener;
    // The IsoDep is taken once here, so AppData must hold the card's IsoDep before construction.
    this.isoDep = AppData.getInstance().getIsoDep();
    this.context = context;
  }

  /**
   * Reads the whole stream as UTF-8 and closes it; any I/O error is thrown again wrapped as a
   * runtime exception.
   */
  String readResponse(InputStream is) {

    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

      int next;

      while ((next = is.read()) != -1) {
        byteArrayOutputStream.write(next);
      }
      return new String(byteArrayOutputStream.toByteArray(), "utf-8");
    } catch (Exception e) {
      throw RuntimeExceptions.wrap(e);
    } finally {
      try {
        is.close();
      } catch (Exception e) {
      }
    }
  }

  private IsoDep isoDep;

  public void authenticate() {

    // Shared with ChallengeTask and its callbacks; set to true just before any listener call.
    final boolean[] handled = new boolean[] {false};
    try {
      String url = "https://portal.example/contactinfo_v2/getChallenge.do";
      InputStream is = WebFetcher.postRequest(url, "");
      final String challenge = readResponse(is);

      final long readStart = System.currentTimeMillis();

      String pwd = AppData.getInstance().getPassword();
      // The card key is the three card fields joined with no separator.
      String cardKey =
          AppData.getInstance().getInfoMap().get("id_number")
              + AppData.getInstance().getInfoMap().get("id_birthday")
              + AppData.getInstance().getInfoMap().get("id_issuedate");
      AuthClient authenticator = new AuthClient();
      authenticator.setProgressListener(
          new ProgressListener() {
            @Override
            public void onProgress(int progress) {
              CardAuthenticator.this.onProgress(progress);
              Log.d(CardAuthenticator.class.getName() + ".run", progress + "%");
            }
          });
      // readStart is taken after the challenge fetch, so readCardTime covers only this call.
      AuthResult authResult =
          authenticator.authenticate(
              "00001", challenge, isoDep, cardKey, pwd.toCharArray(), new HashMap());
      this.readCardTime = System.currentTimeMillis() - readStart;

      String retry = authResult.getRetry();

      // A null or blank result code means success; any other code is an error whose message is
      // localized.
      if (authResult.getCode() == null || authResult.getCode().trim().length() == 0) {
        String data = authResult.getData();
        Map<String, String> map = new HashMap<String, String>();
        map.put("authenToken", data);
        map.put("clientVersion", AddressUtils.getClientVersion(context));

        long submitStart = System.currentTimeMillis();

        String json = JsonUtils.toJson(map);
        ChallengeTask challengeTask = new ChallengeTask(this, json, submitStart, handled, retry);
        // Starts the challenge, key and submit chain; its outcome is reported by
        // AuthenResultCallback.
        challengeTask.run();

      } else {

        String language = AppData.getInstance().getLanguage();
        String message = null;
        if (language.equals("zh")) {
          message = authResult.getMessage("zh");
        } else if (language.equals("pt")) {
          message = authResult.getMessage("pt");
        } else {
          message = authResult.getMessage("en");
        }
        handled[0] = true;
        listener.onError((message == null ? ("UNEXPECTED_ERROR(2)") : message), retry);
      }
    } catch (Throwable e) {
      // Any throwable from these steps is rethrown wrapped as a runtime exception.
      throw RuntimeExceptions.wrap(e);
    }
  }

  /**
   * Receives AuthClient's progress percentages; it does nothing here, so a subclass can override
   * it to show progress.
   */
  public void onProgress(int progress) {}
}
