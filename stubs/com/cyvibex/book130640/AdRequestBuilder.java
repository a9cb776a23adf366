// Stand-in for the banner ad SDK's request builder: the device and app parameters added to an ad request.
package com.cyvibex.book130640;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import device.identity.core.util.DeviceKeyGenerator;
import sdk.core.request.RequestParam;

final class AdRequestBuilder {

    private AdRequestBuilder() {
    }

    static List<RequestParam> buildParams(Context context) {
        List<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new RequestParam("app", context.getPackageName()));
        params.add(new RequestParam("device", new DeviceKeyGenerator(context).generateKey()));
        params.add(new RequestParam("os", String.valueOf(Build.VERSION.SDK_INT)));
        params.add(new RequestParam("test", String.valueOf(AdConfig.isTestMode())));
        return params;
    }
}
