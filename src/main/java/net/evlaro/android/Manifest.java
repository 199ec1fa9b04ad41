/*
 * Holds the app's custom messaging permission name as a constant.
 */
package net.evlaro.android;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="net.evlaro.android.permission.C2D_MESSAGE";
    }
}
