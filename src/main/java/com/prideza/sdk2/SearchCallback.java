/*
 * Reports to a screen when a search starts and stops, and how each connection attempt ends.
 */
package com.prideza.sdk2;

public interface SearchCallback {

    void onSearchStarted();

    void onSearchStopped();

    void onConnectResult(boolean success);
}
