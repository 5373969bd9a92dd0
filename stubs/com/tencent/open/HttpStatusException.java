// Stand-in for the Tencent QQ SDK (sign-in and sharing), which is not rebuilt here.
package com.tencent.open;

public class HttpStatusException extends Exception {
    public HttpStatusException(String message) {
        super(message);
    }
}
