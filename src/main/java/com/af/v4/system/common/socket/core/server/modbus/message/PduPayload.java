/*
 * Holds a reply's function code and data bytes; setData accepts only data whose first byte matches
 * the count of the bytes after it.
 */
package com.af.v4.system.common.socket.core.server.modbus.message;

import java.util.Arrays;

/**
 * Modbus 数据单元：功能码及数据，数据首字节为其后的字节数
 */
public class PduPayload {
    private short functionCode;
    private short dataLength;
    private byte[] data;

    public void setFunctionCode(short functionCode) {
        this.functionCode = functionCode;
    }

    public void setDataLength(short dataLength) {
        this.dataLength = dataLength;
    }

    public void setData(byte[] data) {
        // E.g. {2, 65, 72} passes, and getRealData then gives {65, 72}; {3, 65, 72} or an empty
        // array throws, and the payload keeps its previous data.
        if (data.length == 0 || (data[0] & 0xFF) != data.length - 1) {
            throw new IllegalArgumentException("Modbus 数据字节数不符：" + Arrays.toString(data));
        }
        this.data = data;
    }

    public byte[] getRealData() {
        return Arrays.copyOfRange(data, 1, data.length);
    }
}
