/*
 * Holds one integer identifier for a text size dimension resource.
 */
package dalravex.com;

/**
 * Resource ID dimen
 */
public final class R$dimen {
    private R$dimen() {
    }

    public static final int dalravex_text_size = 2131165329;
}
