/*
 * Declares an empty marker interface with no methods; implementers gain only the type.
 */
package mo.gov.dsi.idcardreader.activity;

public interface ContentMarker
{
}
