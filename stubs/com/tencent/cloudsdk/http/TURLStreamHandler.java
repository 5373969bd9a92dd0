// Stand-in for Tencent's cloud SDK, which is not rebuilt here: a plain connection to the same URL.
package com.tencent.cloudsdk.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class TURLStreamHandler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL(url.toString()).openConnection();
    }
}
