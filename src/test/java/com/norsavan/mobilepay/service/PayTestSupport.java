/*
 * Builds the inputs of the payment tests: merchant RSA keys read from files, store keys encrypted
 * with des() in the form MobilepayApi receives them, and a MobileParameter for one fixed store
 * from store(). account() reads the paymentAccount record back out of a runFunction result.
 */
package com.norsavan.mobilepay.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norsavan.mobilepay.model.MobileParameter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Helpers for the tests that pay against the stand-ins of stubs/. */
class PayTestSupport {

    /**
     * Read when the class first loads, relative to the working directory, so the tests must run
     * from the project root; a missing file makes class initialisation fail with
     * ExceptionInInitializerError.
     */
    static final String PRIVATE_KEY = read("stubs/merchant-private.key");
    static final String PUBLIC_KEY = read("stubs/merchant-public.key");

    private static String read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file))).trim();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Encrypts a store key as callers store it (DES/ECB/PKCS5Padding, Base64). */
    static String des(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("norsavan".getBytes("UTF-8"), "DES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A store's parameters for one call; keyValues are the bizContent keys and values in turn. */
    static MobileParameter store(int payType, String method, String... keyValues) {
        JSONObject biz = new JSONObject();
        // keyValues must have an even length, since an odd one throws
        // ArrayIndexOutOfBoundsException on its last key; a repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            biz.put(keyValues[i], keyValues[i + 1]);
        }
        MobileParameter mp = new MobileParameter();
        mp.setPayType(payType);
        mp.setMethod(method);
        mp.setBizContent(biz.toJSONString());
        mp.setPosNo("POS01");
        mp.setOgnid(7);
        mp.setOgnname("测试门店");
        return mp;
    }

    static JSONObject account(Map<String, Object> map) {
        // paymentAccount is held in the map as JSON text, so it is parsed here.
        return JSON.parseObject((String) map.get("paymentAccount"));
    }
}
