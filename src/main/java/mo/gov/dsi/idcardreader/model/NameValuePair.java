/*
 * A serializable pair of strings fixed by the constructor. It also has a separate value that stays
 * null until setValue is called.
 */
package mo.gov.dsi.idcardreader.model;

import java.io.Serializable;

public class NameValuePair implements Serializable {
    private String value;
    public String first;
    public String second;

    public NameValuePair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFirst() {
        return first;
    }

    public String getValue() {
        return value;
    }
}
