/*
 * Exercises the Alipay pay type routed through the Meituan channel, against a local
 * MeituanPayServer reached over HTTPS. meituan() sets alipaymentchannel to 1 along with the
 * channel credentials. call() sends the same figures every time, 12.30 paid and 5.00 refunded, so
 * each test only chooses the method and the order number.
 */
package com.norsavan.mobilepay.service;

import static com.norsavan.mobilepay.service.PayTestSupport.account;
import static com.norsavan.mobilepay.service.PayTestSupport.des;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONObject;
import com.norsavan.mobilepay.model.MobileParameter;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.MeituanPayServer;
import stubs.StubServer;

/** Alipay through the Meituan channel (alipaymentchannel 1), over HTTPS to the stand-in. */
public class MeituanTest {

    private static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        // The key given here is the one the store's aliappkey must match;
        // wrongKeyAnswersTheServersError swaps in another key and expects SIGN_ERROR.
        server = new MeituanPayServer("mt-key").startHttps(0, "stubs/localhost.p12");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static MobileParameter meituan(String method, String... keyValues) {
        MobileParameter mp = PayTestSupport.store(1, method, keyValues);
        mp.setAlipaymentchannel(1);
        mp.setAliappid(des("mt-app"));
        mp.setAliappkey(des("mt-key"));
        mp.setMeituanid(des("mt-merchant"));
        mp.setMeituanpayurl("https://localhost:" + server.port() + "/");
        return mp;
    }

    private static Map<String, Object> call(String method, String outTradeNo) {
        return MobilepayApi.runFunction(meituan(method, "out_trade_no", outTradeNo, "auth_code", "281234567890123456",
                "total_amount", "12.30", "refund_amount", "5.00"));
    }

    private static String receipt(Map<String, Object> map, String response) {
        // Reads receipt_amount from the raw reply kept under alipay, keyed by the response name
        // such as alipay_trade_pay_response. It is in yuan, 12.30, while the record amount is 1230
        // fen.
        return ((Map<?, ?>) ((Map<?, ?>) map.get("alipay")).get(response)).get("receipt_amount").toString();
    }

    @Test
    public void payTradeRecordsThePayment() {
        Map<String, Object> map = call("payTrade", "M1");
        assertEquals("0", map.get("code"));
        assertEquals("操作成功！", map.get("msg"));
        assertEquals("12.30", receipt(map, "alipay_trade_pay_response"));
        assertEquals(0, account(map).getIntValue("payStatus"));
        assertEquals(1230, account(map).getIntValue("amount"));
    }

    @Test
    public void queryTradeRecordsThePaidOrderAsPaid() {
        call("payTrade", "M2");
        Map<String, Object> map = call("queryTrade", "M2");
        assertEquals("0", map.get("code"));
        assertEquals("TRADE_SUCCESS", map.get("trade_status"));
        assertEquals("12.30", receipt(map, "alipay_trade_query_response"));
        assertEquals(0, account(map).getIntValue("payStatus"));
        assertEquals(1230, account(map).getIntValue("amount"));
    }

    @Test
    public void cancelTradeClosesTheOrder() {
        call("payTrade", "M3");
        Map<String, Object> map = call("cancelTrade", "M3");
        assertEquals("0", map.get("code"));
        assertEquals(1, account(map).getIntValue("payStatus"));
        // The closed order is reported under trade_state as ORDER_CLOSE, not under trade_status as
        // for a paid query.
        assertEquals("ORDER_CLOSE", call("queryTrade", "M3").get("trade_state"));
    }

    @Test
    public void refundTradeRefundsTheOrder() {
        call("payTrade", "M4");
        Map<String, Object> map = call("refundTrade", "M4");
        assertEquals("0", map.get("code"));
        JSONObject account = account(map);
        assertEquals(2, account.getIntValue("payStatus"));
        // The 5.00 refund from call() is recorded as 500 fen.
        assertEquals(500, account.getIntValue("amount"));
    }

    @Test
    public void refundQueryFindsTheRefund() {
        call("payTrade", "M7");
        call("refundTrade", "M7");
        Map<String, Object> map = call("refundQuery", "M7");
        assertEquals("0", map.get("code"));
        assertEquals("操作成功！", map.get("msg"));
        // The refund state appears under trade_state, not trade_status.
        assertEquals("REFUND_SUCCESS", map.get("trade_state"));
    }

    @Test
    public void precreateGivesAQrCodeAndTheUnpaidOrderAnswersOrderNew() {
        // On this channel the QR method is meituanPrecreate, not precreateTrade. Querying the
        // unpaid order afterwards answers code ORDER_NEW with msg 交易新建, not a trade status.
        Map<String, Object> map = call("meituanPrecreate", "M5");
        assertEquals("0", map.get("code"));
        assertNotNull(map.get("code_url"));
        map = call("queryTrade", "M5");
        assertEquals("ORDER_NEW", map.get("code"));
        assertEquals("交易新建", map.get("msg"));
    }

    @Test
    public void wrongKeyAnswersTheServersError() {
        // auth_code is left out, yet the expected failure is the signature error, not a missing
        // field.
        MobileParameter mp = meituan("payTrade", "out_trade_no", "M6", "total_amount", "1.00");
        mp.setAliappkey(des("other-key"));
        Map<String, Object> map = MobilepayApi.runFunction(mp);
        assertEquals("SIGN_ERROR", map.get("code"));
        assertEquals("签名验证失败", map.get("msg"));
    }
}
