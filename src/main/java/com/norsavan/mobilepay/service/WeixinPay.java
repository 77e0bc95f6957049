/*
 * Runs one Weixin payment operation end to end. runFunction maps the method name to an interface
 * path and a parameter set, then adds the account fields and a random nonce. It signs the sorted
 * map, posts it as XML to the store's wxpayurl and parses the flat XML reply. doSerivce is the
 * public entry and only adds a closing log line. A reply counts as success only when both
 * return_code and result_code are SUCCESS; then pays, paid queries, cancels and refunds also yield
 * a PaymentRecords JSON. The only shared state is the static method map, which is filled once and
 * then only read.
 */
package com.norsavan.mobilepay.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norsavan.mobilepay.model.MobileParameter;
import com.norsavan.mobilepay.model.PaymentRecords;
import com.norsavan.mobilepay.utils.AlipayHttpClient;
import com.norsavan.mobilepay.utils.Util;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeixinPay {

    private static final Logger logger = LoggerFactory.getLogger(WeixinPay.class);

    //微信支付
    private static final int WXPAYTYPE = 2;

    /**
     * Codes written to PaymentRecords.payStatus, following the 0/1/2 meaning noted on that field.
     */
    private static final int PAYSTATUS = 0; //支付成功
    private static final int REVERSESTATUS = 1; //支付撤销（取消）
    private static final int REFUNDSTATUS = 2; //支付退款

    /**
     * Compared against return_code and result_code, and against trade_state to tell a paid order
     * in a query.
     */
    private static final String SUCCESS = "SUCCESS";

    /**
     * Maps method name to a description that is used only in log lines. An unknown method logs
     * null here and is rejected later by runFunction's switch.
     */
    private static final Map<String, String> methodMap = new HashMap<>();
    static {
        methodMap.put("payTrade", "微信刷卡支付接口");
        methodMap.put("queryTrade", "微信订单查询");
        methodMap.put("cancelTrade", "微信撤销订单");
        methodMap.put("precreateTrade", "微信统一下单（扫码支付）");
        methodMap.put("refundTrade", "微信申请退款");
        methodMap.put("refundQuery", "微信退款查询");
    }

    /**
     * Delegates to runFunction and logs the description together with the result msg. Exceptions
     * from the host lookup, the HTTP call or XML parsing propagate to the caller unchanged.
     */
    public static Map<String, Object> doSerivce(MobileParameter mp) throws Exception {

        Map<String, Object> map = runFunction(mp);
        logger.info("微信调用结束--->" + methodMap.get(mp.getMethod()) + "--->" + map.get("msg"));
        return map;
    }

    private static Map<String, Object> runFunction(MobileParameter mp) throws Exception {
        logger.info("微信调用开始--->" + methodMap.get(mp.getMethod()) + "--->门店编号：" + mp.getPosNo() + "，参数：" + mp.getBizContent());
        Map<String, Object> map = new HashMap<>();

        String method = mp.getMethod();
        String bizcontent = mp.getBizContent();
        // An empty bizContent becomes an empty object, so every getString below yields null.
        // TreeMap accepts null values, and sign and toXml both skip them.
        JSONObject requestJson = StringUtils.isEmpty(bizcontent) ? new JSONObject() : JSONObject.parseObject(bizcontent);

        //按ASCII码排序的请求参数
        SortedMap<String, String> params = new TreeMap<>();
        //接口路径
        String path;
        // A null method throws NullPointerException at this switch instead of reaching the default
        // branch.
        switch (method) {
            case "payTrade":
                path = "pay/micropay";
                params.put("body", mp.getWxname());
                params.put("out_trade_no", requestJson.getString("out_trade_no"));
                // total_amount arrives in yuan, and changeY2F turns "12.30" into "1230" fen. A
                // missing amount, or one with more than two decimals, makes it throw.
                params.put("total_fee", Util.changeY2F(requestJson.getString("total_amount")));
                params.put("auth_code", requestJson.getString("auth_code"));
                // Sends this server's own resolved address. If the lookup fails,
                // UnknownHostException leaves runFunction.
                params.put("spbill_create_ip", InetAddress.getLocalHost().getHostAddress());
                break;
            case "queryTrade":
                path = "pay/orderquery";
                params.put("out_trade_no", requestJson.getString("out_trade_no"));
                break;
            case "cancelTrade":
                path = "secapi/pay/reverse";
                params.put("out_trade_no", requestJson.getString("out_trade_no"));
                break;
            case "precreateTrade":
                path = "pay/unifiedorder";
                // Unlike payTrade, the amount here is read from total_fee, still in yuan. The
                // caller supplies body and notify_url, and a successful reply's code_url is handed
                // back.
                params.put("trade_type", "NATIVE");
                params.put("out_trade_no", requestJson.getString("out_trade_no"));
                params.put("total_fee", Util.changeY2F(requestJson.getString("total_fee")));
                params.put("body", requestJson.getString("body"));
                params.put("notify_url", requestJson.getString("notify_url"));
                params.put("spbill_create_ip", InetAddress.getLocalHost().getHostAddress());
                break;
            case "refundTrade":
                path = "secapi/pay/refund";
                params.put("out_trade_no", requestJson.getString("out_trade_no"));
                // The caller's out_request_no becomes the refund number, and refundQuery looks the
                // refund up by the same key.
                params.put("out_refund_no", requestJson.getString("out_request_no"));
                params.put("total_fee", Util.changeY2F(requestJson.getString("total_amount")));
                params.put("refund_fee", Util.changeY2F(requestJson.getString("refund_amount")));
                break;
            case "refundQuery":
                path = "pay/refundquery";
                params.put("out_refund_no", requestJson.getString("out_request_no"));
                break;
            // Unknown methods return code "1" before any signing or network call.
            default:
                map.put("code", "1");
                map.put("msg", "不识别的请求");
                return map;
        }
        // These fields are added after the switch so that every method carries them. The nonce is
        // a fresh 32-hex-character UUID without dashes on each call.
        params.put("appid", mp.getWxappid());
        params.put("mch_id", mp.getWxstoreid());
        params.put("sub_mch_id", mp.getWxsubmchid());
        params.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        // The signature must be computed before it is inserted: sign() ignores any sign entry, and
        // toXml then emits sign along with the other fields.
        params.put("sign", sign(params, mp.getWxkey()));

        String xml = toXml(params);
        logger.info("微信请求参数--->" + xml);
        // path is appended directly to wxpayurl with no separator, so the stored URL must end in a
        // slash. The body goes out as text/xml in UTF-8.
        String result = AlipayHttpClient.post(mp.getWxpayurl() + path, new StringEntity(xml, ContentType.create("text/xml", StandardCharsets.UTF_8)));
        logger.info("微信返回结果--->" + result);
        // A reply that is not XML makes parseXml throw, so no result map is returned.
        Map<String, String> response = parseXml(result);
        map.put("weixin", response);
        if (SUCCESS.equals(response.get("return_code")) && SUCCESS.equals(response.get("result_code"))) {
            map.put("code", "0");
            map.put("msg", "操作成功！");
            if ("queryTrade".equals(method)) {
                map.put("trade_status", response.get("trade_state"));
            } else if ("refundQuery".equals(method)) {
                // Only the first indexed refund status, refund_status_0, is reported.
                map.put("trade_status", response.get("refund_status_0"));
            } else if ("precreateTrade".equals(method)) {
                map.put("code_url", response.get("code_url"));
            }
            //交易流水：支付、已支付的查询、撤销、退款
            Integer payStatus = null;
            // A query counts as a payment only when trade_state is SUCCESS, so other states
            // produce no record. precreateTrade and refundQuery never produce one.
            if ("payTrade".equals(method) || ("queryTrade".equals(method) && SUCCESS.equals(response.get("trade_state")))) {
                payStatus = PAYSTATUS;
            } else if ("cancelTrade".equals(method)) {
                payStatus = REVERSESTATUS;
            } else if ("refundTrade".equals(method)) {
                payStatus = REFUNDSTATUS;
            }
            if (payStatus != null) {
                PaymentRecords paymentRecords = paymentRecords(requestJson, mp.getOgnid(), response);
                paymentRecords.setPayStatus(payStatus);
                //微信金额单位为分
                String fee = response.get(payStatus == REFUNDSTATUS ? "refund_fee" : "total_fee");
                if (fee != null) {
                    paymentRecords.setAmount(new BigDecimal(fee));
                }
                logger.info("微信交易记录：" + JSON.toJSONString(paymentRecords));
                // The record is stored as a JSON string, not as an object.
                map.put("paymentAccount", JSON.toJSONString(paymentRecords));
            }
        } else {
            // The failure code prefers the business err_code and falls back to return_code, and
            // msg likewise prefers err_code_des over return_msg. So a reply with return_code
            // SUCCESS but another result_code reports err_code.
            map.put("code", response.containsKey("err_code") ? response.get("err_code") : response.get("return_code"));
            map.put("msg", response.containsKey("err_code_des") ? response.get("err_code_des") : response.get("return_msg"));
        }
        return map;
    }

    /**
     * 签名：排序后非空的k=v用&连接，末尾加&key=密钥，MD5后转大写
     */
    private static String sign(SortedMap<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The caller must pass a SortedMap so the string is built in ascending key order. The
            // entries skipped here, empty values, must be the same ones toXml omits, or the signed
            // and sent fields would differ.
            if (StringUtils.isNotEmpty(entry.getValue()) && !"sign".equals(entry.getKey())) {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }
        sb.append("key=").append(key);
        return DigestUtils.md5Hex(sb.toString()).toUpperCase();
    }

    /**
     * Emits a flat <xml> element with one child per non-empty entry, in key order: exactly the
     * entries sign() covered.
     */
    private static String toXml(SortedMap<String, String> params) {
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (StringUtils.isNotEmpty(entry.getValue())) {
                xml.append("<").append(entry.getKey()).append(">").append(entry.getValue()).append("</").append(entry.getKey()).append(">");
            }
        }
        return xml.append("</xml>").toString();
    }

    /**
     * Reads only the root's direct element children into a name to text map. Nested elements
     * collapse to their text content, and a repeated name keeps the last value.
     */
    private static Map<String, String> parseXml(String xml) throws Exception {
        Map<String, String> map = new HashMap<>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                map.put(node.getNodeName(), node.getTextContent());
            }
        }
        return map;
    }

    /**
     * Builds a record from the request and the reply. billno prefers the caller's out_bill_no and
     * falls back to out_trade_no, while paybillno is always out_trade_no and trade_no is
     * transaction_id. paytime is time_end or, when that is missing, the current time as
     * yyyyMMddHHmmss. payStatus and amount are left for runFunction to fill.
     */
    private static PaymentRecords paymentRecords(JSONObject requestJson, Integer ognid, Map<String, String> response) {
        PaymentRecords pay = new PaymentRecords();
        pay.setPid(UUID.randomUUID().toString().replace("-", ""));
        pay.setPaytype(WXPAYTYPE);
        pay.setOgnid(ognid);
        pay.setPaydesc(requestJson.getInteger("pay_type_info"));
        pay.setBillno(StringUtils.isNotEmpty(requestJson.getString("out_bill_no")) ? requestJson.getString("out_bill_no") : requestJson.getString("out_trade_no"));
        pay.setPaybillno(requestJson.getString("out_trade_no"));
        pay.setTrade_no(response.get("transaction_id"));
        pay.setPaytime(response.containsKey("time_end") ? response.get("time_end") : new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        pay.setCreatedate(new Date());
        return pay;
    }
}
