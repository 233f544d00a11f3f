// Stand-in for React Native's bridge, which the host app provides: only what TrustedCert calls.
package com.facebook.react.bridge;

public interface ReadableArray {
    /**
     * Only size and getString here; React Native's interface also reads other types.
     */
    int size();

    String getString(int index);
}
