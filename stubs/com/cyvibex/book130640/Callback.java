// Stand-in for the banner ad SDK's result callback: receives a fetched result, or null on failure.
package com.cyvibex.book130640;

public interface Callback<T> {

    void onResult(T result);
}
