/*
 * Base Netty inbound handler for socket servers that registers each connection's configuration in
 * ClientManager and passes incoming messages to a subclass's read. On activation, or on a read
 * that finds no registry entry, the configuration is looked up by the local port and stored under
 * the channel's long id. Every read runs inside a ScopedValue binding of that id, so
 * ClientManager's static methods can resolve the current channel. Disconnects, idle events and
 * errors all end in closeChannel, which unregisters the channel.
 */
package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.log.enums.OperatorType;
import com.af.v4.system.common.log.service.LogResolveService;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramChannel;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractChannelHandler<T> extends SimpleChannelInboundHandler<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractChannelHandler.class);

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        String channelId = ctx.channel().id().asLongText();
        SocketAddress socketAddress = ctx.channel().remoteAddress();
        // remoteAddress may be null, so a dash is logged in its place.
        String address = (socketAddress == null ? "-" : socketAddress.toString());
        LOGGER.info("channelId:{}, address:{}, 成功建立连接", channelId, address);
        // 加载客户端配置通道数据
        initChannelData(ctx);
        super.channelActive(ctx);
    }

    @Override
    protected final void channelRead0(ChannelHandlerContext ctx, T msg) {
        String channelId = ctx.channel().id().asLongText();
        LOGGER.info("channelId:{}, 收到消息", channelId);
        // Binding the id here is what lets getChannelData, getConfig and send, when called from
        // read, find this channel; the binding ends when run returns.
        ScopedValue.where(ClientManager.getChannelScopedValue(), channelId).run(() -> {
            // The entry can be missing, for example after the ClientManager cache has expired it,
            // so it is rebuilt before read relies on it.
            if (ClientManager.getChannelData() == null) {
                // 加载客户端配置通道数据
                initChannelData(ctx);
            }
            read(ctx, msg);
        });
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info("channelId:{}, 触发断线", ctx.channel().id().asLongText());
        closeChannel(ctx);
        super.channelInactive(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only idle events close the channel, but every event is still passed on down the
        // pipeline.
        if (evt instanceof IdleStateEvent idleStateEvent) {
            LOGGER.info("channelId:{}, 触发空闲断开事件:{}", ctx.channel().id().asLongText(), idleStateEvent.state());
            closeChannel(ctx);
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        String channelId = ctx.channel().id().asLongText();
        LOGGER.error("channelId:{} 发生异常：{}", channelId, cause.getMessage());
        try {
            // The error reply is the text 500; each case applies the inverse of the decoding that
            // ClientManager.send uses for the same encodeType, e.g. HEX_BASE64 is Base64 then hex
            // here, and hex then Base64 there.
            String plain = "500";
            // exceptionCaught runs outside channelRead0's binding, so the id is bound again for
            // getConfig and send.
            ScopedValue.where(ClientManager.getChannelScopedValue(), channelId).run(() -> {
                String s = switch (ClientManager.getConfig().getEncodeType()) {
                    case HEX: {
                        yield ConvertTools.byteToHexStr(plain.getBytes(StandardCharsets.UTF_8));
                    }
                    case BASE64: {
                        yield ConvertTools.base64Encode(plain.getBytes(StandardCharsets.UTF_8));
                    }
                    case HEX_BASE64: {
                        final String b64 = ConvertTools.base64Encode(plain.getBytes(StandardCharsets.UTF_8));
                        yield ConvertTools.byteToHexStr(b64.getBytes(StandardCharsets.UTF_8));
                    }
                    default: {
                        yield plain;
                    }
                };
                ClientManager.send(s);
            });
        } catch (Exception sendEx) {
            LOGGER.error("异常通知发送失败, channelId:{}", channelId, sendEx);
        } finally {
            // The channel is closed whether or not the error reply could be sent.
            closeChannel(ctx);
        }
    }

    /**
     * Called from channelRead0 with the channel id already bound and its registry data present.
     */
    protected abstract void read(ChannelHandlerContext ctx, T msg);

    /**
     * 获取 客户端通道数据
     *
     * @param ctx
     */
    private void initChannelData(ChannelHandlerContext ctx) {
        // The config is found by the server's local port, so every connection on one listening
        // port shares one SocketConfigItem; the new ChannelData with empty globalParams replaces
        // any earlier entry for this id.
        Channel channel = ctx.channel();
        InetSocketAddress sockAddress = (InetSocketAddress) channel.localAddress();
        final String port = String.valueOf(sockAddress.getPort());
        final SocketConfigItem configItem = SocketServerManager.getSocketConfigItemByPort(port);
        ClientManager.add(channel.id().asLongText(), new ChannelData(configItem, channel, new JSONObject()));
    }

    /**
     * Expects the channel id to be bound. Decodes the readable bytes by decodeType and passes them
     * to the configured logic as value, with the remote address as address. It records an
     * operation log with the elapsed time on both success and failure. It returns null only when
     * decoding fails; logic errors are rethrown after logging.
     */
    protected Object runBusiness(ByteBuf content, String remoteAddress) {
        long beginTime = System.currentTimeMillis();
        SocketConfigItem configItem = ClientManager.getConfig();
        byte[] data = new byte[content.readableBytes()];
        // Reading advances the buffer's reader index, so these bytes are consumed for the caller
        // too.
        content.readBytes(data);
        final String realData;
        try {
            realData = switch (configItem.getDecodeType()) {
                case HEX: {
                    // HEX yields text with two hex characters per byte, e.g. 3 bytes give 6
                    // characters; other types decode the bytes as text.
                    yield ConvertTools.byteToHexStr(data);
                }
                default: {
                    yield ConvertTools.bytesToStr(data);
                }
            };
        } catch (Exception e) {
            LOGGER.error("数据解析失败：", e);
            return null;
        }
        JSONObject params = new JSONObject();
        params.put("value", realData);
        params.put("address", remoteAddress);
        try {
            // 调用 logic
            Object result = SpringUtils.getBean(ILogicServiceProxy.class).run(configItem.getLogicName(), params);
            long endTime = System.currentTimeMillis();
            handleLog(configItem.getLogicName() , params , null , endTime - beginTime);
            return result;
        } catch (Exception e) {
            // A LogicException is logged with its own stack text, any other exception with its
            // Java stack trace.
            if (e instanceof LogicException logicException) {
                LOGGER.error("请求来源'{}',发生业务异常.\n{}", remoteAddress, logicException.getStack());
            } else {
                LOGGER.error("请求来源'{}',发生服务端异常.", remoteAddress, e);
            }
            long endTime = System.currentTimeMillis();
            handleLog(configItem.getLogicName() , params , e , endTime - beginTime);
            throw e;
        }
    }

    /**
     * 关闭通道
     *
     * @param ctx
     */
    protected final void closeChannel(ChannelHandlerContext ctx) {
        // A DatagramChannel is the one socket shared by every UDP peer, so it is neither
        // unregistered nor closed; for other channels the registry entry is dropped before the
        // context is closed.
        Channel channel = ctx.channel();
        // 针对 UDP 不进行关闭连接
        if (channel != null && !(channel instanceof DatagramChannel)) {
            try {
                ClientManager.remove(channel.id());
                ctx.close();
            } catch (Exception e) {
                LOGGER.error("关闭通道时发生异常", e);
            }
        }
    }

    /**
     * Records one operation log entry under the fixed method name runBusiness; e is null for a
     * successful call, and operParams is stored as its toString text.
     */
    protected void handleLog(final String logicName , Object operParams , final Throwable e , long costTime) {
                // 增加操作日志
                SpringUtils.getBean(LogResolveService.class).resolveLog(
                        this.getClass().getName() ,
                        "runBusiness" ,
                        BusinessType.LOGIC.name() ,
                        "Socket调用Logic：" + logicName,
                        OperatorType.SYSTEM.name() ,
                        operParams.toString() ,
                        costTime ,
                        e);
    }
}
