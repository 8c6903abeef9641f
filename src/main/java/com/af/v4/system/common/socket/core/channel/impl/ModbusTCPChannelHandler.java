/*
 * Parses a Modbus TCP response frame and finds the event registered in ModBusClient under the same
 * transaction id. It converts the payload as that event's decodeType asks and passes the value to
 * the event's logic. The frame is read in order: MBAP header, one function code byte, then all
 * remaining bytes as PDU data.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.core.channel.AbstractChannelHandler;
import com.af.v4.system.common.socket.core.client.modbus.ModBusClient;
import com.af.v4.system.common.socket.core.server.modbus.message.MBAPHeader;
import com.af.v4.system.common.socket.core.server.modbus.message.PduPayload;
import com.af.v4.system.common.socket.core.server.modbus.util.MBAPHeaderDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.Arrays;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModbusTCPChannelHandler extends AbstractChannelHandler<ByteBuf> {

    /**
     * Seven MBAP header bytes plus the one-byte function code; shorter frames are dropped.
     */
    public static final int HEADER_LENGTH = 8;

    private final Logger LOGGER = LoggerFactory.getLogger(ModbusTCPChannelHandler.class);

    @Override
    protected void read(ChannelHandlerContext ctx, ByteBuf msg) {
        int totalLen = msg.readableBytes();
        if (totalLen < HEADER_LENGTH) {
            LOGGER.info("not modbus TCP protocol:");
            return;
        }
        // The decoder advances the reader past the header, so the next byte read is the function
        // code.
        MBAPHeader mbapHeader = MBAPHeaderDecoder.decode(msg);
        PduPayload pduPayload = new PduPayload();

        short functionCode = msg.readUnsignedByte();
        pduPayload.setFunctionCode(functionCode);

        // Everything after the 8 counted bytes is data, e.g. 13 readable bytes give a 5-byte
        // array; with exactly 8 the array is empty.
        int dataLength = 0;
        if (totalLen > HEADER_LENGTH) {
            dataLength = totalLen - HEADER_LENGTH;
        }
        pduPayload.setDataLength((short) dataLength);
        byte[] data = new byte[dataLength];
        msg.readBytes(data);

        try {
            // If setData rejects the data with IllegalArgumentException, the frame is logged and
            // dropped and no logic is called.
            pduPayload.setData(data);
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
            return;
        }

        ClientEvent event = ModBusClient.MOD_BUS_EVENT_MAP.get(mbapHeader.getTransactionId());
        // getRealData is read as a float, as an int from offset 0, or otherwise printed as an
        // array text such as [0, 1].
        String value = switch (event.getDecodeType()) {
            case FLOAT: {
                yield Float.toString(ConvertTools.bytesToFloat(pduPayload.getRealData()));
            }
            case BYTE_TO_SCALED_INT: {
                yield Integer.toString(ConvertTools.bytesToInt(pduPayload.getRealData(), 0));
            }
            default: {
                yield Arrays.toString(pduPayload.getRealData());
            }
        };

        // The logic receives the event itself and the converted value under the event's alias key.
        JSONObject logicParam = new JSONObject();
        logicParam.put("event", event);
        logicParam.put(event.getAlias(), value);
        SpringUtils.getBean(ILogicServiceProxy.class).run(event.getLogicName(), logicParam);
    }
}
