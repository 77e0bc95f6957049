/*
 * Decrypts store secrets: Base64 text is decoded, DES/ECB decrypted with the fixed KEY, and read
 * back as UTF-8.
 */
package com.norsavan.mobilepay.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 门店外部密钥的DES解密
 */
public class DESUtil {

    private static final byte[] KEY = "norsavan".getBytes(StandardCharsets.UTF_8);

    /**
     * 解密DES加密后Base64编码的文本，无法解密时抛出异常
     */
    public static String decryptor(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DES"));
        // Bad Base64, a ciphertext length that is not a block multiple, or bad padding each throw
        // from decode or doFinal.
        return new String(cipher.doFinal(Base64.decode(text)), StandardCharsets.UTF_8);
    }
}
