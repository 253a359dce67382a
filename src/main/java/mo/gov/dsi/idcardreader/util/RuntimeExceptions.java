/*
 * Returns, not throws: RuntimeExceptions pass through unchanged and others are wrapped as the
 * cause, so callers write throw wrap(e).
 */
package mo.gov.dsi.idcardreader.util;

public class RuntimeExceptions {
    public static RuntimeException wrap(Throwable e) {
        return (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
    }
}
