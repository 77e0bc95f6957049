package stubs;

import com.alibaba.fastjson.JSONObject;
import com.norsavan.mobilepay.utils.aomipayutil.SignUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the Aomi payment server, not Aomi's server: it answers /th/getId and the four
 * form-encoded calls of the aomipayutil classes, checks their MD5withRSA sign with the merchant
 * public key it is given and keeps orders and refunds in memory.
 */
public class AomiServer extends StubServer {

    private final String publicKey;
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Map<String, JSONObject> refunds = new HashMap<>();
    private int sequence;

    public AomiServer(String publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    protected String answer(String path, String body) throws Exception {
        if ("/th/getId".equals(path)) {
            JSONObject id = new JSONObject();
            id.put("id", "AM" + (++sequence));
            return success(id);
        }
        Map<String, String> params = form(body);
        boolean signed;
        try {
            signed = SignUtils.verify(signContent(params), params.get("sign"), publicKey);
        } catch (Exception e) {
            signed = false;
        }
        if (!signed) {
            return failure("SIGN_ERROR", "签名验证失败");
        }
        switch (path) {
            case "/th/qrOrder":
                JSONObject order = new JSONObject();
                order.put("merchantOrderId", params.get("merchantOrderId"));
                order.put("payStatusEnum", "PAY_SUCC");
                order.put("totalAmount", Long.parseLong(params.get("totalAmt")));
                //付款码以1开头为微信，其余为支付宝
                order.put("payChannel", params.get("qrcode").startsWith("1") ? "WECHATPAY" : "ALIPAY");
                order.put("payTxnId", "TXN" + (++sequence));
                order.put("traceNo", params.get("traceNo"));
                order.put("refunded", 0L);
                orders.put(params.get("merchantOrderId"), order);
                return success(order);
            case "/th/queryOrderResult":
                order = orders.get(params.get("merchantOrderId"));
                return order == null ? failure("ORDER_NOT_EXIST", "订单不存在") : success(order);
            case "/th/applyRefund":
                order = orders.get(params.get("oriMerchantOrderId"));
                if (order == null) {
                    return failure("ORDER_NOT_EXIST", "订单不存在");
                }
                long refunded = order.getLongValue("refunded") + Long.parseLong(params.get("refundAmount"));
                if (refunded > order.getLongValue("totalAmount")) {
                    return failure("REFUND_AMOUNT_EXCEEDED", "退款金额超出订单金额");
                }
                order.put("refunded", refunded);
                JSONObject refund = new JSONObject();
                refund.put("merchantRefundNo", params.get("merchantRefundNo"));
                refund.put("oriMerchantOrderId", params.get("oriMerchantOrderId"));
                refund.put("refundAmount", Long.parseLong(params.get("refundAmount")));
                refund.put("refundStatusEnum", "REFUND_SUCC");
                refunds.put(params.get("merchantRefundNo"), refund);
                return success(refund);
            case "/th/queryRefundResult":
                refund = refunds.get(params.get("merchantRefundNo"));
                return refund == null ? failure("REFUND_NOT_EXIST", "退款单不存在") : success(refund);
            default:
                return failure("METHOD_NOT_EXIST", "接口不存在");
        }
    }

    private static String success(JSONObject data) {
        JSONObject detailMsg = new JSONObject(new HashMap<>(data));
        detailMsg.remove("refunded");
        JSONObject answer = new JSONObject();
        answer.put("resultCode", "0");
        answer.put("detailMsg", detailMsg);
        return answer.toJSONString();
    }

    private static String failure(String businessCode, String businessNote) {
        JSONObject businessMsg = new JSONObject();
        businessMsg.put("businessCode", businessCode);
        businessMsg.put("businessNote", businessNote);
        JSONObject answer = new JSONObject();
        answer.put("resultCode", "1");
        answer.put("businessMsg", businessMsg);
        return answer.toJSONString();
    }
}
