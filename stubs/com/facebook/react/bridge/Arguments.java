// Stand-in for React Native's bridge, which the host app provides: only what TrustedCert calls.
// Its arrays are native there; here a plain Java list holds the strings.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class Arguments {
    /**
     * Holds strings only, while React Native's array also takes numbers, booleans, maps, arrays
     * and null.
     */
    public static WritableArray createArray() {
        return new WritableArray() {
            private final List<String> values = new ArrayList<>();

            @Override
            public void pushString(String value) {
                values.add(value);
            }

            @Override
            public int size() {
                return values.size();
            }

            @Override
            public String getString(int index) {
                return values.get(index);
            }

            @Override
            public String toString() {
                return values.toString();
            }
        };
    }
}
