/*
 * Static registry of open channels, keyed by Netty's long channel id text, with helpers that act
 * on the channel bound to CHANNEL_SCOPED_VALUE. Handlers and clients add and remove entries. Code
 * running inside a binding of the id then calls send, getConfig or the global parameter methods
 * without passing the channel. delayedSend defers a send onto a shared timer that is created
 * lazily.
 */
package com.af.v4.system.common.socket.core.client;

import cn.hutool.cache.impl.TimedCache;

import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.util.HashedWheelTimer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientManager.class);

    /**
     * Entries expire with a timeout of 10 * 60 * 1000 = 600000 ms (ten minutes). A lookup on an
     * expired entry returns null, which channelRead0 handles by registering the channel again.
     */
    private static final TimedCache<String, ChannelData> clientChannels = new TimedCache<>(10 * 60 * 1000, new ConcurrentHashMap<>());
    private static final ScopedValue<String> CHANNEL_SCOPED_VALUE = ScopedValue.newInstance();
    /**
     * Volatile so that the unlocked null test in getTimer sees a fully built timer published by
     * another thread.
     */
    private static volatile HashedWheelTimer TIMER;
    private static final ReentrantLock LOCK = new ReentrantLock();

    /**
     * 获取消息处理 channelId
     */
    public static ScopedValue<String> getChannelScopedValue() {
        return CHANNEL_SCOPED_VALUE;
    }

    /**
     * Creates the timer on first use only; the second null check under LOCK keeps two racing
     * callers from each creating one.
     */
    private static HashedWheelTimer getTimer() {
        if (TIMER == null) {
            LOCK.lock();
            try {
                if (TIMER == null) {
                    TIMER = new HashedWheelTimer();
                }
            } finally {
                LOCK.unlock();
            }
        }
        return TIMER;
    }

    /**
     * 添加客户端数据
     *
     * @param channelId   通道标识
     * @param channelData 通道数据
     */
    public static void add(String channelId, ChannelData channelData) {
        clientChannels.put(channelId, channelData);
    }


    /**
     * 发送数据
     *
     * <ul>
     *     <li>发送数据前，按通道配置的 encodeType 转换为字节</li>
     * </ul>
     *
     * @param message
     */
    public static void send(String message) {
        // Must run inside a binding of CHANNEL_SCOPED_VALUE; ScopedValue.get throws when nothing
        // is bound.
        final String channelId = CHANNEL_SCOPED_VALUE.get();
        ChannelData channelData = clientChannels.get(channelId);
        Channel channel = channelData.channel();
        if (channel != null) {
            final byte[] sendMsgBytes;
            // The message is text in the channel's encoding and is turned back into raw bytes. HEX
            // parses hex, BASE64 decodes Base64, HEX_BASE64 parses hex and then decodes the Base64
            // result, and any other type sends the text's bytes in the default charset.
            switch (channelData.configItem().getEncodeType()) {
                case HEX:
                    sendMsgBytes = ConvertTools.hexStrToByte(message);
                    break;
                case BASE64:
                    sendMsgBytes = ConvertTools.base64Decode(message.getBytes());
                    break;
                case HEX_BASE64:
                    sendMsgBytes = ConvertTools.base64Decode(ConvertTools.hexStrToByte(message));
                    break;
                default:
                    sendMsgBytes = message.getBytes();
            }
            channel.writeAndFlush(channel.alloc().buffer().writeBytes(sendMsgBytes));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("channelId:{}, 服务端回应数据:{}", channelId, message);
            }
        }
    }

    /**
     * sleepTime is in milliseconds. send runs later on the shared timer thread, bound again to the
     * caller's channel id.
     */
    public static void delayedSend(String message, Integer sleepTime) {
        // The id is read on the caller's thread because the timer thread has no binding; the task
        // rebinds it before calling send, e.g. a sleepTime of 500 sends about half a second later.
        final String channelId = CHANNEL_SCOPED_VALUE.get();
        getTimer().newTimeout(
                timeout -> ScopedValue.where(CHANNEL_SCOPED_VALUE, channelId).run(() -> send(message)),
                sleepTime,
                TimeUnit.MILLISECONDS
        );
    }

    public static SocketConfigItem getConfig() {
        return getChannelData().configItem();
    }

    /**
     * Returns null when the bound id is not registered or its entry has expired.
     */
    public static ChannelData getChannelData() {
        return clientChannels.get(CHANNEL_SCOPED_VALUE.get());
    }

    public static boolean isExistChannel(ChannelId channelId) {
        return clientChannels.containsKey(channelId.asLongText());
    }

    public static Channel getChannel(ChannelId channelId) {
        return clientChannels.get(channelId.asLongText()).channel();
    }

    public static void remove(ChannelId channelId) {
        clientChannels.remove(channelId.asLongText());
    }

    /**
     * Parameters live in the current channel's ChannelData, so they last only as long as that
     * registry entry.
     */
    public static void setGlobalParams(String key, Object value) {
        getChannelData().globalParams().put(key, value);
    }

    /**
     * opt returns null for a missing key instead of throwing.
     */
    public static Object getGlobalParams(String key) {
        return getChannelData().globalParams().opt(key);
    }
}
