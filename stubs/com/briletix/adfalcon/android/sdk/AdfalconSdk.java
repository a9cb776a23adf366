// Stand-in for the AdFalcon SDK's main class: IconLoader only takes its class loader to find the bundled icons.
package com.briletix.adfalcon.android.sdk;

public class AdfalconSdk {
}
