/*
 * Carries one int, fixed by the constructor and returned by its getter.
 */
package com.taldalia.sdk;

public class UserExtraData {
    private final int dataType;

    public UserExtraData(int dataType) {
        this.dataType = dataType;
    }

    public int getDataType() {
        return dataType;
    }
}
