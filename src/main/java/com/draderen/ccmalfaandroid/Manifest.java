/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package com.draderen.ccmalfaandroid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.draderen.ccmalfaandroid.permission.C2D_MESSAGE";	
    }
}
