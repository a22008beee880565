/*
 * getValue gives NAME 0, ADDR 1, SUB 2 and DESC 4, so DESC's value differs from its ordinal 3.
 */
package com.dorvoto.eggzact_v2;

public enum DispDetail {
    NAME(0),
    ADDR(1),
    SUB(2),
    DESC(4);
    private int value;
    DispDetail(int value) {
        this.value = value;
    }
    public int getValue() {
        return this.value;
    }
}
