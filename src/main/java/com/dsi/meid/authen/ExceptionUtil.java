/*
 * Makes any throwable unchecked: runtime exceptions are returned unchanged and all others are
 * wrapped.
 */
package com.dsi.meid.authen;

public class ExceptionUtil {
    public static RuntimeException toRuntimeException(Throwable e) {
        if(e instanceof RuntimeException)
            return (RuntimeException) e;
        
        return new RuntimeException(e);
    }
}
