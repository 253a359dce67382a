/*
 * Null-tolerant helpers: hashCode folds a value into a running hash as hash*37+value (null counts
 * as 0), and equals treats two nulls as equal.
 */
package d.a.a.a.d;

public final class LangUtils
{
    public static int hashCode(final int hash,final  int values)
    {
        return hash*37+values;
    }

    public static int hashCode(final int hash,final Object obj)
    {
        return hashCode(hash,obj!=null?obj.hashCode():0);
    }

    public static boolean equals(final Object o1,final Object o2)
    {
        return o1==null?o2==null:o1.equals(o2);
    }
}
