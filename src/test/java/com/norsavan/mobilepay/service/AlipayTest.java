/*
 * Exercises MobilepayApi.runFunction for payType 1 against one AlipayGateway started for the whole
 * class. Each test builds a store through alipay(), runs one or more operations, and checks the
 * result map, the paymentAccount record and what the gateway received. Because the gateway is
 * shared, every test uses its own out_trade_no to keep trades apart. Several tests pay first and
 * then act on that same trade.
 */
package com.norsavan.mobilepay.service;

import static com.norsavan.mobilepay.service.PayTestSupport.account;
import static com.norsavan.mobilepay.service.PayTestSupport.des;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.norsavan.mobilepay.model.MobileParameter;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AlipayGateway;

public class AlipayTest {

    private static AlipayGateway gateway;

    @BeforeClass
    public static void start() throws Exception {
        // Started with 0; the actual port is read back through gateway.port() when alipay() builds
        // alipayurl.
        gateway = (AlipayGateway) new AlipayGateway(PayTestSupport.PUBLIC_KEY).start(0);
    }

    @AfterClass
    public static void stop() {
        gateway.stop();
    }

    /**
     * Credential fields go through des() while alipayparams and alipaytimeout are set as plain
     * text. The "5m" timeout is later checked on the gateway as timeout_express.
     */
    private static MobileParameter alipay(String method, String... keyValues) {
        MobileParameter mp = PayTestSupport.store(1, method, keyValues);
        mp.setAlipayuseid(des("2088000000000001"));
        mp.setAlistoreid(des("S001"));
        mp.setAlipayprivatekey(des(PayTestSupport.PRIVATE_KEY));
        mp.setAlipayparams("{}");
        mp.setAlipaytimeout("5m");
        mp.setAlipayurl("http://localhost:" + gateway.port() + "/gateway.do");
        return mp;
    }

    /**
     * Pays 12.30 with out_bill_no B-<trade>, so records are expected at 1230 fen with billno
     * B-<trade>.
     */
    private static Map<String, Object> pay(String outTradeNo) {
        return MobilepayApi.runFunction(alipay("payTrade", "out_trade_no", outTradeNo, "out_bill_no", "B-" + outTradeNo,
                "auth_code", "281234567890123456", "total_amount", "12.30"));
    }

    @Test
    public void payTradeRecordsThePayment() {
        Map<String, Object> map = pay("A1");
        assertEquals("0", map.get("code"));
        assertEquals("Success", map.get("msg"));
        JSONObject account = account(map);
        assertEquals(1230, account.getIntValue("amount"));
        assertEquals(0, account.getIntValue("payStatus"));
        assertEquals("B-A1", account.getString("billno"));
        assertEquals("the store's alipaytimeout is sent", "5m", gateway.trade("A1").getString("timeout_express"));
    }

    @Test
    public void queryTradeReportsThePaidTrade() {
        pay("A2");
        Map<String, Object> map = MobilepayApi.runFunction(alipay("queryTrade", "out_trade_no", "A2"));
        assertEquals("0", map.get("code"));
        assertEquals("Success", map.get("msg"));
        // A query of a paid trade yields a payStatus 0 record carrying the paid amount.
        assertEquals("TRADE_SUCCESS", map.get("trade_status"));
        assertEquals(1230, account(map).getIntValue("amount"));
        assertEquals(0, account(map).getIntValue("payStatus"));
    }

    @Test
    public void cancelTradeClosesThePaidTrade() {
        pay("A3");
        Map<String, Object> map = MobilepayApi.runFunction(alipay("cancelTrade", "out_trade_no", "A3"));
        assertEquals("0", map.get("code"));
        // Cancelling a paid trade reports action refund and records payStatus 1, and a later query
        // sees TRADE_CLOSED.
        assertEquals("refund", map.get("action"));
        assertEquals(1, account(map).getIntValue("payStatus"));
        assertEquals("TRADE_CLOSED", MobilepayApi.runFunction(alipay("queryTrade", "out_trade_no", "A3")).get("trade_status"));
    }

