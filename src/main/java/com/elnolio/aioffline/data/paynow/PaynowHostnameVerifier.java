/*
 * Passes every hostname check to the platform default HttpsURLConnection verifier, which it
 * fetches again on each call.
 */
package com.elnolio.aioffline.data.paynow;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class PaynowHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
