package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.socket.config.SocketConfigItem;

import io.netty.channel.Channel;

import org.json.JSONObject;

/**
 * 通道数据：端口配置、通道及其全局参数
 */
public record ChannelData(SocketConfigItem configItem, Channel channel, JSONObject globalParams) {
}
