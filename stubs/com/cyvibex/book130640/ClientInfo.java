// Stand-in for the banner ad SDK's client information: the agent header value sent with each request.
package com.cyvibex.book130640;

import android.os.Build;

final class ClientInfo {

    private ClientInfo() {
    }

    /**
     * Built from the device's OS version and model.
     */
    static String getHeaderValue() {
        return "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL;
    }
}
