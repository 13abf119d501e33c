/*
 * Receives each action's result or its SdkError, tagged with the platform.
 */
package com.brinotec.sdk.lib.platform;

public interface PlatformListener<T> {
    void onResult(SDKAction action, Platform platform, T result);
    void onError(SDKAction action, Platform platform, SdkError error);
}