    @Test
    public void precreateTradeGivesAQrCodeForAnUnpaidTrade() {
        Map<String, Object> map = MobilepayApi.runFunction(alipay("precreateTrade", "out_trade_no", "A4", "total_fee", "8.00", "body", "套餐"));
        assertEquals("0", map.get("code"));
        assertNotNull(map.get("code_url"));
        Map<String, Object> query = MobilepayApi.runFunction(alipay("queryTrade", "out_trade_no", "A4"));
        // An unpaid trade answers code "1" and no paymentAccount, unlike a paid query that answers
        // "0" with a record.
        assertEquals("WAIT_BUYER_PAY", query.get("trade_status"));
        assertEquals("an unpaid trade is no payment", "1", query.get("code"));
        assertNull(query.get("paymentAccount"));
    }

    @Test
    public void refundTradeRefundsUpToWhatWasPaid() {
        pay("A5");
        Map<String, Object> map = MobilepayApi.runFunction(alipay("refundTrade", "out_trade_no", "A5", "out_bill_no", "B-A5",
                "out_request_no", "R5", "refund_amount", "10.00"));
        assertEquals("0", map.get("code"));
        JSONObject account = account(map);
        assertEquals(1000, account.getIntValue("amount"));
        assertEquals(2, account.getIntValue("payStatus"));
        assertEquals("B-A5", account.getString("billno"));
        // After 10.00 of the 12.30 is refunded, only 2.30 remains, so a further 5.00 refund is
        // refused with the gateway's code 40004.
        assertEquals("40004", MobilepayApi.runFunction(alipay("refundTrade", "out_trade_no", "A5",
                "out_request_no", "R5b", "refund_amount", "5.00")).get("code"));
    }

    @Test
    public void refundQueryFindsTheRefund() {
        pay("A6");
        MobilepayApi.runFunction(alipay("refundTrade", "out_trade_no", "A6", "out_request_no", "R6", "refund_amount", "1.00"));
        Map<String, Object> map = MobilepayApi.runFunction(alipay("refundQuery", "out_trade_no", "A6", "out_request_no", "R6"));
        assertEquals("0", map.get("code"));
        assertEquals("Success", map.get("msg"));
        // The unknown refund number R7 passes the gateway's 40004 through as the code.
        assertEquals("40004", MobilepayApi.runFunction(alipay("refundQuery", "out_trade_no", "A6", "out_request_no", "R7")).get("code"));
    }

    @Test
    public void unknownTradeAnswersTheGatewayCode() {
        Map<String, Object> map = MobilepayApi.runFunction(alipay("queryTrade", "out_trade_no", "NONE"));
        assertEquals("40004", map.get("code"));
        // trade_status for an unknown trade is an empty string, not null.
        assertEquals("", map.get("trade_status"));
    }

    @Test
    public void unreachableGatewayIsReportedAsAFailure() {
        MobileParameter mp = alipay("queryTrade", "out_trade_no", "A11");
        mp.setAlipayurl("http://localhost:1/gateway.do");
        Map<String, Object> map = MobilepayApi.runFunction(mp);
        // Compares with the Integer 1 rather than the string "1" used elsewhere, so this failure
        // path must put a number into code.
        assertEquals(1, map.get("code"));
        assertEquals("支付宝支付异常", map.get("msg"));
    }

    @Test
    public void storeWithoutAlipayUseIdIsRefused() {
        MobileParameter mp = alipay("payTrade", "out_trade_no", "A8");
        mp.setAlipayuseid(null);
        assertEquals("门店尚未与支付宝进行关联", MobilepayApi.runFunction(mp).get("msg"));
    }

    @Test
    public void unknownMethodIsRefused() {
        // closeTrade is not a supported method name.
        assertEquals("不识别的请求", MobilepayApi.runFunction(alipay("closeTrade", "out_trade_no", "A9")).get("msg"));
    }

    @Test
    public void rsa2SignIsAccepted() {
        MobileParameter mp = alipay("payTrade", "out_trade_no", "A10", "auth_code", "281234567890123456", "total_amount", "1.00");
        // A store whose alipaytimeoutsign is SHA256WithRSA must still complete a payment.
        mp.setAlipaytimeoutsign("SHA256WithRSA");
        assertEquals("0", MobilepayApi.runFunction(mp).get("code"));
    }
}
