/*
 * Unlike Alipay's gateway, which returns a sign next to each *_response object, these answers are
 * never signed.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the Alipay open gateway, not Alipay's server: it answers the six trade methods that
 * Alipay.java posts, checks their RSA/RSA2 sign with the merchant public key it is given and keeps
 * trades in memory.
 */
public class AlipayGateway extends StubServer {

    private final PublicKey publicKey;
    private final Map<String, JSONObject> trades = new HashMap<>();
    private int sequence;

    public AlipayGateway(String publicKeyBase64) throws Exception {
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
    }

    /** The trade kept for this out_trade_no, as the gateway holds it, or null. */
    public JSONObject trade(String outTradeNo) {
        return trades.get(outTradeNo);
    }

    @Override
    protected String answer(String path, String body) throws Exception {
        Map<String, String> params = form(body);
        String method = params.get("method");
        JSONObject biz = JSON.parseObject(params.get("biz_content"));
        JSONObject response;
        if (!verify(params)) {
            response = failure("40002", "Invalid Arguments", "isv.invalid-signature");
        } else if ("alipay.trade.pay".equals(method) || "alipay.trade.precreate".equals(method)) {
            response = create(biz, "alipay.trade.pay".equals(method));
        } else {
            JSONObject trade = trades.get(biz.getString("out_trade_no"));
            if (trade == null && biz.getString("trade_no") != null) {
                trade = trades.values().stream().filter(t -> biz.getString("trade_no").equals(t.getString("trade_no"))).findFirst().orElse(null);
            }
            response = trade == null ? failure("40004", "Business Failed", "ACQ.TRADE_NOT_EXIST") : existing(method, biz, trade);
        }
        JSONObject answer = new JSONObject();
        answer.put(method.replace('.', '_') + "_response", response);
        return answer.toJSONString();
    }

    private boolean verify(Map<String, String> params) throws Exception {
        Signature signature = Signature.getInstance("RSA2".equals(params.get("sign_type")) ? "SHA256WithRSA" : "SHA1WithRSA");
        signature.initVerify(publicKey);
        signature.update(signContent(params).getBytes(StandardCharsets.UTF_8));
        try {
            return params.get("sign") != null && signature.verify(Base64.getDecoder().decode(params.get("sign")));
        } catch (Exception e) {
            return false;
        }
    }

    /** alipay.trade.pay records a paid trade, alipay.trade.precreate an unpaid one. */
    private JSONObject create(JSONObject biz, boolean paid) {
        JSONObject trade = new JSONObject();
        trade.put("out_trade_no", biz.getString("out_trade_no"));
        trade.put("trade_no", "2026" + String.format("%08d", ++sequence));
        trade.put("total_amount", new BigDecimal(biz.getString("total_amount")).setScale(2).toPlainString());
        trade.put("trade_status", paid ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY");
        trade.put("timeout_express", biz.getString("timeout_express"));
        trade.put("refunded", BigDecimal.ZERO);
        trade.put("refunds", new JSONObject());
        if (paid) {
            trade.put("gmt_payment", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        }
        trades.put(trade.getString("out_trade_no"), trade);
        JSONObject response = success(trade);
        if (paid) {
            response.put("receipt_amount", trade.get("total_amount"));
            response.put("gmt_payment", trade.get("gmt_payment"));
        } else {
            response.put("qr_code", "alipay-stub://qr/" + trade.getString("trade_no"));
        }
        return response;
    }

    private JSONObject existing(String method, JSONObject biz, JSONObject trade) {
        JSONObject response = success(trade);
        switch (method) {
            case "alipay.trade.query":
                response.put("trade_status", trade.get("trade_status"));
                response.put("send_pay_date", trade.get("gmt_payment"));
                return response;
            case "alipay.trade.cancel":
                response.put("retry_flag", "N");
                response.put("action", "TRADE_SUCCESS".equals(trade.get("trade_status")) ? "refund" : "close");
                trade.put("trade_status", "TRADE_CLOSED");
                return response;
            case "alipay.trade.refund":
                BigDecimal refunded = trade.getBigDecimal("refunded").add(new BigDecimal(biz.getString("refund_amount")));
                if (!"TRADE_SUCCESS".equals(trade.get("trade_status")) || refunded.compareTo(trade.getBigDecimal("total_amount")) > 0) {
                    return failure("40004", "Business Failed", "ACQ.REFUND_AMT_NOT_EQUAL_TOTAL");
                }
                trade.put("refunded", refunded);
                trade.getJSONObject("refunds").put(biz.getString("out_request_no"), biz.getString("refund_amount"));
                response.put("refund_fee", refunded.setScale(2).toPlainString());
                response.put("fund_change", "Y");
                return response;
            case "alipay.trade.fastpay.refund.query":
                String refund = trade.getJSONObject("refunds").getString(biz.getString("out_request_no"));
                if (refund == null) {
                    return failure("40004", "Business Failed", "ACQ.TRADE_NOT_EXIST");
                }
                response.put("out_request_no", biz.getString("out_request_no"));
                response.put("refund_amount", refund);
                response.put("refund_status", "REFUND_SUCCESS");
                response.put("trade_status", trade.get("trade_status"));
                return response;
            default:
                return failure("40004", "Business Failed", "ACQ.INVALID_METHOD");
        }
    }

    private static JSONObject success(JSONObject trade) {
        JSONObject response = new JSONObject();
        response.put("code", "10000");
        response.put("msg", "Success");
        response.put("out_trade_no", trade.get("out_trade_no"));
        response.put("trade_no", trade.get("trade_no"));
        response.put("total_amount", trade.get("total_amount"));
        return response;
    }

    private static JSONObject failure(String code, String msg, String subCode) {
        JSONObject response = new JSONObject();
        response.put("code", code);
        response.put("msg", msg);
        response.put("sub_code", subCode);
        return response;
    }
}
