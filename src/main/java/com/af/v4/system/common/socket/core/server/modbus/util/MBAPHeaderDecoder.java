/*
 * Turns the first seven bytes of a Modbus TCP frame into an MBAPHeader, advancing the buffer past
 * them.
 */
package com.af.v4.system.common.socket.core.server.modbus.util;

import com.af.v4.system.common.socket.core.server.modbus.message.MBAPHeader;

import io.netty.buffer.ByteBuf;

/**
 * Reads the 7-byte MBAP header.
 */
public class MBAPHeaderDecoder {

    public static MBAPHeader decode(ByteBuf in) {
        // Java evaluates arguments left to right, so the reads follow the header's order:
        // transaction id, protocol id, length, unit id.
        return new MBAPHeader(in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedByte());
    }
}
