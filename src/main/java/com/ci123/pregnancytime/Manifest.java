/*
 * Declares the JPush message permission name as a string constant.
 */
package com.ci123.pregnancytime;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE = "com.ci123.pregnancytime.permission.JPUSH_MESSAGE";
    }
}
