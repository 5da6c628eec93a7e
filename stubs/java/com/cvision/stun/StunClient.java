// Stand-in for the STUN client library's Java side: a UDP socket opened by the native stand-in (stubs/native).
package com.cvision.stun;

import android.util.Log;

/**
 * One UDP socket. There is no STUN server here, so the public address is the local one and the
 * NAT type comes from comparing the two.
 */
public class StunClient {
    private static final String TAG = "StunClient";

    /** Set by the natives: the socket descriptor, -1 when none is open. */
    private int mSock = -1;
    /** Set by detect_nat_type. */
    private String mNatType = null;

    public native boolean init();

    public native boolean initLocalSession();

    public native int get_sock();

    public native void destroy();

    public native String getPublic_ip();

    public native int getPublic_port();

    public native String getLocal_ip();

    public native int getLocal_port();

    public native void detect_nat_type();

    public native String get_nat_type();

    static {
        try {
            System.loadLibrary("p2p");
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "Couldn't load p2p lib: " + e.getMessage());
        }
    }
}
