/*
 * Runnable whose run does nothing; its constructor ignores the task it is given.
 */
package mo.gov.dsi.idcardreader.activity;

class NoOpRunnable implements Runnable {
    NoOpRunnable(CardFetchTask task) {
    }

    @Override
    public void run() {

    }
}
