/*
 * Connects to a Modbus TCP device through a Netty Bootstrap and sends a 12-byte read request for
 * each ClientEvent. Each request gets a fresh transaction id, which is recorded in
 * MOD_BUS_EVENT_MAP before the write. Incoming bytes are cut into frames by their MBAP length and
 * handed to ModbusTCPChannelHandler, which finds a reply's event by that id. channel is set only
 * once the bootstrap initialises a connection, so senMes needs a connection first; destroy shuts
 * down the event loop group.
 */
package com.af.v4.system.common.socket.core.client.modbus;

import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.core.channel.impl.ModbusTCPChannelHandler;
import com.af.v4.system.common.socket.core.client.SocketClient;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Modbus TCP client: sends one read request per event, and its handler passes each response to
 * the event registered under the response's transaction id.
 */
public class ModBusClient extends SocketClient {

    /**
     * 事务标识 -> 读取事件
     */
    public static final Map<Integer, ClientEvent> MOD_BUS_EVENT_MAP = new ConcurrentHashMap<>();

    /**
     * Static, so it is shared by every client and ids stay distinct across connections until they
     * wrap.
     */
    private static final AtomicInteger TRANSACTION_ID = new AtomicInteger();

    private final NioEventLoopGroup eventLoopGroup = new NioEventLoopGroup();

    /**
     * Written on the Netty thread that initialises the channel and read by callers of senMes,
     * hence volatile.
     */
    volatile Channel channel;

    /**
     * The frame decoder cuts one frame per read, by the MBAP length field at offset 4.
     */
    @Override
    protected Bootstrap initBootstrap() {
        return group(eventLoopGroup).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                channel = ch;
                // A frame's length is 6 plus the 2-byte field at offset 4. A field of 7 gives a
                // 13-byte frame, and a field above 254 exceeds the 260-byte limit, so Netty
                // rejects that frame.
                ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(260, 4, 2), new ModbusTCPChannelHandler());
            }
        });
    }

    @Override
    public void destroy() {
        eventLoopGroup.shutdownGracefully();
    }

    /**
     * 按事件发送读请求：事务标识、协议标识 0、长度 6、单元标识、功能码、起始地址、数量
     */
    @Override
    public void senMes(SocketClientConfigItem socketConfigItem) {
        for (ClientEvent event : socketConfigItem.getEvents()) {
            // Counts 1, 2, … 65535 and then wraps to 0, keeping the id within the header's 16
            // bits.
            int transactionId = TRANSACTION_ID.updateAndGet(id -> (id + 1) & 0xFFFF);
            // Registered before the write so that a fast reply finds its event; when an id wraps,
            // it overwrites the older entry.
            MOD_BUS_EVENT_MAP.put(transactionId, event);
            // E.g. id 5, unit 1, function 3, address 2 and quantity 2 give 00 05 00 00 00 06 01 03
            // 00 02 00 02; the 6 counts the unit, function, address and quantity bytes.
            channel.writeAndFlush(Unpooled.buffer(12).writeShort(transactionId).writeShort(0).writeShort(6)
                    .writeByte(event.getUnitId()).writeByte(event.getFunctionCode())
                    .writeShort(event.getAddress()).writeShort(event.getQuantity()));
        }
    }
}
