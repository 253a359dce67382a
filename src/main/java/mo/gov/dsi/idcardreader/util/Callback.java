/*
 * Reports an asynchronous outcome: onResult carries the value, onError an id and description.
 */
package mo.gov.dsi.idcardreader.util;

public interface Callback<T> {
    void onResult(T result);

    void onError(String id, String errorDesc);
}
