package d.a.a.a.c;

import d.a.a.a.d.b_2;

import java.io.Serializable;

/**
 * A name / value pair.
 * This class is immutable and therefore safe for multi-threaded use.
 */
public class a_2 implements org.apache.http.NameValuePair, Cloneable ,Serializable
{
    /**
     * Required and never null, checked in the constructor; equals and hashCode rely on that.
     */
    private final String a;
    /**
     * May be null; toString then returns the name alone and equality compares it null-safely.
     */
    private final String b;

    /**
     * Default Constructor taking a name and a value. The value may be null.
     *
     * @param name The name.
     * @param value The value.
     */
    public a_2(final String name, final String value) {
        super();
        // Rejects the name before either field is set, so no instance holds a bad name.
        org.apache.http.util.Args.notNull(name, "Name");
        this.a = name;
        this.b = value;
    }

    public String getName() {
        return this.a;
    }

    public String getValue() {
        return this.b;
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
        if (b == null) {
            return a;
        }
        // Exact length of name, "=" and value, e.g. "k" and "vv" give 1 + 1 + 2 = 4, so the
        // builder never grows.
        final int len = this.a.length() + 1 + this.b.length();
        final StringBuilder buffer = new StringBuilder(len);
        buffer.append(this.a);
        buffer.append("=");
        buffer.append(this.b);
        return buffer.toString();
    }

    public boolean equals(final Object object) {
        if (this == object) return true;
        // The type check is on the interface, but the cast is to this class, so another
        // implementation of that interface fails here with a ClassCastException instead of
        // returning false.
        if (object instanceof org.apache.http.NameValuePair) {
            final a_2 that = (a_2) object;
            return this.a.equals(that.a)
                    && b_2.a(this.b, that.b);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Fields are folded in a fixed order from the seed 17, so equal pairs give equal hashes.
        int hash = 17;
        hash = b_2.a(hash, this.a);
        hash = b_2.a(hash, this.b);
        return hash;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
