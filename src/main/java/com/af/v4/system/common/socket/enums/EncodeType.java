/*
 * Names how a logic's result string becomes bytes on the wire; the send test turns STR "AB",
 * BASE64 "QUI=" and HEX_BASE64 "5155493d" all into the bytes "AB".
 */
package com.af.v4.system.common.socket.enums;

/**
 * 发送数据的编码类型
 */
public enum EncodeType {
    STR, HEX, BASE64, HEX_BASE64
}
