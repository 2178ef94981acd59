// Stand-in for Google Play services availability (not served by the registries): services are always available.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
