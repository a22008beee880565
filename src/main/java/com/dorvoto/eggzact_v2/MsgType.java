package com.dorvoto.eggzact_v2;

/**
 * Message kinds carried in Message.what; each value equals its position, as SPPoverBLE reads
 * MsgType.values()[msg.what].
 */
public enum MsgType {
    /**
     * MainActivity.show also indexes values() by msg.what, so reordering constants breaks it.
     */
    CONN_STATUS(0),
    DISC_STATUS(1),
    DSCOV_STATUS(2),
    READ_STATUS(3),
    RCVD_STATUS(4),
    SEND_STATUS(5),
    WRITEDSC_STATUS(6),
    SCAN_STATUS(7);
    private int value;
    MsgType(int value) {
        this.value = value;
    }
    public int getValue() {
        return this.value;
    }
}
