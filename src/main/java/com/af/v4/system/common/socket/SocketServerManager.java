/*
 * Opens TCP server ports with Netty and keeps each port's config item in a registry keyed by the
 * port number as a string. start records the item, then builds a server with one acceptor thread
 * and a default-sized worker group. Every accepted connection gets its own idle timer and its own
 * TCPChannelHandler, and start blocks until the bind completes. getSocketConfigItemByPort reads
 * the same registry, so a port is found only after start has run for it.
 */
package com.af.v4.system.common.socket;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.impl.TCPChannelHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts TCP ports and keeps each port's config item, looked up by the port a connection arrived on.
 */
public class SocketServerManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SocketServerManager.class);

    /**
     * Keyed by String.valueOf(port), so a lookup must pass the plain decimal form, e.g. "9000"; a
     * port that was never started gives null.
     */
    private static final Map<String, SocketConfigItem> SOCKET_CONFIG_ITEMS = new ConcurrentHashMap<>();

    public static SocketConfigItem getSocketConfigItemByPort(String port) {
        return SOCKET_CONFIG_ITEMS.get(port);
    }

    /**
     * 启动 TCP 端口，连接空闲 idleTime 秒后断开
     */
    public static void start(SocketConfigItem configItem) {
        SOCKET_CONFIG_ITEMS.put(String.valueOf(configItem.getPort()), configItem);
        new ServerBootstrap()
                .group(new NioEventLoopGroup(1), new NioEventLoopGroup())
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // All-idle timer: idleTime seconds with neither a read nor a write raises
                        // an idle event, and 0 turns the timer off; the server test with idleTime
                        // 1 shows that such a connection is then closed.
                        ch.pipeline().addLast(new IdleStateHandler(0, 0, configItem.getIdleTime()), new TCPChannelHandler());
                    }
                })
                .bind(configItem.getPort()).syncUninterruptibly();
        LOGGER.info("Netty: TCP端口{}启动成功", configItem.getPort());
    }
}
