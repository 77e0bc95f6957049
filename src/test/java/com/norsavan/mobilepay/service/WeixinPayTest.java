/*
 * Drives the WeChat Pay path of MobilepayApi.runFunction (payType 2) against one WeixinPayServer,
 * started on a free loopback port for the whole class. The server keeps orders in memory across
 * tests, so each test uses its own out_trade_no and pays first wherever it then queries, cancels
 * or refunds, which leaves the tests free to run in any order. Results are checked in the map's
 * fields and in the paymentAccount record, whose amount is in hundredths.
 */
package com.norsavan.mobilepay.service;

import static com.norsavan.mobilepay.service.PayTestSupport.account;
import static com.norsavan.mobilepay.service.PayTestSupport.des;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.norsavan.mobilepay.model.MobileParameter;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StubServer;
import stubs.WeixinPayServer;

public class WeixinPayTest {

    private static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        // The key given to the server must equal the plain wxkey that weixin() encrypts, or every
        // signature check fails, which is what wrongKeyAnswersTheReturnMessage relies on.
        server = new WeixinPayServer("wx-key").start(0);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static MobileParameter weixin(String method, String... keyValues) {
        MobileParameter mp = PayTestSupport.store(2, method, keyValues);
        mp.setWxappid(des("wx-app"));
        mp.setWxstoreid(des("1900000001"));
        mp.setWxsubmchid(des("1900000002"));
        mp.setWxkey(des("wx-key"));
        mp.setWxname("测试门店");
        // The port is known only after start(0), so this URL can only be built once start() has
        // run.
        mp.setWxpayurl("http://localhost:" + server.port() + "/");
        return mp;
    }

    private static Map<String, Object> call(String method, String outTradeNo) {
        // Every method gets the same fields: 12.30 paid, 5.00 refunded, and a refund number made
        // from the order number, e.g. W5 gives R-W5.
        return MobilepayApi.runFunction(weixin(method, "out_trade_no", outTradeNo, "auth_code", "134567890123456789",
                "total_amount", "12.30", "refund_amount", "5.00", "out_request_no", "R-" + outTradeNo));
    }

    private static void assertRecord(Map<String, Object> map, int payStatus, int amount) {
        JSONObject account = account(map);
        assertEquals(2, account.getIntValue("paytype"));
        assertEquals(payStatus, account.getIntValue("payStatus"));
        assertEquals(amount, account.getIntValue("amount"));
    }

    @Test
    public void payTradeRecordsThePayment() {
        Map<String, Object> map = call("payTrade", "W1");
        assertEquals("0", map.get("code"));
        assertEquals("操作成功！", map.get("msg"));
        // A payment of 12.30 is recorded as amount 1230 with payStatus 0.
        assertRecord(map, 0, 1230);
    }

    @Test
    public void queryTradeReportsThePaidOrder() {
        call("payTrade", "W2");
        Map<String, Object> map = call("queryTrade", "W2");
        assertEquals("SUCCESS", map.get("trade_status"));
        assertRecord(map, 0, 1230);
    }

    @Test
    public void cancelTradeRecordsTheCancel() {
        call("payTrade", "W3");
        Map<String, Object> map = call("cancelTrade", "W3");
        assertEquals("0", map.get("code"));
        // A cancel is recorded with payStatus 1, and the server then reports the order as REVOKED.
        assertEquals(1, account(map).getIntValue("payStatus"));
        assertEquals("REVOKED", call("queryTrade", "W3").get("trade_status"));
    }

    @Test
    public void precreateTradeGivesACodeUrlForAnUnpaidOrder() {
        Map<String, Object> map = MobilepayApi.runFunction(weixin("precreateTrade", "out_trade_no", "W4", "total_fee", "8.00",
                "body", "套餐", "notify_url", "http://localhost/notify"));
        assertEquals("0", map.get("code"));
        assertTrue(map.get("code_url").toString().startsWith("weixin://"));
        map = call("queryTrade", "W4");
        assertEquals("NOTPAY", map.get("trade_status"));
        // An unpaid order yields no paymentAccount record.
        assertFalse(map.containsKey("paymentAccount"));
    }

    @Test
    public void refundTradeRecordsTheRefund() {
        call("payTrade", "W5");
        // Only the 5.00 refund is recorded: payStatus 2, amount 500.
        assertRecord(call("refundTrade", "W5"), 2, 500);
    }

    @Test
    public void refundQueryReportsTheRefund() {
        call("payTrade", "W6");
        call("refundTrade", "W6");
        Map<String, Object> map = call("refundQuery", "W6");
        assertEquals("0", map.get("code"));
        assertEquals("SUCCESS", map.get("trade_status"));
    }

    @Test
    public void unknownOrderAnswersTheErrorCode() {
        Map<String, Object> map = call("queryTrade", "NONE");
        // The server's err_code and err_code_des reach the map as code and msg.
        assertEquals("ORDERNOTEXIST", map.get("code"));
        assertEquals("此交易订单号不存在", map.get("msg"));
    }

    @Test
    public void wrongKeyAnswersTheReturnMessage() {
        // W1 need not exist here, because the sign check fails before any order lookup.
        MobileParameter mp = weixin("queryTrade", "out_trade_no", "W1");
        mp.setWxkey(des("other-key"));
        Map<String, Object> map = MobilepayApi.runFunction(mp);
        assertEquals("FAIL", map.get("code"));
        assertEquals("签名错误", map.get("msg"));
    }

    @Test
    public void unknownMethodIsRefused() {
        assertEquals("不识别的请求", call("closeTrade", "W9").get("msg"));
    }
}
