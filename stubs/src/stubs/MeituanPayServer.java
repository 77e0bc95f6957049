package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in of the Meituan pay server that Alipay.java reaches on payment channel 1, not Meituan's
 * server: JSON over HTTPS, sign checked as SHA-256 of the sorted pairs plus &key= and the key it is
 * given (the store's aliappkey), orders kept in memory.
 */
public class MeituanPayServer extends StubServer {

    private final String key;
    private final Map<String, JSONObject> orders = new HashMap<>();
    private int sequence;

    public MeituanPayServer(String key) {
        this.key = key;
    }

    @Override
    protected String answer(String path, String body) {
        JSONObject request = JSON.parseObject(body);
        if (!DigestUtils.sha256Hex(signContent(request) + "&key=" + key).equals(request.getString("sign"))) {
            return failure("SIGN_ERROR", "签名验证失败");
        }
        String outTradeNo = request.getString("outTradeNo");
        if ("/api/pay/micropay".equals(path) || "/api/precreate".equals(path)) {
            JSONObject order = new JSONObject();
            order.put("outTradeNo", outTradeNo);
            order.put("tradeNo", "MT" + (++sequence));
            order.put("totalFee", request.getIntValue("totalFee"));
            order.put("refunds", new JSONObject());
            if ("/api/pay/micropay".equals(path)) {
                order.put("orderStatus", "ORDER_SUCCESS");
                order.put("payTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            } else {
                order.put("orderStatus", "ORDER_NEW");
                order.put("qrCode", "meituan-stub://qr/" + order.getString("tradeNo"));
            }
            orders.put(outTradeNo, order);
            return success(order);
        }
        JSONObject order = orders.get(outTradeNo);
        if (order == null) {
            return failure("ORDER_NOT_EXIST", "订单不存在");
        }
        switch (path) {
            case "/api/pay/query":
                return success(order);
            case "/api/cancel":
                order.put("orderStatus", "ORDER_CLOSE");
                return success(order);
            case "/api/refund":
                int refunded = order.getIntValue("refunded") + request.getIntValue("refundFee");
                String status = order.getString("orderStatus");
                if (!("ORDER_SUCCESS".equals(status) || "ORDER_PART_REFUND".equals(status)) || refunded > order.getIntValue("totalFee")) {
                    return failure("REFUND_FEE_INVALID", "退款金额超出可退金额");
                }
                order.put("refunded", refunded);
                order.put("orderStatus", refunded == order.getIntValue("totalFee") ? "ORDER_ALL_REFUND" : "ORDER_PART_REFUND");
                order.getJSONObject("refunds").put(request.getString("refundNo"), request.getIntValue("refundFee"));
                JSONObject refund = new JSONObject();
                refund.put("outTradeNo", outTradeNo);
                refund.put("refundNo", request.getString("refundNo"));
                refund.put("refundFee", request.getIntValue("refundFee"));
                return success(refund);
            case "/api/refund/query":
                Integer refundFee = order.getJSONObject("refunds").getInteger(request.getString("refundNo"));
                if (refundFee == null) {
                    return failure("REFUND_NOT_EXIST", "退款单不存在");
                }
                JSONObject result = new JSONObject();
                result.put("outTradeNo", outTradeNo);
                result.put("refundNo", request.getString("refundNo"));
                result.put("refundFee", refundFee);
                //退款单成功
                result.put("orderStatus", "ORDER_SUCCESS");
                result.put("orderRefundStatus", "REFUND_SUCCESS");
                return success(result);
            default:
                return failure("METHOD_NOT_EXIST", "接口不存在");
        }
    }

    private static String success(JSONObject data) {
        JSONObject answer = new JSONObject(new HashMap<>(data));
        answer.remove("refunds");
        answer.put("status", "SUCCESS");
        return answer.toJSONString();
    }

    private static String failure(String errCode, String errMsg) {
        JSONObject answer = new JSONObject();
        answer.put("status", "FAIL");
        answer.put("errCode", errCode);
        answer.put("errMsg", errMsg);
        return answer.toJSONString();
    }
}
