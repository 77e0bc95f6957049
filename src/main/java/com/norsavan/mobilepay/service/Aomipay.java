/*
 * Sends one of four Aomi requests (pay, pay query, refund, refund query), chosen by the method
 * name in a MobileParameter, and turns the JSON reply into a result map. doSerivce wraps
 * runFunction only to log the outcome. runFunction parses bizContent as JSON, picks the server
 * URL, fills the matching request object, calls its request() and maps resultCode and the detail
 * or business message into code and msg. Before a pay request, createMerchantOrderId asks the
 * server for an order id. A query that reports a finished payment or refund also gets a
 * PaymentRecords from paymentRecords, serialised into the map.
 */
package com.norsavan.mobilepay.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norsavan.mobilepay.model.MobileParameter;
import com.norsavan.mobilepay.model.PaymentRecords;
import com.norsavan.mobilepay.utils.aomipayutil.ApplyRefund;
import com.norsavan.mobilepay.utils.aomipayutil.QrOrder;
import com.norsavan.mobilepay.utils.aomipayutil.QueryOrderResult;
import com.norsavan.mobilepay.utils.aomipayutil.QueryRefundResult;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Aomipay {

    private static final Logger logger = LoggerFactory.getLogger(Aomipay.class);
    //支付宝
    private static final int ALIPAYTYPE = 1;
    //支付
    private static final int PAYSTATUS = 0;
    //退款
    private static final int REFUNDSTATUS = 2;

    /**
     * Maps each supported method name to the description used only in log lines; an unknown method
     * logs null here and is rejected later by the switch default.
     */
    private static final Map<String, String> methodMap = new HashMap<String, String>();

    static  {
        methodMap.put("payTrade", "统一收单交易支付接口");
        methodMap.put("queryTrade", "统一收单线下交易查询");
        methodMap.put("refundTrade", "统一收单交易退款接口");
        methodMap.put("refundQuery", "统一收单交易退款查询");
    }

    /**
     * Exceptions from runFunction are not caught here, so callers such as MobilepayApi must handle
     * them; a null method makes the switch in runFunction throw NullPointerException.
     */
    public static Map<String,Object> doSerivce(MobileParameter mp) {

        Map<String,Object> map = runFunction(mp);
        logger.info("奥觅调用结束--->"+methodMap.get(mp.getMethod())+"--->"+map.get("msg"));
        return map;
    }

    private static Map<String,Object> runFunction(MobileParameter mp) {
        logger.info("奥觅调用开始--->"+methodMap.get(mp.getMethod())+"--->门店编号："+mp.getPosNo()+"，参数："+mp.getBizContent());
        Map<String,Object> map = new HashMap<String,Object>(3);

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String method = mp.getMethod();
        String bizcontent =  mp.getBizContent();
        // An empty or null bizContent becomes an empty object, so later getString calls return
        // null instead of failing.
        JSONObject requestJson = StringUtils.isEmpty(bizcontent)?new JSONObject(): JSONObject.parseObject(bizcontent);

        String appId = mp.getAomiAppId();
        String serverUrl = mp.getAomiServerUrl();

        // Pay and pay-query always use the local server URL; refund and refund-query use it only
        // when pmid is missing or equals 22, otherwise they keep aomiServerUrl. getInteger is
        // tested first because getIntValue turns a missing pmid into 0.
        if("payTrade".equals(method)||"queryTrade".equals(method)||requestJson.getInteger("pmid")==null||requestJson.getIntValue("pmid")==22){
            serverUrl = mp.getAomiLocalServerUrl();
        }

        String privateKey = mp.getAomiPrivateKey();
        String merchantId = mp.getAomiMerchantId();
        String storeId = mp.getAomiStoreId();
        //币种，默认为MOP
        String ccyEnum = "MOP";

        String ret = "";
        //商户订单号
        String merchantOrderId = "";
        //根据不同method属性也就是不同接口，执行不同的操作
        switch (method){
            case "payTrade":
                // The amount is sent in hundredths: total_amount 12.3 gives 12.3*100 =
                // 1230.0000000000002, which Math.round turns into 1230.
                QrOrder qrOrder = new QrOrder();
                qrOrder.setAppId(appId);
                qrOrder.setServerUrl(serverUrl);
                qrOrder.setPrivateKey(privateKey);
                qrOrder.setMerchantId(merchantId);
                qrOrder.setStoreId(storeId);
                //订单超时时间，单位：秒
                qrOrder.setTimeout(300L);
                //金额扩大100倍 取整为long
                qrOrder.setTotalAmt(Math.round(requestJson.getDouble("total_amount") * 100));
                //币种
                qrOrder.setCcyEnum(ccyEnum);
                //二维码
                qrOrder.setQrcode(requestJson.getString("auth_code"));
                //创建订单时间
                qrOrder.setCreateOrderTime(df.format(new Date()));
                //商户订单号给上
                qrOrder.setMerchantOrderId(requestJson.getString("out_trade_no"));
                // Subject is the organisation name from the parameter; traceNo is passed through
                // from the request JSON and echoed back into detailMsg after a successful reply.
                qrOrder.setSubject(mp.getOgnname());
                qrOrder.setTraceNo(requestJson.getString("traceNo"));

                // Asks the server for an order id keyed by auth_code; any failure there yields an
                // empty string rather than an exception.
                merchantOrderId = createMerchantOrderId(serverUrl,requestJson);
                if(StringUtils.isEmpty(merchantOrderId)){
                    //若未从服务器获取到商户订单号,使用传入的商户订单号
                    merchantOrderId = requestJson.getString("out_trade_no");
                }
                // This value overrides the out_trade_no set earlier, so the order goes out under
                // the server-issued id whenever one was returned.
                qrOrder.setMerchantOrderId(merchantOrderId);
                ret = qrOrder.request();

                break;

            case "queryTrade":
                //查询支付状态
                QueryOrderResult queryOrderResult = new QueryOrderResult();
                queryOrderResult.setAppId(appId);
                queryOrderResult.setServerUrl(serverUrl);
                queryOrderResult.setPrivateKey(privateKey);
                queryOrderResult.setMerchantOrderId(requestJson.getString("out_trade_no"));

                queryOrderResult.setPayChannel(requestJson.getString("payChannel"));
                queryOrderResult.setQrcode(requestJson.getString("qrcode"));

                // traceNo keeps the digits after the seventh of the current millisecond time; a
                // 13-digit value such as 1234567890123 yields 890123.
                queryOrderResult.setTraceNo(String.valueOf(System.currentTimeMillis()).substring(7));

                ret = queryOrderResult.request();
                break;
            case "refundTrade":
                //申请退款
                ApplyRefund applyRefund = new ApplyRefund();

                // refund_amount is scaled like the pay amount, so 5.5 becomes 550.
                applyRefund.setAppId(appId);
                applyRefund.setServerUrl(serverUrl);
                applyRefund.setPrivateKey(privateKey);
                // 原支付订单号
                applyRefund.setOriMerchantOrderId(requestJson.getString("out_trade_no"));
                //退款金额，倍率100
                applyRefund.setRefundAmount(Math.round(requestJson.getDouble("refund_amount") * 100));
                //申请退款单号
                applyRefund.setMerchantRefundNo(requestJson.getString("out_request_no"));

                // Only for a missing pmid or pmid 22 are the original payment's channel,
                // transaction id, amount, trace number and QR code read from payResultJson, the
                // pay reply the caller stored as a JSON string; the refund's own traceNo still
                // comes from the request JSON.
                if(requestJson.getInteger("pmid") == null||requestJson.getIntValue("pmid")==22){
                    JSONObject payResultJson = JSONObject.parseObject(requestJson.getString("payResultJson"));

                    //支付渠道
                    applyRefund.setPayChannel(payResultJson.getString("payChannel"));
                    //支付流水号
                    applyRefund.setPayTxnId(payResultJson.getString("payTxnId"));
                    //订单金额
                    applyRefund.setPayTotalAmount(payResultJson.getString("totalAmount"));
                    //事物流水号
                    applyRefund.setTraceNo(requestJson.getString("traceNo"));
                    //原支付订单事物流水号
                    applyRefund.setOriTraceNo(payResultJson.getString("traceNo"));
                    //原支付二维码
                    applyRefund.setQrcode(payResultJson.getString("qrcode"));
                }

                ret = applyRefund.request();

                break;
            case "refundQuery":
                //退款查询
                QueryRefundResult queryRefundResult = new QueryRefundResult();

                queryRefundResult.setAppId(appId);
                queryRefundResult.setServerUrl(serverUrl);
                queryRefundResult.setPrivateKey(privateKey);
                queryRefundResult.setMerchantRefundNo(requestJson.getString("out_request_no"));

                // Unlike the refund request, traceNo here comes from the stored pay reply, and the
                // original order number is that reply's merchantOrderId.
                if(requestJson.getInteger("pmid") == null||requestJson.getIntValue("pmid")==22){
                    JSONObject payResultJson = JSONObject.parseObject(requestJson.getString("payResultJson"));

                    //原支付订单号
                    queryRefundResult.setOriMerchantOrderNo(payResultJson.getString("merchantOrderId"));
                    //支付渠道
                    queryRefundResult.setPayChannel(payResultJson.getString("payChannel"));
                    //原支付二维码
                    queryRefundResult.setQrcode(payResultJson.getString("qrcode"));
                    //事物流水号
                    queryRefundResult.setTraceNo(payResultJson.getString("traceNo"));
                }
                ret = queryRefundResult.request();
                break;
            // An unrecognised method returns before any request is sent, with code "1".
            default:
                map.put("code","1");
                map.put("msg","不识别的请求");
                return map;
        }

        logger.info("奥觅调用[{}],返回[{}]",method,ret);
        // An empty reply counts as failure with code "1"; a non-empty one is parsed, and
        // resultCode "0" means success.
        if(StringUtils.isNotEmpty(ret)){
            JSONObject resultJson = JSONObject.parseObject(ret);
            if("0".equals(resultJson.getString("resultCode"))){
                map.put("code","0");
                map.put("msg","操作成功！");
                // detailMsg is enriched in place with the traceNo and QR code the caller sent: for
                // pay the QR code comes from auth_code, for query from qrcode. The caller gets
                // them back under the aomi key.
                JSONObject detailMsg = resultJson.getJSONObject("detailMsg");
                if("payTrade".equals(method)||"queryTrade".equals(method)){
                    detailMsg.put("traceNo",requestJson.getString("traceNo"));
                    if("payTrade".equals(method)){
                        detailMsg.put("qrcode",requestJson.getString("auth_code"));
                    }else{
                        detailMsg.put("qrcode",requestJson.getString("qrcode"));
                    }
                }
                if("bizJson".equals(method)){
                    detailMsg.put("traceNo",requestJson.getString("traceNo"));
                }
                map.put("aomi",detailMsg);
                // 支付交易流水
                if(("queryTrade".equals(method))&&("PAY_SUCC".equals(detailMsg.getString("payStatusEnum")))){
                    // Only a pay query that reports PAY_SUCC records a payment, with status 0; pay
                    // and refund calls themselves never create a record.
                    PaymentRecords pay = paymentRecords(requestJson,mp.getOgnid(),PAYSTATUS);
                    // totalAmount comes back in hundredths and is divided by 100 exactly, so 1230
                    // becomes 12.3.
                    pay.setAmount(new BigDecimal(detailMsg.getLong("totalAmount")).divide(new BigDecimal(100)));
                    logger.info("奥觅支付交易记录："+JSONObject.toJSONString(pay));
                    // The record is handed back as a JSON string under paymentAccount, not as an
                    // object.
                    map.put("paymentAccount",JSON.toJSONString(pay));
                } else if(("refundQuery".equals(method))&&("REFUND_SUCC".equals(detailMsg.getString("refundStatusEnum")))){
                    // 退款交易流水
                    PaymentRecords pr = paymentRecords(requestJson,mp.getOgnid(),REFUNDSTATUS);
                    // A refund query reporting REFUND_SUCC records the refund with status 2, using
                    // the same hundredths conversion on refundAmount.
                    pr.setAmount(new BigDecimal(detailMsg.getLong("refundAmount")).divide(new BigDecimal(100)));
                    logger.info("奥觅支付余款记录："+JSONObject.toJSONString(pr));
                    map.put("paymentAccount",JSON.toJSONString(pr));
                }
            }else{
                // On a non-zero resultCode, the provider's businessCode and businessNote become
                // code and msg.
                JSONObject businessMsg = resultJson.getJSONObject("businessMsg");
                map.put("code",businessMsg.getString("businessCode"));
                map.put("msg",businessMsg.getString("businessNote"));
            }
        }else{
            map.put("code","1");
            map.put("msg","操作失败");
        }

        return map;
    }

    /**
     * 从服务器获取商户订单号，失败时返回空串
     */
    private static String createMerchantOrderId(String serverUrl, JSONObject requestJson) {
        // A fresh default client is created per call and closed by try-with-resources.
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            String baseUrl = serverUrl + "/th/getId?qrcode="+requestJson.getString("auth_code");
            logger.info(String.format("请求澳觅获取商户订单号URL: %s", baseUrl));
            HttpResponse response = httpclient.execute(new HttpGet(baseUrl));
            String returnStr =  EntityUtils.toString(response.getEntity(), "UTF-8");
            logger.info(String.format("请求澳觅获取商户订单号返回值: %s", returnStr));
            // Every failure path ends in an empty string, which the caller treats as no id: an
            // empty body, a non-zero resultCode, a missing detailMsg, or any exception including
            // network errors.
            if(StringUtils.isEmpty(returnStr)){
                return "";
            }
            JSONObject resultJson = JSONObject.parseObject(returnStr);
            if(!"0".equals(resultJson.getString("resultCode"))){
                return "";
            }

            JSONObject detailMsg = resultJson.getJSONObject("detailMsg");
            if(null == detailMsg){
                return "";
            }
            // A detailMsg without id returns null, which the caller's isEmpty check also treats as
            // no id.
            return detailMsg.getString("id");

        } catch (Exception e) {
            logger.info("请求澳觅接口异常", e);
        }
        return "";
    }

    /**
     * Builds the common part of a pay or refund record; the caller sets the amount afterwards. pid
     * is a random UUID with its dashes removed, giving 32 hex characters. pay_type_info becomes 0
     * when absent because getIntValue is used.
     */
    private static PaymentRecords paymentRecords(JSONObject requestJson,int ognid,int paystatus) {
        PaymentRecords pay = new PaymentRecords();
        pay.setPid(UUID.randomUUID().toString().replace("-", ""));
        pay.setPayStatus(paystatus);
        pay.setPaytype(ALIPAYTYPE);// 支付方式 1-支付宝
        pay.setOgnid(ognid);
        pay.setPaydesc(requestJson.getIntValue("pay_type_info"));//支付详情
        pay.setBillno(requestJson.getString("out_bill_no"));//订单号外键
        pay.setPaybillno(requestJson.getString("out_trade_no"));
        pay.setCreatedate(new Date());
        return pay;
    }

    /**
     * Runs a sample pay request straight through runFunction, so the completion log in doSerivce
     * is skipped; server URLs and keys are left unset on the parameter.
     */
    public static  void main(String[] args) {
        MobileParameter mp = new MobileParameter ();
        mp.setOgnid ( 3 );
        mp.setOgnname ( "阿斯顿" );
        mp.setMethod ( "payTrade" );
        JSONObject  requestJson = new JSONObject();
        requestJson.put ( "total_amount","12.3" );
        requestJson.put ( "auth_code","33333333" );
        requestJson.put ( "out_trade_no","123" );
        mp.setBizContent ( requestJson.toJSONString () );

        Map<String,Object> map = runFunction ( mp );
        System.out.println ( "返回:"+JSONObject.toJSONString( map ) );
    }
}
