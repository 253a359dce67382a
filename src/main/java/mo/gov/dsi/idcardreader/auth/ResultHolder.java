/*
 * Holds a message in a shared instance, which stays null until setInstance is called.
 */
package mo.gov.dsi.idcardreader.auth;

public class ResultHolder {

  public String message;

  private static ResultHolder instance;

  public static ResultHolder getInstance() {
    return instance;
  }

  public static void setInstance(ResultHolder instance) {
    ResultHolder.instance = instance;
  }
}
