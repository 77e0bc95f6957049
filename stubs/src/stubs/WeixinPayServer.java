/*
 * Unlike WeChat Pay v2, whose answers carry nonce_str and sign, which also accepts HMAC-SHA256
 * signing and whose /secapi calls need the merchant's client certificate, these answers are
 * unsigned, the sign is always checked as MD5, and no certificate is asked for.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in of the WeChat Pay v2 server, not WeChat's server: XML in and out, sign checked as the
 * upper-case MD5 of the sorted pairs plus &key= and the key it is given (the store's wxkey),
 * orders and refunds kept in memory.
 */
public class WeixinPayServer extends StubServer {

    private final String key;
    private final Map<String, Map<String, String>> orders = new HashMap<>();
    private final Map<String, Map<String, String>> refunds = new HashMap<>();
    private int sequence;

    public WeixinPayServer(String key) {
        this.key = key;
    }

    @Override
    protected String answer(String path, String body) throws Exception {
        Map<String, String> request = new HashMap<>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                request.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
            }
        }
        if (!DigestUtils.md5Hex(signContent(request) + "&key=" + key).toUpperCase().equals(request.get("sign"))) {
            Map<String, String> fail = new TreeMap<>();
            fail.put("return_code", "FAIL");
            fail.put("return_msg", "签名错误");
            return xml(fail);
        }
        String outTradeNo = request.get("out_trade_no");
        Map<String, String> order = orders.get(outTradeNo);
        switch (path) {
            case "/pay/micropay":
            case "/pay/unifiedorder":
                order = new TreeMap<>();
                order.put("out_trade_no", outTradeNo);
                order.put("total_fee", request.get("total_fee"));
                order.put("refunded", "0");
                if ("/pay/micropay".equals(path)) {
                    order.put("trade_state", "SUCCESS");
                    order.put("transaction_id", "4200" + String.format("%08d", ++sequence));
                    order.put("time_end", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                } else {
                    order.put("trade_state", "NOTPAY");
                }
                orders.put(outTradeNo, order);
                Map<String, String> answer = success(order);
                if ("/pay/unifiedorder".equals(path)) {
                    answer.put("trade_type", "NATIVE");
                    answer.put("prepay_id", "wx" + (++sequence));
                    answer.put("code_url", "weixin://wxpay/bizpayurl?pr=" + answer.get("prepay_id"));
                }
                return xml(answer);
            case "/pay/refundquery":
                // WeChat's refund query also finds refunds by out_trade_no, transaction_id or
                // refund_id; here only out_refund_no is looked up, and each record lists a single
                // refund.
                Map<String, String> refund = refunds.get(request.get("out_refund_no"));
                return xml(refund == null ? error("REFUNDNOTEXIST", "退款订单查询失败") : success(refund));
            default:
                break;
        }
        if (order == null) {
            return xml(error("ORDERNOTEXIST", "此交易订单号不存在"));
        }
        switch (path) {
            case "/pay/orderquery":
                return xml(success(order));
            case "/secapi/pay/reverse":
                order.put("trade_state", "REVOKED");
                Map<String, String> answer = success(new HashMap<>());
                answer.put("recall", "N");
                return xml(answer);
            case "/secapi/pay/refund":
                long refunded = Long.parseLong(order.get("refunded")) + Long.parseLong(request.get("refund_fee"));
                if (!"SUCCESS".equals(order.get("trade_state")) && !"REFUND".equals(order.get("trade_state"))
                        || refunded > Long.parseLong(order.get("total_fee"))) {
                    return xml(error("INVALID_REQUEST", "订单未支付或退款金额超出可退金额"));
                }
                order.put("refunded", String.valueOf(refunded));
                order.put("trade_state", "REFUND");
                Map<String, String> refundRecord = new TreeMap<>();
                refundRecord.put("out_trade_no", outTradeNo);
                refundRecord.put("transaction_id", order.get("transaction_id"));
                refundRecord.put("total_fee", order.get("total_fee"));
                refundRecord.put("refund_count", "1");
                refundRecord.put("out_refund_no_0", request.get("out_refund_no"));
                refundRecord.put("refund_fee_0", request.get("refund_fee"));
                refundRecord.put("refund_status_0", "SUCCESS");
                refunds.put(request.get("out_refund_no"), refundRecord);
                answer = success(order);
                answer.put("out_refund_no", request.get("out_refund_no"));
                answer.put("refund_id", "5030" + (++sequence));
                answer.put("refund_fee", request.get("refund_fee"));
                return xml(answer);
            default:
                return xml(error("INVALID_REQUEST", "接口不存在"));
        }
    }

    private static Map<String, String> success(Map<String, String> data) {
        Map<String, String> answer = new TreeMap<>(data);
        answer.remove("refunded");
        answer.put("return_code", "SUCCESS");
        answer.put("result_code", "SUCCESS");
        return answer;
    }

    private static Map<String, String> error(String errCode, String errCodeDes) {
        Map<String, String> answer = new TreeMap<>();
        answer.put("return_code", "SUCCESS");
        answer.put("result_code", "FAIL");
        answer.put("err_code", errCode);
        answer.put("err_code_des", errCodeDes);
        return answer;
    }

    private static String xml(Map<String, String> answer) {
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> entry : answer.entrySet()) {
            if (entry.getValue() != null) {
                xml.append("<").append(entry.getKey()).append(">").append(entry.getValue()).append("</").append(entry.getKey()).append(">");
            }
        }
        return xml.append("</xml>").toString();
    }
}
