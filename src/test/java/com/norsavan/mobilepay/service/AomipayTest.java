/*
 * Exercises MobilepayApi.runFunction for payType 3 against a shared AomiServer, and calls
 * SignUtils directly. aomi() points both the server URL and the local server URL at the same port.
 * pay() makes a 4.35 payment with a given traceNo and returns the aomi result object, which the
 * refund tests pass back as payResultJson. Each test uses its own traceNo or order number because
 * the server is shared.
 */
package com.norsavan.mobilepay.service;

import static com.norsavan.mobilepay.service.PayTestSupport.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.norsavan.mobilepay.model.MobileParameter;
import com.norsavan.mobilepay.utils.aomipayutil.SignUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AomiServer;
import stubs.StubServer;

public class AomipayTest {

    private static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new AomiServer(PayTestSupport.PUBLIC_KEY).start(0);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * The private key is set as is, with no des() call as in the other store builders.
     * noServerAnswersFailure shows a payTrade call depends on aomiLocalServerUrl.
     */
    private static MobileParameter aomi(String method, String... keyValues) {
        MobileParameter mp = PayTestSupport.store(3, method, keyValues);
        mp.setAomiAppId("aomi-app");
        mp.setAomiMerchantId("M001");
        mp.setAomiStoreId("S001");
        mp.setAomiPrivateKey(PayTestSupport.PRIVATE_KEY);
        mp.setAomiServerUrl("http://localhost:" + server.port());
        mp.setAomiLocalServerUrl("http://localhost:" + server.port());
        return mp;
    }

    /** Pays 4.35 and answers the detailMsg that the caller keeps as the pay result. */
    private static JSONObject pay(String traceNo) {
        Map<String, Object> map = MobilepayApi.runFunction(aomi("payTrade", "out_trade_no", "O-" + traceNo,
                "auth_code", "281234567890123456", "total_amount", "4.35", "traceNo", traceNo));
        assertEquals("0", map.get("code"));
        return (JSONObject) map.get("aomi");
    }

    @Test
    public void payTradeAnswersTheOrderWithTraceNoAndQrcode() {
        JSONObject aomi = pay("T1");
        assertEquals("PAY_SUCC", aomi.getString("payStatusEnum"));
        // 4.35 comes back as totalAmount 435, and the auth_code is echoed back as qrcode.
        assertEquals(435, aomi.getIntValue("totalAmount"));
        assertEquals("T1", aomi.getString("traceNo"));
        assertEquals("281234567890123456", aomi.getString("qrcode"));
    }

    @Test
    public void queryTradeRecordsThePaidOrder() {
        JSONObject paid = pay("T2");
        // Queries by the merchantOrderId read from the pay result.
        Map<String, Object> map = MobilepayApi.runFunction(aomi("queryTrade", "out_trade_no", paid.getString("merchantOrderId")));
        assertEquals("0", map.get("code"));
        assertEquals(0, account(map).getIntValue("payStatus"));
        // The record amount here is 4.35 in yuan, whereas the Alipay and Meituan records hold fen,
        // such as 1230.
        assertEquals(4.35, account(map).getDoubleValue("amount"), 0);
    }

    @Test
    public void refundTradeRefundsWithThePayResult() {
        JSONObject paid = pay("T3");
        // The refund carries the whole pay result as payResultJson and a new traceNo, T3r.
        Map<String, Object> map = MobilepayApi.runFunction(aomi("refundTrade", "out_trade_no", paid.getString("merchantOrderId"),
                "refund_amount", "4.35", "out_request_no", "R3", "traceNo", "T3r", "payResultJson", paid.toJSONString()));
        assertEquals("0", map.get("code"));
        assertEquals("操作成功！", map.get("msg"));
    }

    @Test
    public void refundQueryRecordsTheRefund() {
        JSONObject paid = pay("T4");
        MobilepayApi.runFunction(aomi("refundTrade", "out_trade_no", paid.getString("merchantOrderId"),
                "refund_amount", "0.29", "out_request_no", "R4", "payResultJson", paid.toJSONString()));
        Map<String, Object> map = MobilepayApi.runFunction(aomi("refundQuery", "out_trade_no", paid.getString("merchantOrderId"),
                "out_request_no", "R4", "payResultJson", paid.toJSONString()));
        assertEquals("0", map.get("code"));
        assertEquals(2, account(map).getIntValue("payStatus"));
        // A 0.29 refund of the 4.35 payment is recorded with payStatus 2 and amount 0.29.
        assertEquals(0.29, account(map).getDoubleValue("amount"), 0);
    }

    @Test
    public void unknownMethodIsNotRecognized() {
        // cancelTrade is unsupported for this pay type, although the Alipay path accepts it.
        Map<String, Object> map = MobilepayApi.runFunction(aomi("cancelTrade", "out_trade_no", "O8"));
        assertEquals("1", map.get("code"));
        assertEquals("不识别的请求", map.get("msg"));
    }

    @Test
    public void badSignAnswersTheBusinessMessage() {
        MobileParameter mp = aomi("payTrade", "out_trade_no", "O5", "auth_code", "281234567890123456", "total_amount", "1.00");
        // A freshly generated key that the server cannot verify makes it reject the signature, and
        // its SIGN_ERROR code and message are passed through.
        mp.setAomiPrivateKey(new SignUtils().generateKeyPair(1024).get("private"));
        Map<String, Object> map = MobilepayApi.runFunction(mp);
        assertEquals("SIGN_ERROR", map.get("code"));
        assertEquals("签名验证失败", map.get("msg"));
    }

    @Test
    public void noServerAnswersFailure() {
        MobileParameter mp = aomi("payTrade", "out_trade_no", "O6", "auth_code", "281234567890123456", "total_amount", "1.00");
        mp.setAomiLocalServerUrl("http://localhost:1");
        Map<String, Object> map = MobilepayApi.runFunction(mp);
        // The code here is the string "1", while the Alipay failure path uses the integer 1.
        assertEquals("1", map.get("code"));
        assertEquals("操作失败", map.get("msg"));
    }

    @Test
    public void signUtilsSignIsVerifiedAndRefusesChangedData() throws Exception {
        Map<String, String> keys = new SignUtils().generateKeyPair(1024);
        Map<String, String> data = new HashMap<>();
        data.put("merchantOrderId", "O7");
        data.put("totalAmt", "1230");
        data.put("memo", "");
        // MD5withRSASign returns a URL-encoded signature, as AomiRequest relies on, so it is
        // decoded before verify. The verified text leaves out memo, showing empty values are not
        // signed. Changing totalAmt to 1231 must fail verification.
        String sign = URLDecoder.decode(SignUtils.MD5withRSASign(data, keys.get("private")), "UTF-8");
        assertTrue(SignUtils.verify("merchantOrderId=O7&totalAmt=1230", sign, keys.get("public")));
        assertFalse(SignUtils.verify("merchantOrderId=O7&totalAmt=1231", sign, keys.get("public")));
    }
}
