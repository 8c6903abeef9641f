/*
 * Holds one Modbus read request and says where its result goes. ModBusClient turns unitId,
 * functionCode, address and quantity into a request frame, and the logic named by logicName
 * receives the decoded value under alias, with the event itself under "event".
 */
package com.af.v4.system.common.socket.config;

import com.af.v4.system.common.socket.enums.DecodeType;

/**
 * 客户端读取事件：一次 Modbus 读请求，结果以 alias 为键交给 logic
 */
public class ClientEvent {
    private final String alias;
    private final String logicName;
    private final DecodeType decodeType;
    /**
     * ModBusClient writes unitId and functionCode as one byte each, and address and quantity as
     * two bytes each, so only the low 8 or 16 bits reach the device.
     */
    private final int unitId;
    private final int functionCode;
    private final int address;
    private final int quantity;

    public ClientEvent(String alias, String logicName, DecodeType decodeType, int unitId, int functionCode,
                       int address, int quantity) {
        this.alias = alias;
        this.logicName = logicName;
        this.decodeType = decodeType;
        this.unitId = unitId;
        this.functionCode = functionCode;
        this.address = address;
        this.quantity = quantity;
    }

    public String getAlias() {
        return alias;
    }

    public String getLogicName() {
        return logicName;
    }

    public DecodeType getDecodeType() {
        return decodeType;
    }

    public int getUnitId() {
        return unitId;
    }

    public int getFunctionCode() {
        return functionCode;
    }

    public int getAddress() {
        return address;
    }

    public int getQuantity() {
        return quantity;
    }
}
