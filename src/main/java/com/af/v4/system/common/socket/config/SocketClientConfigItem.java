/*
 * Describes one device connection for a client: host, port, device type, connect timeout, the
 * encode type inherited from SocketConfigItem, and the list of read events that
 * ModBusClient.senMes sends in list order.
 */
package com.af.v4.system.common.socket.config;

import com.af.v4.system.common.socket.enums.EncodeType;
import com.af.v4.system.common.socket.enums.SocketType;

import java.util.List;

/**
 * 客户端连接配置，connectionTimeout 单位为秒，logic 配置在每个事件上
 */
public class SocketClientConfigItem extends SocketConfigItem {
    private final String name;
    private final SocketType type;
    private final String host;
    private final int connectionTimeout;
    private final List<ClientEvent> events;

    public SocketClientConfigItem(String name, SocketType type, String host, int port, int connectionTimeout,
                                  EncodeType encodeType, List<ClientEvent> events) {
        // Logic name and decode type are null and idle time is 0 here, because each ClientEvent
        // carries its own logic and decode type.
        super(port, null, null, encodeType, 0);
        this.name = name;
        this.type = type;
        this.host = host;
        this.connectionTimeout = connectionTimeout;
        this.events = events;
    }

    public String getName() {
        return name;
    }

    public SocketType getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public List<ClientEvent> getEvents() {
        return events;
    }

    public String getAddress() {
        return host + ":" + getPort();
    }
}
