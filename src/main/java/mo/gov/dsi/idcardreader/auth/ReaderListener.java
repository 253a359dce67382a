/*
 * An empty interface with no methods to implement.
 */
package mo.gov.dsi.idcardreader.auth;

public interface ReaderListener {}
