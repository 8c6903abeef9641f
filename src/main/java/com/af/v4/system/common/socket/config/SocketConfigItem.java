/*
 * Holds one server port's settings. SocketServerManager reads them when it binds the port and
 * files the item under that port. SocketClientConfigItem reuses the class with only port and
 * encode type set.
 */
package com.af.v4.system.common.socket.config;

import com.af.v4.system.common.socket.enums.DecodeType;
import com.af.v4.system.common.socket.enums.EncodeType;

/**
 * Socket 端口配置，idleTime 单位为秒
 */
public class SocketConfigItem {
    private final int port;
    private final String logicName;
    private final DecodeType decodeType;
    private final EncodeType encodeType;
    /**
     * Passed to IdleStateHandler as the all-idle time; 0 means connections are never closed for
     * idleness.
     */
    private final int idleTime;

    public SocketConfigItem(int port, String logicName, DecodeType decodeType, EncodeType encodeType, int idleTime) {
        this.port = port;
        this.logicName = logicName;
        this.decodeType = decodeType;
        this.encodeType = encodeType;
        this.idleTime = idleTime;
    }

    public int getPort() {
        return port;
    }

    public String getLogicName() {
        return logicName;
    }

    public DecodeType getDecodeType() {
        return decodeType;
    }

    public EncodeType getEncodeType() {
        return encodeType;
    }

    public int getIdleTime() {
        return idleTime;
    }
}
