/*
 * Lists the kinds of device a client can connect to; getValue returns a display label rather than
 * the constant's name.
 */
package com.af.v4.system.common.socket.enums;

/**
 * 客户端连接的服务端类型
 */
public enum SocketType {
    MODBUS_TCP("ModbusTCP");

    private final String value;

    SocketType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
