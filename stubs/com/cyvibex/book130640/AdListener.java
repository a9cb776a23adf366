// Stand-in for the banner ad SDK's listener: the app's code only holds one, it calls none of its methods.
package com.cyvibex.book130640;

public interface AdListener {
}
