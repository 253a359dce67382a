/*
 * Stores the fetched challenge in the task, where EncryptAndSubmit reads it when encrypting.
 */
package mo.gov.dsi.idcardreader.auth;

class ChallengeCallback implements async.promise.ResultCallback<String> {

  final ChallengeTask task;

  ChallengeCallback(ChallengeTask task) {
    this.task = task;
  }

  @Override
  public void onResult(String result) {
    task.challenge = result;
  }
}
