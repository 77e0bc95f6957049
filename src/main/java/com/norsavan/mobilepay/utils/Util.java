/*
 * Converts amounts between yuan and fen as plain decimal strings and wraps a SHA-256 hex digest.
 */
package com.norsavan.mobilepay.utils;

import java.math.BigDecimal;

import org.apache.commons.codec.digest.DigestUtils;

public class Util {

    /**
     * 元转分，如 "12.30" 转为 "1230"
     */
    public static String changeY2F(String amount) {
        // setScale(0) without a rounding mode throws ArithmeticException when digits remain, so
        // "12.345" fails instead of rounding. Null input throws NullPointerException.
        return new BigDecimal(amount).movePointRight(2).setScale(0).toPlainString();
    }

    /**
     * 分转元，如 "1230" 转为 "12.30"
     */
    public static String changeF2Y(String amount) {
        // "1230" becomes 12.30 and "5" becomes "0.05". An input with fractional fen, such as
        // "12.5", ends with three decimals and makes setScale(2) throw.
        return new BigDecimal(amount).movePointLeft(2).setScale(2).toPlainString();
    }

    /**
     * SHA-256摘要（UTF-8），小写十六进制
     */
    public static String getSHA256Str(String str) {
        return DigestUtils.sha256Hex(str);
    }
}
