/*
 * Base for outbound socket clients. A subclass supplies the configured Bootstrap; connect then
 * opens the connection, registers it in ClientManager and lets the subclass send its first
 * messages. The registration is removed again when the channel closes.
 */
package com.af.v4.system.common.socket.core.client;

import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SocketClient extends Bootstrap {

    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    public void connect(SocketClientConfigItem socketConfigItem) {
        String socketType = socketConfigItem.getType().getValue();
        LOGGER.info("Netty: 连接{}服务端[{}], 地址{}", socketType, socketConfigItem.getName(), socketConfigItem.getAddress());
        Bootstrap bootstrap = initBootstrap();
        try {
            // The timeout is configured in seconds and converted here, e.g. 5 becomes 5000 ms.
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, socketConfigItem.getConnectionTimeout() * 1000);
            // sync blocks until the attempt ends and throws if it failed, so a failure reaches the
            // catch below.
            ChannelFuture channelFuture = bootstrap.connect(new InetSocketAddress(socketConfigItem.getHost(), socketConfigItem.getPort())).sync();
            if (channelFuture.isSuccess()) {
                Channel channel = channelFuture.channel();
                // 通道关闭时移除客户端数据
                channel.closeFuture().addListener((ChannelFuture future) -> {
                    ClientManager.remove(future.channel().id());
                    future.channel().close();
                });

                // Registered before senMes, so code that sends through ClientManager can already
                // find this channel's data.
                ClientManager.add(channel.id().asLongText(), new ChannelData(socketConfigItem, channel, new JSONObject()));
                senMes(socketConfigItem);
            }
        } catch (Exception e) {
            LOGGER.error("连接{}服务端[{}]时发生异常：{}", socketType, socketConfigItem.getName(), e.getMessage());
            // The cause is wrapped so callers see a failed connect as an unchecked exception.
            throw new RuntimeException("服务端连接失败", e);
        }
    }

    protected abstract Bootstrap initBootstrap();

    public abstract void destroy();

    public abstract void senMes(SocketClientConfigItem socketConfigItem);
}
