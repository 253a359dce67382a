/*
 * Process-wide singleton holding authenticated and connected flags; both start false and nothing
 * here changes them.
 */
package mo.gov.dsi.idcardreader;

public class ReaderFlags {
    private static ReaderFlags instance = new ReaderFlags();
    private boolean authenticated = false;
    private boolean connected = false;

    public static ReaderFlags getInstance() {
        return instance;
    }

    public boolean isAuthenticated() {
        return this.authenticated;
    }

    public boolean isConnected() {
        return this.connected;
    }
}
