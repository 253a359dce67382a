/*
 * Pairs two string transforms, encode and decode, behind one interface.
 */
package mo.gov.dsi.idcardreader.util;

public interface Codec {

    public String encode(String plain);

    public String decode(String encoded);

}
