package mo.gov.dsi.idcardreader.auth;

/**
 * Stores the fetched challenge on the task.
 */
class ChallengeCallback implements f.b.c_2<String> {

  final ChallengeTask task;

  ChallengeCallback(ChallengeTask task) {
    this.task = task;
  }

  @Override
  public void a(String result) {
    task.challenge = result;
  }
}
