/*
 * Holds the application's custom permission name as a constant string.
 */
package com.talrato.smarthome;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.talrato.smarthome.permission.JPUSH_MESSAGE";
    }
}
