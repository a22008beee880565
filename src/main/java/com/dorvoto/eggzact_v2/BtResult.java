/*
 * Maps SUCCESS to 0 and FAILED to 1, the codes set in arg1 of status messages.
 */
package com.dorvoto.eggzact_v2;

public enum BtResult {
    SUCCESS(0),
    FAILED(1);
    private int value;
    BtResult(int value) {
        this.value = value;
    }
    public int getValue() {
        return this.value;
    }
}
