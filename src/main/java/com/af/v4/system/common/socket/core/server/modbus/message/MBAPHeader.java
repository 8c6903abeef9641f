/*
 * Holds the four fields of a Modbus TCP header as unsigned values, as read by MBAPHeaderDecoder.
 */
package com.af.v4.system.common.socket.core.server.modbus.message;

/**
 * Modbus TCP 报文头
 */
public class MBAPHeader {
    private final int transactionId;
    private final int protocolId;
    /**
     * Counts the bytes after this field, unit id included; ModBusClient's frame decoder cuts
     * frames by this same field.
     */
    private final int length;
    private final int unitId;

    public MBAPHeader(int transactionId, int protocolId, int length, int unitId) {
        this.transactionId = transactionId;
        this.protocolId = protocolId;
        this.length = length;
        this.unitId = unitId;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public int getProtocolId() {
        return protocolId;
    }

    public int getLength() {
        return length;
    }

    public int getUnitId() {
        return unitId;
    }
}
