/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.dorbedex.app.omnytraq;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.dorbedex.app.omnytraq.permission.C2D_MESSAGE";
    }
}
