package d.a.a.a.c;

import d.a.a.a.d.LangUtils;

import java.io.Serializable;

/**
 * A name / value pair.
 * This class is immutable and therefore safe for multi-threaded use.
 */
public class BasicNameValuePair implements org.apache.http.NameValuePair, Cloneable ,Serializable
{
    /**
     * Required and never null, checked in the constructor; equals and hashCode rely on that.
     */
    private final String name;
    /**
     * May be null; toString then returns the name alone and equality compares it null-safely.
     */
    private final String value;

    /**
     * Default Constructor taking a name and a value. The value may be null.
     *
     * @param name The name.
     * @param value The value.
     */
    public BasicNameValuePair(final String name, final String value) {
        super();
        // Rejects the name before either field is set, so no instance holds a bad name.
        org.apache.http.util.Args.notNull(name, "Name");
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }


    /**
     * Returns a String representation of this pair.
     * This is determined as follows.
     * <ol>
     *  <li>If the {@link #getValue() value} is {@code null},
     *      the result is the same as the {@link #getName() name}</li>
     *  <li>Otherwise the result is the concatenation of the {@link #getName() name},
     *      the {@code =} character and the {@link #getValue() value}.</li>
     * </ol>
     * Note that this is not related to {@link #clone() cloning}.
     *
     * @return a String representation
     */
    public String toString() {
        // no escaping
        if (value == null) {
            // A null value and an empty value print differently: ("k", null) gives "k", ("k", "")
            // gives "k=".
            return name;
        }
        // Exact length of name, "=" and value, e.g. "k" and "vv" give 1 + 1 + 2 = 4, so the
        // builder never grows.
        final int len = this.name.length() + 1 + this.value.length();
        final StringBuilder buffer = new StringBuilder(len);
        buffer.append(this.name);
        buffer.append("=");
        buffer.append(this.value);
        return buffer.toString();
    }

    public boolean equals(final Object object) {
        // The same instance returns true before any cast or field access.
        if (this == object) return true;
        // The type check is on the interface, but the cast is to this class, so another
        // implementation of that interface fails here with a ClassCastException instead of
        // returning false.
        if (object instanceof org.apache.http.NameValuePair) {
            final BasicNameValuePair that = (BasicNameValuePair) object;
            // name can be compared directly because the constructor rejects null.
            return this.name.equals(that.name)
                    && LangUtils.equals(this.value, that.value);
        } else {
            return false;
        }
    }

    /**
     * Example: ("a", null) gives (17*37 + 97)*37 + 0 = 726*37 = 26862, since "a".hashCode() is 97.
     */
    public int hashCode() {
        // Fields are folded in a fixed order from the seed 17, so equal pairs give equal hashes.
        int hash = 17;
        hash = LangUtils.hashCode(hash, this.name);
        hash = LangUtils.hashCode(hash, this.value);
        return hash;
    }

    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the two references. Both are final Strings, so the copy equals the
        // original and shares its hash.
        return super.clone();
    }
}
