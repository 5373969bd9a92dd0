// Stand-in for the Tencent QQ SDK (sign-in and sharing), which is not rebuilt here.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
    public NetworkUnavailableException(String message) {
        super(message);
    }
}
