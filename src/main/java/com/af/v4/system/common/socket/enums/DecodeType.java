/*
 * Names how received bytes become a value before a logic gets them; with HEX, the bytes "AB" reach
 * the logic as "4142".
 */
package com.af.v4.system.common.socket.enums;

/**
 * 接收数据的解码类型
 */
public enum DecodeType {
    STR, HEX, FLOAT, BYTE_TO_SCALED_INT
}
