// Stand-in for the host application's conversion tools, which are not served; hands on to hutool.
package com.af.v4.system.common.plugins.core;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.ByteUtil;
import cn.hutool.core.util.HexUtil;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * 数据转换工具
 */
public class ConvertTools {

    public static String byteToHexStr(byte[] bytes) {
        return HexUtil.encodeHexStr(bytes, false);
    }

    public static byte[] hexStrToByte(String hex) {
        return HexUtil.decodeHex(hex);
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.encode(bytes);
    }

    public static byte[] base64Decode(byte[] bytes) {
        return Base64.decode(bytes);
    }

    public static String bytesToStr(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static float bytesToFloat(byte[] bytes) {
        return ByteUtil.bytesToFloat(bytes, ByteOrder.BIG_ENDIAN);
    }

    public static int bytesToInt(byte[] bytes, int offset) {
        return ByteUtil.bytesToInt(bytes, offset, ByteOrder.BIG_ENDIAN);
    }
}
