/*
 * Handles each message of a server connection by passing it, together with the peer's address
 * string, to runBusiness, and sends whatever that returns back through ClientManager.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.socket.core.channel.AbstractChannelHandler;
import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

/**
 * Runs each TCP message through the port's logic and sends back a non-null result.
 */
public class TCPChannelHandler extends AbstractChannelHandler<ByteBuf> {

    @Override
    protected void read(ChannelHandlerContext ctx, ByteBuf msg) {
        Object result = runBusiness(msg, ctx.channel().remoteAddress().toString());
        if (result != null) {
            ClientManager.send(result.toString());
        }
    }
}
