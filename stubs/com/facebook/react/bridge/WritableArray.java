// Stand-in for React Native's bridge, which the host app provides: only what TrustedCert calls.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    /**
     * Only pushString here; React Native's interface has a push for each type.
     */
    void pushString(String value);
}
