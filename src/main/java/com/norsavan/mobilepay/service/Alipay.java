/*
 * Takes one mobile-payment request and sends it either to the Alipay open API, as RSA-signed
 * parameters, or to the Meituan channel, as a SHA-256-signed JSON body, then turns the reply into
 * a flat result map. doSerivce calls runFunction, which checks the store id and name, parses
 * bizContent into reqMap, chooses the channel from alipaymentchannel, renames Alipay method names
 * to Meituan ones when that channel is chosen, and dispatches on the method name. Each Alipay
 * branch builds biz_content with a small JSON helper, builds the canonical sign string, signs it,
 * posts it and reads the "<method>_response" node. Each Meituan branch builds a sorted parameter
 * map, signs it and posts it through meituanhttpsRequest. Successful pay, cancel and refund calls,
 * and paid order queries, also put a serialized PaymentRecords entry under "paymentAccount".
 */
package com.norsavan.mobilepay.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsavan.mobilepay.model.MobileParameter;
import com.norsavan.mobilepay.model.PaymentRecords;
import com.norsavan.mobilepay.utils.AlipayHttpClient;
import com.norsavan.mobilepay.utils.Base64;
import com.norsavan.mobilepay.utils.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and every request builds its own maps and ObjectMapper instances. The
 * only shared state is the logger and methodMap, which the static block fills once and later code
 * only reads.
 */
public class Alipay {

    private static final Logger logger = LoggerFactory.getLogger(Alipay.class);

    //美团支付
    private static final int MTALIPAYTYPE = 9;
    //支付宝支付
    private static final int ALIPAYTYPE = 1;

    /**
     * Values written to PaymentRecords.payStatus: 0 in the pay and paid-query branches, 1
     * (REVERSESTATUS) in the cancel branches and 2 (REFUNDSTATUS) in the refund branches; the
     * paytype constants above separate direct Alipay records (1) from Meituan-channel records (9).
     */
    private static final int PAYSTATUS = 0; //支付成功
    private static final int REVERSESTATUS = 1; //支付撤销（取消）
    private static final int REFUNDSTATUS = 2; //支付退款

    
    /**
     * Maps an incoming method name to a readable label used only in log lines. Lookups use the
     * name as the caller sent it, so a Meituan-channel payTrade still logs the payTrade label, and
     * an unknown name logs "null" through string concatenation.
     */
    private static final Map<String, String> methodMap = new HashMap<>();
    static {
    	methodMap.put("payTrade", "统一收单交易支付接口");
    	methodMap.put("queryTrade", "统一收单线下交易查询");
    	methodMap.put("cancelTrade", "统一收单交易撤销接口");
    	methodMap.put("precreateTrade", "统一收单线下交易预创建");
    	methodMap.put("refundTrade", "统一收单交易退款接口");
    	methodMap.put("refundQuery", "统一收单交易退款查询");
    	methodMap.put("meituanPrecreate","美团扫码支付（用户扫商户）接口");
    	methodMap.put("meituanPayMicropay","美团刷卡支付（商户扫用户）接口");
    	methodMap.put("meituanPayQuery","美团订单查询");
    	methodMap.put("meituanCancel","美团订单撤销");
    	methodMap.put("meituanRefund","美团订单退款");
    	methodMap.put("meituanRefundQuery","美团退款订单查询");
    }
    
    /**
     * Alipay pay request.
     */
    public static Map<String, Object> doSerivce(MobileParameter mobileParameter) throws Exception {

        // Only the "rightSign" entry is read. Every result map, success or failure, gets this same
        // fixed value under "sign".
        Map<String, Object> signMap = new HashMap<>();
        signMap.put("code", "0");
        signMap.put("msg", "操作成功！");
        signMap.put("rightSign", "sfsfsdfsdfsfsdfsd");

        // runFunction returns a new mutable HashMap on every path, including its early validation
        // returns, so the put below always works. Parse errors from bizContent or from a gateway
        // reply are thrown out of this method rather than turned into a code.
        Map<String, Object> resultMap = runFunction(mobileParameter);

        // Added after runFunction returns, so early-return error maps such as "ognid为空" carry the
        // "sign" key too.
        resultMap.put("sign", signMap.get("rightSign").toString());
        
		logger.info("支付宝调用结束--->" + methodMap.get(mobileParameter.getMethod()) +  "--->" + resultMap.get("msg"));

        return resultMap;
    }

    /**
     * Builds, signs and sends one gateway call and normalizes the answer. In the result, "code" is
     * "0" on success, "1" for a local or status-based failure, "ORDER_NEW" for a pending Meituan
     * order, or the gateway's own error code. "msg" is always set, and each branch adds its own
     * keys such as "alipay", "trade_status", "trade_state", "code_url" or "paymentAccount".
     */
    private static Map<String, Object> runFunction(MobileParameter mobileParameter) throws Exception {
    	
    	// Logged before any validation, so rejected requests still leave a start line with the
    	// store number and the raw bizContent.
    	logger.info("支付宝调用开始--->" + methodMap.get(mobileParameter.getMethod()) + "--->门店编号：" + mobileParameter.getPosNo()+"，参数：" +mobileParameter.getBizContent());

        //支付宝或美团支付返回json结果
        Map<String, Object> resultMap = new HashMap<>();
        // One mapper is used for parsing bizContent, parsing every gateway reply and logging the
        // records; the JSON helpers further down create their own.
        ObjectMapper mapper = new ObjectMapper();
        //从请求对象中获取各字段数据
        String json = mobileParameter.getBizContent();
        //判断ognid是否为空
        if(mobileParameter.getOgnid()==null){
            // This null check must come before the line that unboxes getOgnid() into an int, which
            // would otherwise throw a NullPointerException.
            resultMap.put("code", "1");
            resultMap.put("msg", "ognid为空");
            return resultMap;
        }
        //判断ognname是否为空
        if(StringUtils.isEmpty(mobileParameter.getOgnname())){
            // ognname is required here because payTrade and the Meituan builders call toString()
            // on it when they fill subject or body.
            resultMap.put("code", "1");
            resultMap.put("msg", "ognname为空");
            return resultMap;
        }
        //门店ID
        int ognid = mobileParameter.getOgnid();
        //门店名称
        String ognname = mobileParameter.getOgnname();
        //将支付宝签约的ID放入parameter对象中
        String appid = mobileParameter.getAlipayuseid();

        // Alipay common request parameters, all strings. biz_content, method and sign are added
        // per branch, in that order, because the sign is computed over the map after biz_content
        // and method are set. The refund branch also stores ognid here after the post.
        Map<String, String> parameters = new HashMap<>();

        //定义请求xml对象
        String reqXml = null;
        //请求签名
        String sign = null;
        //请求返回结果
        String result = null;
        //biz_content实际请求json字符串
        String bizContent = null;
        //为生成验签字符串预留的对象
        String signStr = null;

        //生成当前事件戳字符串
        //yyyy-MM-dd HH:mm:ss
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The timestamp uses the "yyyy-MM-dd HH:mm:ss" pattern and is signed as part of the
        // request. The same formatter gives the fallback pay time in the payTrade branch.
        String now = formatter.format(new Date());
        // bizContent must be a JSON object; it is parsed for both channels, and invalid JSON
        // throws out of doSerivce. Every branch reads request fields from reqMap, and most add
        // ognid, ognname, merchantId or random to it before building the outgoing request.
        Map<String, Object> reqMap = mapper.readValue(json, Map.class);
        // app_id comes from alipayuseid, the same value the direct path requires to be non-empty
        // and sends as seller_id in payTrade.
        parameters.put("app_id", appid);
        //写定
        parameters.put("charset", "utf-8");
        parameters.put("timestamp", now);
        //写定
        parameters.put("version", "1.0");
        // Only the exact text "SHA256WithRSA" selects RSA2. Anything else, including null, selects
        // RSA. sign() uses the same field and the same test to choose between SHA256WithRSA and
        // SHA1WithRSA, so sign_type and the real algorithm stay matched.
        if(mobileParameter!=null &&  StringUtils.equals(mobileParameter.getAlipaytimeoutsign(),"SHA256WithRSA")){
            parameters.put("sign_type", "RSA2");
        }else{
            parameters.put("sign_type", "RSA");
        }
        //请求的方法名称，美团通道时转换为美团接口
        String method = mobileParameter.getMethod();
        // A channel value of 1 selects Meituan; null or any other value selects direct Alipay. The
        // switch renames five methods. precreateTrade has no mapping, so on channel 1 it still
        // reaches the direct Alipay precreate branch, and meituanPrecreate is reached only when
        // the caller sends that name itself.
        if(mobileParameter.getAlipaymentchannel()!=null && mobileParameter.getAlipaymentchannel()==1){//支付宝美团交易
            //method(方法)转化为美团接口
            switch(method) {//支付宝方法和支付宝美团支付交易接口用统一参数
                case "payTrade": method = "meituanPayMicropay"; break;
                case "queryTrade": method = "meituanPayQuery"; break;
                case "cancelTrade": method = "meituanCancel"; break;
                case "refundTrade": method = "meituanRefund"; break;
                case "refundQuery": method = "meituanRefundQuery"; break;
            }
        }else{//支付宝直连交易
            // Only the direct path checks alipayuseid, because that path signs with it as app_id.
            // Meituan-channel requests pass on without it.
            if(mobileParameter==null || StringUtils.isEmpty(mobileParameter.getAlipayuseid())){
                logger.info("支付宝支付-----------门店尚未与支付宝进行关联，检查mobilepayment表alipayuseid字段数据");
                resultMap.put("code", "1");
                resultMap.put("msg", "门店尚未与支付宝进行关联");
                return resultMap;
            }
        }
        // Dispatches on the possibly renamed method. Names with no case get code "1" and "不识别的请求"
        // from the default branch, and no gateway is called.
        switch(method) {
        case "payTrade":
        	//支付宝直连数据拼接
            //收款支付宝用户ID。 如果该值为空，则默认为商户签约账号对应的支付宝用户ID
            reqMap.put("seller_id", mobileParameter.getAlipayuseid());
            //商户门店编号
            reqMap.put("store_id", mobileParameter.getAlistoreid());
            // payTrade() uses ognname as the order subject, and paymentRecords() needs ognid, so
            // both go into reqMap before the helper runs.
            reqMap.put("ognid", ognid);
            reqMap.put("ognname", ognname);

            // alipayparams must hold JSON object text. payTrade() calls isEmpty() on the parsed
            // map, so "{}" leaves extend_params out of biz_content.
            Map<String, Object> extendparams = mapper.readValue(mobileParameter.getAlipayparams(), Map.class);
            reqMap.put("extend_params", extendparams );
        	//该笔订单允许的最晚付款时间
        	reqMap.put("timeout_express",mobileParameter.getAlipaytimeout());
            //biz_content实际请求json字符串
            bizContent = payTrade(reqMap);
            //写定
            parameters.put("biz_content", bizContent);
            // The method name is set before buildSignStr so that it is part of the signed string.
            // The sign itself is added only after signing, which keeps it out of the signed
            // content.
            parameters.put("method", "alipay.trade.pay");
            signStr = buildSignStr(parameters);
            sign = sign(signStr,mobileParameter);
            parameters.put("sign", sign);
            logger.info("支付宝请求参数--->"+parameters);
            // The reply is read as JSON with a node named after the method, here
            // "alipay_trade_pay_response". Exceptions from the post propagate to the caller.
            result = AlipayHttpClient.post(mobileParameter.getAlipayurl(), parameters);
            logger.info("支付宝返回结果--->"+result);
            Map<String, Object> respMap = mapper.readValue(result, Map.class);
            Map<String, Object> response = (Map<String, Object>) respMap.get("alipay_trade_pay_response");
            // "10000" is the gateway's success code. Any other code, for example "40004", is
            // passed through unchanged as this map's "code".
            if ("10000".equals(response.get("code").toString())) {
                resultMap.put("code" , "0");
                //获取paymentrecord交易记录
                PaymentRecords paymentRecords = paymentRecords(reqMap);
                paymentRecords.setPayStatus(PAYSTATUS);
                paymentRecords.setPaytype(ALIPAYTYPE);
                if(reqMap.get("pay_type_info")!=null){
                    // pay_type_info must be a JSON integer in bizContent. A quoted number would
                    // make this Integer cast throw ClassCastException.
                    paymentRecords.setPaydesc((Integer) reqMap.get("pay_type_info"));
                }
                // Uses the gateway's gmt_payment when present; otherwise it uses local time in
                // "yyyy-MM-dd HH:mm:ss". The cancel and refund branches use "yyyyMMddHHmmss"
                // instead, so paytime formats differ by branch.
                if (response.containsKey("gmt_payment")){//返回成功,添加支付时间
                    paymentRecords.setPaytime((String) response.get("gmt_payment"));
                }else{
                    paymentRecords.setPaytime(formatter.format(new Date()));
                }
                logger.info("支付宝支付交易记录："+mapper.writeValueAsString(paymentRecords));
                // Stored as a JSON string produced by fastjson, while the log line above uses
                // Jackson for the same object.
                resultMap.put("paymentAccount",JSON.toJSONString(paymentRecords));
            }else{
                resultMap.put("code" , response.get("code"));
            }
            resultMap.put("msg", response.get("msg"));
            // The whole parsed reply is exposed under "alipay" in the pay, query and refund-query
            // branches. The precreate, cancel and refund branches do not add it.
            resultMap.put("alipay", respMap);
            break;
        case "queryTrade":
        	reqMap.put("ognid", ognid);
            //biz_content实际请求json字符串
            bizContent = queryTrade(reqMap);
            //写定
            parameters.put("biz_content", bizContent);
            parameters.put("method", "alipay.trade.query");
            signStr = buildSignStr(parameters);
            sign = sign(signStr,mobileParameter);
            parameters.put("sign", sign);
            logger.info("支付宝请求参数--->"+parameters);
            result = AlipayHttpClient.post(mobileParameter.getAlipayurl(), parameters);
            logger.info("支付宝返回结果--->"+result);
            // respMap and response were declared in the payTrade case. All cases of a switch share
            // one scope, so the later cases assign them again instead of declaring new ones.
            respMap = mapper.readValue(result, Map.class);

            response = (Map<String, Object>) respMap.get("alipay_trade_query_response");
            String queryTradeCode = (String) response.get("code");
            resultMap.put("msg", response.get("msg"));
            // Success needs both the 10000 code and a settled status. For example, code 10000 with
            // trade_status WAIT_BUYER_PAY goes to the else branch and returns code "1" with
            // trade_status WAIT_BUYER_PAY.
            if ("10000".equals(queryTradeCode) && ("TRADE_SUCCESS".equals(response.get("trade_status")) || "TRADE_FINISHED".equals(response.get("trade_status")))) {
                resultMap.put("trade_status", response.get("trade_status"));
                resultMap.put("code" , "0");
                //获取paymentrecord交易记录
                PaymentRecords paymentRecords = paymentRecords(reqMap);
                paymentRecords.setPayStatus(PAYSTATUS);
                paymentRecords.setPaytype(ALIPAYTYPE);
                // Pay time comes from the reply's send_pay_date. The amount is then replaced with
                // the reply's total_amount, overriding any value paymentRecords() took from the
                // request.
                paymentRecords.setPaytime((String) response.get("send_pay_date"));
                paymentRecords.setAmount(new BigDecimal(Util.changeY2F(response.get("total_amount").toString())));
                if(reqMap.get("pay_type_info")!=null){
                    paymentRecords.setPaydesc((Integer) reqMap.get("pay_type_info"));
                }
                logger.info("支付宝查询交易记录："+mapper.writeValueAsString(paymentRecords));
                resultMap.put("paymentAccount",JSON.toJSONString(paymentRecords));
            }else{
                // Trade status is exposed only when the query itself succeeded. For example, code
                // 40004 gives trade_status "" and code "40004", while code 10000 with an unpaid
                // status gives code "1".
                resultMap.put("trade_status", "10000".equals(queryTradeCode) ? response.get("trade_status") : "");
                resultMap.put("code" , "10000".equals(queryTradeCode) ? "1" : queryTradeCode);
            }
            resultMap.put("alipay", respMap);
            break;
        case "cancelTrade":
        	// ognid is added only so that paymentRecords() can fill the record's store id after a
        	// successful cancel.
        	reqMap.put("ognid", ognid);
            //biz_content实际请求json字符串
            bizContent = cancelTrade(reqMap);
            //写定
            parameters.put("biz_content", bizContent);
            parameters.put("method", "alipay.trade.cancel");
            signStr = buildSignStr(parameters);
            sign = sign(signStr,mobileParameter);
            parameters.put("sign", sign);
            logger.info("支付宝请求参数--->"+parameters);
            result = AlipayHttpClient.post(mobileParameter.getAlipayurl(), parameters);
            logger.info("支付宝返回结果--->"+result);
            respMap = mapper.readValue(result, Map.class);
            response = (Map<String, Object>) respMap.get("alipay_trade_cancel_response");
            String cancelTradeCode = (String) response.get("code");
            resultMap.put("msg", response.get("msg"));
            
        	// Three outcomes: 10000 records a reversal; 40004 passes the gateway's retry_flag
        	// through to the caller; any other code returns that code with empty action and
        	// retry_flag.
        	if ("10000".equals(cancelTradeCode)) {
                resultMap.put("code" , "0");
                resultMap.put("action" , response.get("action"));
                resultMap.put("retry_flag" , "");

                // The reversal time is local time in "yyyyMMddHHmmss", for example 14 digits with
                // no separators, unlike the pay branch's pattern.
                SimpleDateFormat df=new SimpleDateFormat("yyyyMMddHHmmss");
                // The record's amount is set only if the cancel request's bizContent carried
                // total_amount, since paymentRecords() checks for that key.
                PaymentRecords paymentRecords = paymentRecords(reqMap);
                paymentRecords.setPayStatus(REVERSESTATUS);
                paymentRecords.setPaytype(ALIPAYTYPE);
                paymentRecords.setPaytime(df.format(new Date()));
                if(reqMap.get("pay_type_info")!=null){
                    paymentRecords.setPaydesc((Integer) reqMap.get("pay_type_info"));
                }
                logger.info("支付宝撤销交易记录："+mapper.writeValueAsString(paymentRecords));
                resultMap.put("paymentAccount",JSON.toJSONString(paymentRecords));

            } else if("40004".equals(cancelTradeCode)) {//撤销或取消失败需要重试
                resultMap.put("retry_flag" , response.get("retry_flag"));
                resultMap.put("code" , cancelTradeCode);
                resultMap.put("action" , "");

            } else{
            	resultMap.put("retry_flag" , "");
                resultMap.put("code" , cancelTradeCode);
                resultMap.put("action" , "");
            }
            break;
        case "precreateTrade":
        	//biz_content实际请求json字符串
            bizContent = precreateTrade(reqMap);
            //写定
            parameters.put("biz_content", bizContent);
            parameters.put("method", "alipay.trade.precreate");
            signStr = buildSignStr(parameters);
            sign = sign(signStr,mobileParameter);
            parameters.put("sign", sign);
            logger.info("支付宝请求参数--->"+parameters);
            result = AlipayHttpClient.post(mobileParameter.getAlipayurl(), parameters);
            logger.info("支付宝返回结果--->"+result);
            respMap = mapper.readValue(result, Map.class);
            response = (Map<String, Object>) respMap.get("alipay_trade_precreate_response");
            if ("10000".equals(response.get("code").toString())) {
                resultMap.put("code" , "0");
                // The QR code text is returned as "code_url", the same key the Meituan precreate
                // branch uses, so callers read one key for either channel.
                resultMap.put("code_url" , response.get("qr_code"));
            }else{
                resultMap.put("code" , response.get("code"));
            }
            resultMap.put("msg", response.get("msg"));
            break;
        case "refundTrade":
            //biz_content实际请求json字符串
            bizContent = refundTrade(reqMap);
            //写定
            parameters.put("biz_content", bizContent);
            parameters.put("method", "alipay.trade.refund");
            signStr = buildSignStr(parameters);
            sign = sign(signStr,mobileParameter);
            parameters.put("sign", sign);
            logger.info("支付宝请求参数--->"+parameters);
            result = AlipayHttpClient.post(mobileParameter.getAlipayurl(), parameters);
            logger.info("支付宝返回结果--->"+result);
            respMap = mapper.readValue(result, Map.class);
            response = (Map<String, Object>) respMap.get("alipay_trade_refund_response");
            if ("10000".equals(response.get("code").toString())) {
            	resultMap.put("code" , "0");
                resultMap.put("refund_detail_item_list" , response.get("refund_detail_item_list"));
                // Stored after the request was sent, so it is not part of the signed call. It is
                // only used to carry the store id into the record just below.
                parameters.put("ognid", String.valueOf(ognid));
                SimpleDateFormat df=new SimpleDateFormat("yyyyMMddHHmmss");
                // Unlike the other branches, this record starts from the gateway reply, so the
                // reply must contain out_trade_no and trade_no for the toString() calls to
                // succeed.
                PaymentRecords paymentRecords = paymentRecordsforString(response);
                paymentRecords.setOgnid(Integer.valueOf(parameters.get("ognid")));
                //支付宝的支付的交易id跟新
                if(reqMap.containsKey("out_bill_no")){
                    if(reqMap.get("out_bill_no")!=null && !"".equals(reqMap.get("out_bill_no"))){
                        paymentRecords.setBillno(reqMap.get("out_bill_no").toString());
                    }else{
                        paymentRecords.setBillno(reqMap.get("out_trade_no").toString());
                    }
                }
                paymentRecords.setPayStatus(REFUNDSTATUS);
                paymentRecords.setPaytype(ALIPAYTYPE);
                paymentRecords.setPaytime(df.format(new Date()));
                // Overrides the refund_fee-based amount from paymentRecordsforString with the
                // requested refund_amount, so the record holds what was asked for.
                paymentRecords.setAmount(new BigDecimal(Util.changeY2F(reqMap.get("refund_amount").toString())));
                if(reqMap.get("pay_type_info")!=null){
                    paymentRecords.setPaydesc((Integer) reqMap.get("pay_type_info"));
                }
                logger.info("支付宝退款交易记录："+mapper.writeValueAsString(paymentRecords));
                resultMap.put("paymentAccount",JSON.toJSONString(paymentRecords));
            }else{
                resultMap.put("code" , response.get("code"));
            }
            resultMap.put("msg", response.get("msg"));
            break;
        case "refundQuery":
            reqMap.put("ognid", ognid);
            //biz_content实际请求json字符串
            bizContent = refundQuery(reqMap);
            //写定
            parameters.put("biz_content", bizContent);
            parameters.put("method", "alipay.trade.fastpay.refund.query");
            signStr = buildSignStr(parameters);
            sign = sign(signStr,mobileParameter);
            parameters.put("sign", sign);
            logger.info("支付宝退款查询请求参数--->"+parameters);
            result = AlipayHttpClient.post(mobileParameter.getAlipayurl(), parameters);
            logger.info("支付宝退款查询返回结果--->"+result);
            respMap = mapper.readValue(result, Map.class);
            response = (Map<String, Object>) respMap.get("alipay_trade_fastpay_refund_query_response");
            String refundQueryCode = (String) response.get("code");
            resultMap.put("msg", response.get("msg"));
            // Here the 10000 code alone counts as success, and no trade-status check is made. No
            // payment record is produced for refund queries.
            if ("10000".equals(refundQueryCode)) {
                resultMap.put("trade_status", response.get("trade_status"));
                resultMap.put("code" , "0");
            }else{
                resultMap.put("trade_status", "");
                resultMap.put("code" , refundQueryCode);
            }
            resultMap.put("alipay", respMap);
            break;
        //调用美团接口
        case "meituanPayMicropay":
        	// ognid and ognname are needed by paymentRecords() and by the builder, which uses
        	// ognname for both body and subject. merchantId comes from the store configuration.
        	reqMap.put("ognid", ognid);
        	reqMap.put("ognname", ognname);
        	reqMap.put("merchantId", mobileParameter.getMeituanid());
            // A fresh 32-character hex nonce: a UUID's 36 characters minus its four hyphens.
            // Because it is signed, each call's digest differs even for the same order.
            reqMap.put("random", UUID.randomUUID().toString().replace("-", ""));
            // The builder already adds a sign. meituanSign skips the "sign" key, so signing again
            // here gives the same digest over the same fields, and the put below overwrites it
            // with that value.
            SortedMap<String, Object> reqParams = meituanPayMicropay(reqMap, mobileParameter);
            sign = meituanSign(reqParams,mobileParameter);
            //添加sign签名到美团接口参数中
            reqParams.put("sign", sign);
            // Serialized from the sorted map, so the JSON keys go out in the same alphabetical
            // order that was signed.
            String reqStr = mapper.writeValueAsString(reqParams);
            // The endpoint path is appended directly to meituanpayurl, so the configured base must
            // end with a slash.
            result = meituanhttpsRequest(mobileParameter.getMeituanpayurl() + "api/pay/micropay", reqStr);
            logger.info("美团刷卡支付返回结果--->"+result);
            Map<String, Object> repMap = mapper.readValue(result, Map.class);
            // A body that parses as JSON null gives a null map, which is reported as a network
            // failure with code "1".
            if (repMap==null) {
            	resultMap.put("code", "1");
                resultMap.put("msg", "网络不给力，请稍后重试!");
                return resultMap;
            }
            // "SUCCESS" only means the call was accepted. The payment outcome is decided by
            // orderStatus.
            if("SUCCESS".equals(repMap.get("status"))){
            	if("ORDER_SUCCESS".equals(repMap.get("orderStatus"))){
                    // Builds a minimal reply in the Alipay shape, so callers that read
                    // alipay.alipay_trade_pay_response.receipt_amount find it on both channels.
                    // The value is the sent totalFee passed back through Util.changeF2Y.
                    Map<String, Object> alipay = new HashedMap();
                    Map<String, Object> alipay_trade_pay_response = new HashedMap();
            		resultMap.put("code", "0");
                    resultMap.put("msg", "操作成功！");
                    resultMap.put("trade_state", repMap.get("trade_state"));
                    alipay_trade_pay_response.put("receipt_amount",Util.changeF2Y(reqParams.get("totalFee").toString()));
                    alipay.put("alipay_trade_pay_response",alipay_trade_pay_response);
                    resultMap.put("alipay",alipay);
                    //记录交易流水
                    PaymentRecords paymentRecords = paymentRecords(reqMap);
                    paymentRecords.setPayStatus(PAYSTATUS);
                    paymentRecords.setPaytype(MTALIPAYTYPE);
                    if(reqMap.get("pay_type_info")!=null){
                        paymentRecords.setPaydesc((Integer) reqMap.get("pay_type_info"));
                    }
                    // String.valueOf turns a missing payTime into the four-character text "null"
                    // rather than a null field.
                    paymentRecords.setPaytime(String.valueOf(repMap.get("payTime")));
                    logger.info("美团刷卡支付交易记录："+mapper.writeValueAsString(paymentRecords));
                    resultMap.put("paymentAccount",JSON.toJSONString(paymentRecords));
            	}else{
            		// Only ORDER_NEW gets a code other than "1", which makes it the one
            		// non-success status that callers can tell apart by code alone. orderStatus
            		// must be present, or toString() throws.
            		switch (repMap.get("orderStatus").toString()) {
            		case "ORDER_FAILED": 
            			resultMap.put("code", "1");
                        resultMap.put("trade_state", repMap.get("trade_state"));
                        resultMap.put("msg", "交易失败");
            			break;
            		case "ORDER_NEW": 
            			resultMap.put("code", "ORDER_NEW");
                        resultMap.put("trade_state", repMap.get("trade_state"));
                        resultMap.put("msg", "交易新建");
            			break;
            		case "ORDER_PART_REFUND": 
            			resultMap.put("code", "1");
                        resultMap.put("trade_state", repMap.get("trade_state"));
                        resultMap.put("msg", "交易半退");
            			break;
            		case "ORDER_ALL_REFUND": 
            			resultMap.put("code", "1");
                        resultMap.put("trade_state", repMap.get("trade_state"));
                        resultMap.put("msg", "交易全退");
            			break;
            		case "ORDER_REFUNDING": 
            			resultMap.put("code", "1");
                        resultMap.put("trade_state", repMap.get("trade_state"));
                        resultMap.put("msg", "退款中");
            			break;
            		case "ORDER_CLOSE": 
            			resultMap.put("code", "1");
                        resultMap.put("trade_state", repMap.get("trade_state"));
                        resultMap.put("msg", "交易失败");
            			break;
            		default:
            			resultMap.put("code", "1");
                        resultMap.put("msg", "交易失败");
            			break;
            		}
            	}
            }else{
            	 // When status is not SUCCESS, the channel's errCode and errMsg are passed through
            	 // as code and msg.
            	 resultMap.put("code", repMap.get("errCode"));
            	 resultMap.put("msg", repMap.get("errMsg"));
            }
            break;
        case "meituanPrecreate":
        	// No ognid is added because this branch writes no payment record. The builder takes
        	// body from the store's wxname setting and subject from ognname.
        	reqMap.put("ognname", ognname);
        	reqMap.put("merchantId", mobileParameter.getMeituanid());
            reqMap.put("random", UUID.randomUUID().toString().replace("-", ""));
            SortedMap<String, Object> reqParams2 = meituanPrecreate(reqMap, mobileParameter);
            sign = meituanSign(reqParams2,mobileParameter);
            //添加sign签名到美团接口参数中
            reqParams2.put("sign", sign);
            String reqStr4 = mapper.writeValueAsString(reqParams2);
            //调用美团接口请求结果
            result = meituanhttpsRequest(mobileParameter.getMeituanpayurl() + "api/precreate", reqStr4);
            logger.info("美团扫码支付返回结果--->"+result);
            Map<String, Object> repMap2 = mapper.readValue(result, Map.class);
            if (repMap2==null) {
            	resultMap.put("code", "1");
                resultMap.put("msg", "网络不给力，请稍后重试!");
                return resultMap;
            }
            if("SUCCESS".equals(repMap2.get("status"))){
            	resultMap.put("code", "0");
                resultMap.put("msg", "操作成功！");
                resultMap.put("code_url", repMap2.get("qrCode"));
            }else{
            	 resultMap.put("code", repMap2.get("errCode"));
            	 resultMap.put("msg", repMap2.get("errMsg"));
            	 // code_url is always present in this branch's result, empty on failure, so
            	 // callers can read it without checking for the key.
            	 resultMap.put("code_url", "");
            }
		    break;
        case "meituanPayQuery":
        	reqMap.put("ognid", ognid);
        	reqMap.put("merchantId", mobileParameter.getMeituanid());
            reqMap.put("random", UUID.randomUUID().toString().replace("-", ""));
            SortedMap<String, Object> reqParams3 = meituanPayQuery(reqMap, mobileParameter);
            sign = meituanSign(reqParams3,mobileParameter);
            //添加sign签名到美团接口参数中
            reqParams3.put("sign", sign);
            result = meituanhttpsRequest(mobileParameter.getMeituanpayurl() + "api/pay/query", mapper.writeValueAsString(reqParams3));
            logger.info("美团订单查询返回结果--->"+result);
            Map<String, Object> repMap3 = mapper.readValue(result, Map.class);
            if (repMap3==null) {
            	 resultMap.put("code", "1");
                 resultMap.put("msg", "网络不给力，请稍后重试!");
                 return resultMap;
            }
            if("SUCCESS".equals(repMap3.get("status"))){
            	if("ORDER_SUCCESS".equals(repMap3.get("orderStatus"))){
            		resultMap.put("code", "0");
                    resultMap.put("msg", "操作成功！");
                    // The Meituan paid state is reported as Alipay's TRADE_SUCCESS, so callers
                    // handle query results from both channels the same way.
                    resultMap.put("trade_status", "TRADE_SUCCESS");
                    //支付宝字段添加实收金额
                    Map<String, Object> alipay=new HashMap<>();
                    Map<String, Object> alipay_trade_query_response=new HashMap<>();
                    // Mirrors the Alipay query reply shape: receipt_amount under
                    // alipay.alipay_trade_query_response, derived from the reply's totalFee
                    // through Util.changeF2Y.
                    alipay_trade_query_response.put("receipt_amount",Util.changeF2Y(repMap3.get("totalFee").toString()));
                    alipay.put("alipay_trade_query_response",alipay_trade_query_response);
                    resultMap.put("alipay",alipay);
                    PaymentRecords paymentRecords = paymentRecords(reqMap);
                    paymentRecords.setPayStatus(PAYSTATUS);
                    paymentRecords.setPaytype(MTALIPAYTYPE);
                    paymentRecords.setPaytime(String.valueOf(repMap3.get("payTime")));
                    // The record amount is taken directly from the reply's totalFee, without the
                    // Util.changeY2F step the Alipay query branch applies to total_amount.
                    paymentRecords.setAmount(new BigDecimal(repMap3.get("totalFee").toString()));
                    if(reqMap.get("pay_type_info")!=null){
                        paymentRecords.setPaydesc((Integer) reqMap.get("pay_type_info"));
                    }
                    logger.info("美团订单查询交易记录："+mapper.writeValueAsString(paymentRecords));
                    resultMap.put("paymentAccount",JSON.toJSONString(paymentRecords));
            	}else{
            		// In this branch trade_state is the orderStatus value itself, whereas the
            		// micropay branch copies a "trade_state" key from the reply.
            		switch (repMap3.get("orderStatus").toString()) {
            		case "ORDER_FAILED": 
            			 resultMap.put("code", "1");
                         resultMap.put("msg", "交易失败");
                         resultMap.put("trade_state", repMap3.get("orderStatus"));
            			break;
            		case "ORDER_NEW": 
            			 resultMap.put("code", "ORDER_NEW");
                         resultMap.put("msg", "交易新建");
                         resultMap.put("trade_state", repMap3.get("orderStatus"));
            			break;
            		case "ORDER_PART_REFUND": 
            			 resultMap.put("code", "1");
                         resultMap.put("msg", "交易半退");
                         resultMap.put("trade_state", repMap3.get("orderStatus"));
            			break;
            		case "ORDER_ALL_REFUND": 
            			resultMap.put("code", "1");
                        resultMap.put("msg", "交易全退");
                        resultMap.put("trade_state", repMap3.get("orderStatus"));
            			break;
            		case "ORDER_REFUNDING": 
            			resultMap.put("code", "1");
                        resultMap.put("msg", "退款中");
                        resultMap.put("trade_state", repMap3.get("orderStatus"));
            			break;
            		case "ORDER_CLOSE": 
            			resultMap.put("code", "1");
                        resultMap.put("msg", "交易失败");
                        resultMap.put("trade_state", repMap3.get("orderStatus"));
            			break;
            		default:
            			resultMap.put("code", "1");
                        resultMap.put("msg", "交易失败");
                        resultMap.put("trade_state", repMap3.get("orderStatus"));
            			break;
            		}
            	}
            }else{
            	 resultMap.put("code", repMap3.get("errCode"));
            	 resultMap.put("msg", repMap3.get("errMsg"));
            }
		    break;
        case "meituanCancel":
        	reqMap.put("ognid", ognid);
        	reqMap.put("merchantId", mobileParameter.getMeituanid());
            reqMap.put("random", UUID.randomUUID().toString().replace("-", ""));
            SortedMap<String, Object> reqParams4 = meituanCancel(reqMap, mobileParameter);
            sign = meituanSign(reqParams4,mobileParameter);
            //添加sign签名到美团接口参数中
            reqParams4.put("sign", sign);
            result = meituanhttpsRequest(mobileParameter.getMeituanpayurl() + "api/cancel", mapper.writeValueAsString(reqParams4));
            logger.info("美团订单撤销返回结果--->"+result);
            Map<String, Object> repMap4 = mapper.readValue(result, Map.class);
            if (repMap4==null) {
            	resultMap.put("code", "1");
                resultMap.put("msg", "网络不给力，请稍后重试!");
                return resultMap;
            }
            // A cancel counts as successful on status SUCCESS alone; there is no orderStatus
            // check. The reversal record's time is local "yyyyMMddHHmmss".
            if("SUCCESS".equals(repMap4.get("status"))){
            	resultMap.put("code", "0");
                resultMap.put("msg", "操作成功！");
                SimpleDateFormat df=new SimpleDateFormat("yyyyMMddHHmmss");
                PaymentRecords paymentRecords = paymentRecords(reqMap);
                paymentRecords.setPayStatus(REVERSESTATUS);
                paymentRecords.setPaytype(MTALIPAYTYPE);
                paymentRecords.setPaytime(df.format(new Date()));
                if(reqMap.get("pay_type_info")!=null){
                    paymentRecords.setPaydesc((Integer) reqMap.get("pay_type_info"));
                }
                logger.info("美团订单撤销交易记录："+mapper.writeValueAsString(paymentRecords));
                resultMap.put("paymentAccount",JSON.toJSONString(paymentRecords));
            }else{
            	 resultMap.put("code", repMap4.get("errCode"));
            	 resultMap.put("msg", repMap4.get("errMsg"));
            }
		    break;
        case "meituanRefund":
        	reqMap.put("ognid", ognid);
        	reqMap.put("merchantId", mobileParameter.getMeituanid());
            reqMap.put("random", UUID.randomUUID().toString().replace("-", ""));
            // The builder sends out_trade_no both as outTradeNo and as refundNo, and converts
            // refund_amount through Util.changeY2F into refundFee.
            SortedMap<String, Object> reqParams5 = meituanRefund(reqMap, mobileParameter);
            sign = meituanSign(reqParams5,mobileParameter);
            //添加sign签名到美团接口参数中
            reqParams5.put("sign", sign);
            result = meituanhttpsRequest(mobileParameter.getMeituanpayurl() + "api/refund", mapper.writeValueAsString(reqParams5));
            logger.info("美团订单退款返回结果--->"+result);
            Map<String, Object> repMap5 = mapper.readValue(result, Map.class);
            if (repMap5==null) {
            	resultMap.put("code", "1");
                resultMap.put("msg", "网络不给力，请稍后重试!");
                return resultMap;
            }
            if("SUCCESS".equals(repMap5.get("status"))){
            	if("SUCCESS".equals(repMap5.get("status"))){
            		resultMap.put("code", "0");
                    resultMap.put("msg", "操作成功！");
                    SimpleDateFormat df=new SimpleDateFormat("yyyyMMddHHmmss");
                    PaymentRecords paymentRecords = paymentRecords(reqMap);
                    paymentRecords.setPayStatus(REFUNDSTATUS);
                    paymentRecords.setPaytype(MTALIPAYTYPE);
                    paymentRecords.setPaytime(df.format(new Date()));
                    // The record stores the requested refund_amount, not an amount from the reply.
                    paymentRecords.setAmount(new BigDecimal(Util.changeY2F(reqMap.get("refund_amount").toString())));
                    if(reqMap.get("pay_type_info")!=null){
                        paymentRecords.setPaydesc((Integer) reqMap.get("pay_type_info"));
                    }
                    logger.info("美团订单退款交易记录："+mapper.writeValueAsString(paymentRecords));
                    resultMap.put("paymentAccount",JSON.toJSONString(paymentRecords));
            	}else{
            		resultMap.put("code", repMap5.get("errCode"));
               	 	resultMap.put("msg", repMap5.get("errMsg"));
            	}
            }else{
            	 // On a non-SUCCESS status this branch reads return_code and return_msg, while the
            	 // other Meituan branches read errCode and errMsg.
            	 resultMap.put("code", repMap5.get("return_code"));
            	 resultMap.put("msg", repMap5.get("return_msg"));
            }
		    break;
        case "meituanRefundQuery":
        	// No ognid is added because refund queries produce no payment record.
        	reqMap.put("merchantId", mobileParameter.getMeituanid());
            reqMap.put("random", UUID.randomUUID().toString().replace("-", ""));
            SortedMap<String, Object> reqParams6 = meituanRefundQuery(reqMap, mobileParameter);
            sign = meituanSign(reqParams6,mobileParameter);
            //添加sign签名到美团接口参数中
            reqParams6.put("sign", sign);
            result = meituanhttpsRequest(mobileParameter.getMeituanpayurl() + "api/refund/query", mapper.writeValueAsString(reqParams6));
            logger.info("美团退款查询返回结果--->"+result);
            Map<String, Object> repMap6 = mapper.readValue(result, Map.class);
            if (repMap6==null) {
            	 resultMap.put("code", "1");
                 resultMap.put("msg", "网络不给力，请稍后重试!");
                 return resultMap;
            }
            if("SUCCESS".equals(repMap6.get("status"))){
            	// On success the refund state is reported from orderRefundStatus, not orderStatus,
            	// under the "trade_state" key.
            	if("ORDER_SUCCESS".equals(repMap6.get("orderStatus"))){
            		resultMap.put("code", "0");
                    resultMap.put("msg", "操作成功！");
                    resultMap.put("trade_state", repMap6.get("orderRefundStatus"));
            	}else{
            		switch (repMap6.get("orderStatus").toString()) {
            		case "ORDER_FAILED": 
            			 resultMap.put("code", "1");
                         resultMap.put("msg", "交易失败");
                         resultMap.put("trade_state", repMap6.get("orderRefundStatus"));
            			break;
            		case "ORDER_NEW": 
            			 resultMap.put("code", "ORDER_NEW");
                         resultMap.put("msg", "交易新建");
                         resultMap.put("trade_state", repMap6.get("orderRefundStatus"));
            			break;
            		case "ORDER_PART_REFUND": 
            			 resultMap.put("code", "1");
                         resultMap.put("msg", "交易半退");
                         resultMap.put("trade_state", repMap6.get("orderRefundStatus"));
            			break;
            		case "ORDER_ALL_REFUND": 
            			resultMap.put("code", "1");
                        resultMap.put("msg", "交易全退");
                        resultMap.put("trade_state", repMap6.get("orderRefundStatus"));
            			break;
            		case "ORDER_REFUNDING": 
            			resultMap.put("code", "1");
                        resultMap.put("msg", "退款中");
                        resultMap.put("trade_state", repMap6.get("orderRefundStatus"));
            			break;
            		case "ORDER_CLOSE": 
            			resultMap.put("code", "1");
                        resultMap.put("msg", "交易失败");
                        resultMap.put("trade_state", repMap6.get("orderRefundStatus"));
            			break;
            		default:
            			resultMap.put("code", "1");
                        resultMap.put("msg", "交易失败");
                        resultMap.put("trade_state", repMap6.get("orderRefundStatus"));
            			break;
            		}
            	}
            }else{
            	 resultMap.put("code", repMap6.get("errCode"));
            	 resultMap.put("msg", repMap6.get("errMsg"));
            }
		    break;
        // Reached by any name that matches no case, such as a misspelled method or precreateTrade
        // renamed by no mapping yet sent with an unknown name.
        default:
            resultMap.put("code", "1");
            resultMap.put("msg", "不识别的请求");
    }
        return resultMap;
    }

    /**
     * 支付宝退款查询
     * @return
     */
    private static String refundQuery(Map<String, Object> reqMap) {
        //领域交易参数json字符串
        String reqStr = null;
        // Builds the refund-query biz_content. Both keys are always written, with JSON null for
        // missing values. On a serialization error the trace is printed and null is returned,
        // which then appears as the text "null" in the sign string.
        ObjectMapper mapper = new ObjectMapper();
        //按ASKII码排序map键
        SortedMap<String, Object> reqParams = new TreeMap<>();
        //支付宝退款
        reqParams.put("out_request_no", reqMap.get("out_request_no"));
        reqParams.put("out_trade_no", reqMap.get("out_trade_no"));

        try {
            reqStr = mapper.writeValueAsString(reqParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reqStr;
    }

    /*美团签名*/
    private static String meituanSign(SortedMap<String, Object> parameters,MobileParameter mobilepayment) {
        // Builds "k=v&" pairs in the map's key order, which for a TreeMap of Strings is natural
        // order, so uppercase letters sort before lowercase ones. Null values, empty strings,
        // "sign" and "key" are skipped, and "key=" plus aliappkey is appended last. Example:
        // {appId=A, merchantId=7, random=r, sign=x} with key K hashes
        // "appId=A&merchantId=7&random=r&key=K" through Util.getSHA256Str.
        StringBuffer sb = new StringBuffer();
        Set es = parameters.entrySet();
        Iterator it = es.iterator();
        while(it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String k = (String)entry.getKey();
            Object v = entry.getValue();
            if(null != v && !"".equals(v) && !"sign".equals(k) && !"key".equals(k)) {
                sb.append(k + "=" + v + "&");
            }
        }
        sb.append("key=" + mobilepayment.getAliappkey());
        String sign = Util.getSHA256Str(sb.toString());
        return sign;
    }

    /**
     * Joins the seven signed fields in fixed alphabetical order, with raw values and no URL
     * encoding; sign is never included. A null value is written as the text "null". Example:
     * app_id=X&biz_content={...}&charset=utf-8&method=alipay.trade.query&sign_type=RSA2&timestamp=...&version=1.0.
     */
    private static String buildSignStr(Map<String, String> parameters) {
        //app_id=<app_id>&biz_content={"request":"signTest"}&charset=UTF-8&method=ali.bigdata.mock.certification&sign_type=RSA2&timestamp=2017-01-01 11:11:11&version=1.0
        String signStr = "app_id=" + parameters.get("app_id");
        signStr += "&biz_content=" + parameters.get("biz_content");
        signStr += "&charset=" + parameters.get("charset");
        signStr += "&method=" + parameters.get("method");
        signStr += "&sign_type=" + parameters.get("sign_type");
        signStr += "&timestamp=" + parameters.get("timestamp");
        signStr += "&version=" + parameters.get("version");
        return signStr;
    }


    /**
     * 支付宝撤销或取消
     *
     * @return
     */
    private static String cancelTrade(Map<String, Object> reqMap) {
        //领域交易参数json字符串
        String reqStr = null;
        // Cancel biz_content holds only out_trade_no, written as JSON null when bizContent lacks
        // it. A serialization error prints the trace and returns null.
        ObjectMapper mapper = new ObjectMapper();
        //按ASKII码排序map键
        SortedMap<String, Object> reqParams = new TreeMap<>();
        //支付宝撤销
        reqParams.put("out_trade_no", reqMap.get("out_trade_no"));

        try {
            reqStr = mapper.writeValueAsString(reqParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reqStr;
    }


    /**
     * 支付宝查询
     *
     * @return
     */
    private static String queryTrade(Map<String, Object> reqMap) {
        //领域交易参数json字符串
        String reqStr = null;
        // Query biz_content holds only out_trade_no. Like the other helpers, it returns null when
        // serialization fails.
        ObjectMapper mapper = new ObjectMapper();
        //按ASKII码排序map键
        SortedMap<String, Object> reqParams = new TreeMap<>();
        //支付宝查询
        reqParams.put("out_trade_no", reqMap.get("out_trade_no"));

        try {
            reqStr = mapper.writeValueAsString(reqParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reqStr;
    }

    /**
     * 支付宝预下单
     *
     * @return
     */
    private static String precreateTrade(Map<String, Object> reqMap) {
        //领域交易参数json字符串
        String reqStr = null;
        // Renames request keys to Alipay names: total_fee becomes total_amount and body becomes
        // subject. The TreeMap gives stable alphabetical key order in the JSON.
        ObjectMapper mapper = new ObjectMapper();
        //按ASKII码排序map键
        SortedMap<String, Object> reqParams = new TreeMap<>();
        reqParams.put("out_trade_no", reqMap.get("out_trade_no"));
        reqParams.put("total_amount", reqMap.get("total_fee"));
        reqParams.put("subject",reqMap.get("body"));

        try {
            reqStr = mapper.writeValueAsString(reqParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reqStr;
    }

    /**
     * 支付宝退款
     *
     * @return
     */
    private static String refundTrade(Map<String, Object> reqMap) {
        //领域交易参数json字符串
        String reqStr = null;
        // Exactly one order key is sent: trade_no when it is non-null, otherwise out_trade_no.
        // out_request_no is sent whenever the key exists, even with a null value, and
        // refund_amount is always sent.
        ObjectMapper mapper = new ObjectMapper();
        //按ASKII码排序map键
        SortedMap<String, Object> reqParams = new TreeMap<>();
        //支付宝退款
        if (reqMap.get("trade_no") != null) {
            reqParams.put("trade_no", reqMap.get("trade_no"));
        } else {
            reqParams.put("out_trade_no", reqMap.get("out_trade_no"));
        }
        if(reqMap.containsKey("out_request_no")){
            reqParams.put("out_request_no", reqMap.get("out_request_no"));
        }
        reqParams.put("refund_amount", reqMap.get("refund_amount"));

        try {
            reqStr = mapper.writeValueAsString(reqParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reqStr;
    }

    /**
     * Decodes the Base64 PKCS#8 RSA private key from alipayprivatekey and signs the UTF-8 bytes of
     * the content. It uses SHA256WithRSA only when alipaytimeoutsign is exactly "SHA256WithRSA",
     * otherwise SHA1WithRSA, and returns Base64 output. Any exception, such as a malformed key,
     * prints the trace and returns null, which then goes into the request as the sign.
     */
    private static String sign(String content,MobileParameter mobilepayment) {

        try {

            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(mobilepayment.getAlipayprivatekey()));
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);

            if(mobilepayment!=null && mobilepayment.getAlipaytimeoutsign()!=null && !"".equals(mobilepayment.getAlipaytimeoutsign()) && "SHA256WithRSA".equals(mobilepayment.getAlipaytimeoutsign())){
                java.security.Signature signature = java.security.Signature.
                        getInstance("SHA256WithRSA");

                signature.initSign(priKey);
                signature.update(content.getBytes("UTF-8"));
                byte[] signed = signature.sign();
                return Base64.encode(signed);
            }else{
                java.security.Signature signature = java.security.Signature.
                        getInstance("SHA1WithRSA");
                signature.initSign(priKey);
                signature.update(content.getBytes("UTF-8"));
                byte[] signed = signature.sign();
                return Base64.encode(signed);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 支付宝账单查询  billValidTrade
     *
     * @return
     */
    private static String billValidTrade(Map<String, Object> reqMap) {
        //领域交易参数json字符串
        String reqStr = null;
        // Builds a biz_content with bill_type and bill_date from the request map, in the same
        // pattern as the other helpers, and returns null if serialization fails.
        ObjectMapper mapper = new ObjectMapper();
        //按ASKII码排序map键
        SortedMap<String, Object> reqParams = new TreeMap<>();
        //支付宝账单
        reqParams.put("bill_type", reqMap.get("bill_type"));
        reqParams.put("bill_date", reqMap.get("bill_date"));

        try {
            reqStr = mapper.writeValueAsString(reqParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reqStr;
    }


    /**
     * 支付宝条码支付 biz_content 参数
     *
     * @param reqMap
     * @return
     */

    private static String payTrade(Map<String, Object> reqMap) {
        //领域交易参数json字符串
        String reqStr = null;
        // Builds the bar-code pay biz_content. Fields always written include out_trade_no,
        // timeout_express, scene "bar_code", auth_code, total_amount, discountable_amount,
        // goods_detail and subject; missing values are written as JSON null.
        ObjectMapper mapper = new ObjectMapper();
        //按ASKII码排序map键
        SortedMap<String, Object> reqParams = new TreeMap<>();
        reqParams.put("out_trade_no", reqMap.get("out_trade_no"));
        //支付宝门店id
        String storeid= (String)reqMap.get("store_id");
        // store_id is sent only when it is non-empty. The (String) cast above needs alistoreid to
        // be a String or null.
        if(storeid!=null && !"".equals(storeid)){
            reqParams.put("store_id",reqMap.get("store_id"));
        }
        //支付宝支付的扩展参数
        Map<String,Object> extend_params=(Map<String,Object>)reqMap.get("extend_params");
        // extend_params must be a non-null map, which runFunction guarantees by parsing
        // alipayparams first. An empty map is left out of the request.
        if(!extend_params.isEmpty()){
            reqParams.put("extend_params",reqMap.get("extend_params"));
        }
        //支付宝支付的订单相对超时时间 该笔订单允许的最晚付款时间
        reqParams.put("timeout_express",reqMap.get("timeout_express"));
        //写定
        reqParams.put("scene", "bar_code");
        //支付宝支付的授权码 也就是付款码id
        reqParams.put("auth_code", reqMap.get("auth_code"));
        //支付宝支付金额
        reqParams.put("total_amount", reqMap.get("total_amount"));
        //参与优惠计算的金额
        reqParams.put("discountable_amount", reqMap.get("discountable_amount"));
        // 订单包含的商品列表信息
        reqParams.put("goods_detail", reqMap.get("goods_detail"));
        // 订单的标题
        reqParams.put("subject", reqMap.get("ognname").toString());
        //支付宝支付终端ID
        if(reqMap.get("terminal_id")!=null && !"".equals(reqMap.get("terminal_id").toString())){
            // terminal_id is sent only when present and non-empty after toString(), so a numeric
            // terminal id is sent as text.
            reqParams.put("terminal_id",reqMap.get("terminal_id").toString());
        }
        try {
            reqStr = mapper.writeValueAsString(reqParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reqStr;
    }

    /*****************美团接口数据处理***************************/
    /**
     * 美团刷卡支付接口
     * @param reqMap
     * @return
     */
   
    private static SortedMap<String, Object> meituanPayMicropay(Map<String, Object> reqMap,MobileParameter mobilepayment){
        // Builds the Meituan bar-code pay request. expireMinutes is fixed at 30, and body and
        // subject both take the store name. The map is sorted, so meituanSign sees keys in
        // alphabetical order.
        SortedMap<String, Object> reqParams = new TreeMap<>();
        reqParams.put("authCode", reqMap.get("auth_code"));
        reqParams.put("appId", mobilepayment.getAliappid());
        reqParams.put("body", reqMap.get("ognname").toString());
        reqParams.put("channel", "ali_barcode_pay");
        reqParams.put("expireMinutes", 30);
        reqParams.put("merchantId", reqMap.get("merchantId"));
        reqParams.put("outTradeNo", reqMap.get("out_trade_no"));
        reqParams.put("random", reqMap.get("random"));
        reqParams.put("subject",  reqMap.get("ognname").toString());
        // total_amount from bizContent is sent as totalFee after Util.changeY2F. The micropay
        // branch later reverses this value with Util.changeF2Y for receipt_amount.
        reqParams.put("totalFee", Util.changeY2F(reqMap.get("total_amount").toString()));
        // Coordinates are sent only when both latitude and longitude are non-empty, so a store
        // with one of them set sends neither.
        if(StringUtils.isNotEmpty(mobilepayment.getLatitude()) && StringUtils.isNotEmpty(mobilepayment.getLongitude())){
            reqParams.put("longitude", mobilepayment.getLongitude());
            reqParams.put("latitude", mobilepayment.getLatitude());
        }
        // Signed here over all fields above. runFunction signs the same map again, and because
        // meituanSign ignores "sign" the value does not change.
        String sign = meituanSign(reqParams,mobilepayment);
        reqParams.put("sign", sign);
        return reqParams;
    }

    /**
     * 美团支付宝扫码支付
     * @param reqMap
     * @return
     */
    private static SortedMap<String, Object> meituanPrecreate(Map<String, Object> reqMap,MobileParameter mobilepayment){
        // Builds the Meituan scan-pay request with channel "ali_scan_pay" and tradeType "NATIVE".
        // Its body comes from the store's wxname setting, not from the request.
        SortedMap<String, Object> reqParams = new TreeMap<>();
        reqParams.put("appId", mobilepayment.getAliappid());
        reqParams.put("body", mobilepayment.getWxname());
        reqParams.put("channel", "ali_scan_pay");
        reqParams.put("expireMinutes", 30);
        reqParams.put("merchantId", reqMap.get("merchantId"));
        reqParams.put("outTradeNo", reqMap.get("out_trade_no"));
        reqParams.put("random", reqMap.get("random"));
        reqParams.put("subject",  reqMap.get("ognname").toString());
        reqParams.put("totalFee", Util.changeY2F(reqMap.get("total_amount").toString()));
        reqParams.put("tradeType", "NATIVE");
        String sign = meituanSign(reqParams,mobilepayment);
        reqParams.put("sign", sign);
        return reqParams;
    }

    /**
     * 查询订单
     *
     * @return
     */
    private static SortedMap<String, Object> meituanPayQuery(Map<String, Object> reqMap,MobileParameter mobilepayment) {
        // A query needs only the app id, merchant id, order number and nonce; meituanSign then
        // covers those four fields.
        SortedMap<String, Object> reqParams = new TreeMap<>();
        reqParams.put("appId", mobilepayment.getAliappid());
        reqParams.put("merchantId", reqMap.get("merchantId"));
        reqParams.put("outTradeNo", reqMap.get("out_trade_no"));
        reqParams.put("random", reqMap.get("random"));
        String sign = meituanSign(reqParams, mobilepayment);
        reqParams.put("sign", sign);
        return reqParams;
    }

    /**
     * 撤销订单
     *
     * @return
     */
    private static SortedMap<String, Object> meituanCancel(Map<String, Object> reqMap,MobileParameter mobilepayment) {
        // Cancel uses the same four fields as the query, so the two requests differ only in
        // endpoint and nonce.
        SortedMap<String, Object> reqParams = new TreeMap<>();
        reqParams.put("appId", mobilepayment.getAliappid());
        reqParams.put("merchantId", reqMap.get("merchantId"));
        reqParams.put("outTradeNo", reqMap.get("out_trade_no"));
        reqParams.put("random", reqMap.get("random"));
        String sign = meituanSign(reqParams,mobilepayment);
        reqParams.put("sign", sign);
        return reqParams;
    }

    /**
     * 退款申请
     *
     * @return
     */
    private static SortedMap<String, Object> meituanRefund(Map<String, Object> reqMap,MobileParameter mobilepayment) {
        // Builds the refund request with a fixed refund reason text. refundFee is refund_amount
        // from bizContent passed through Util.changeY2F.
        SortedMap<String, Object> reqParams = new TreeMap<>();
        reqParams.put("appId", mobilepayment.getAliappid());
        reqParams.put("merchantId", reqMap.get("merchantId"));
        reqParams.put("outTradeNo", reqMap.get("out_trade_no"));
        // The order number is sent as refundNo, as meituanRefundQuery asks for it.
        reqParams.put("refundNo", reqMap.get("out_trade_no"));
        reqParams.put("refundFee", Util.changeY2F(reqMap.get("refund_amount").toString()));
        reqParams.put("refundReason","美团支付宝正常退款");
        reqParams.put("random", reqMap.get("random"));
        String sign = meituanSign(reqParams,mobilepayment);
        reqParams.put("sign", sign);
        return reqParams;
    }

    /**
     * 退款查询
     *
     * @return
     */
    private static SortedMap<String, Object> meituanRefundQuery(Map<String, Object> reqMap,MobileParameter mobilepayment) {
        // Sends out_trade_no as both outTradeNo and refundNo, which matches the refundNo that
        // meituanRefund sent, so each order can have only one refund to look up.
        SortedMap<String, Object> reqParams = new TreeMap<>();
        reqParams.put("appId", mobilepayment.getAliappid());
        reqParams.put("merchantId", reqMap.get("merchantId"));
        reqParams.put("outTradeNo", reqMap.get("out_trade_no"));
        reqParams.put("refundNo", reqMap.get("out_trade_no"));
        reqParams.put("random", reqMap.get("random"));
        String sign = meituanSign(reqParams,mobilepayment);
        reqParams.put("sign", sign);
        return reqParams;
    }

    /**
     * POSTs the JSON body as UTF-8 and returns the response lines joined without separators, since
     * readLine drops line ends. Any exception returns null. This includes a non-https URL, where
     * the cast fails, and an HTTP error status, since getInputStream throws IOException for those.
     */
    private static String meituanhttpsRequest(String requestUrl, String outputStr) {
    	logger.info("美团智能支付请求参数--->"+outputStr);
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(requestUrl);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/json");
            // 往服务器端写内容 也就是发起http请求需要带的参数
            OutputStream outputStream = null;
            try {
                // The request body must be fully written and closed before getInputStream is
                // called, because that call is what completes the request and reads the reply.
                outputStream = conn.getOutputStream();
                outputStream.write(outputStr.getBytes("UTF-8"));
                outputStream.flush();
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            // 读取服务器端返回的内容
            InputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;
            String str = null;
            StringBuffer buffer = null;
            try {
                inputStream = conn.getInputStream();
                inputStreamReader = new InputStreamReader(inputStream, "utf-8");
                bufferedReader = new BufferedReader(inputStreamReader);
                buffer = new StringBuffer();
                while ((str = bufferedReader.readLine()) != null) {
                    buffer.append(str);
                }
            } finally {
                // Closing the BufferedReader also closes the wrapped reader and input stream, so
                // only the outermost one is closed here.
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            }
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                // The connection is disconnected on every path, whether it succeeded or threw,
                // after the return value has been computed.
                conn.disconnect();
            }
        }
    }

    /**
     * 用于获取PAYMENTRECORD实例对象
     * @param reqMap
     * @return
     */
    private static PaymentRecords paymentRecords(Map<String,Object> reqMap){
        // Builds a record from request values. Callers must put ognid and out_trade_no into the
        // map first, because both are read with toString(). The amount is set only when
        // total_amount is present, and billno only when an out_bill_no key exists.
        PaymentRecords paymentRecords=new PaymentRecords();
        paymentRecords.setCreatedate(new Date());
        if(reqMap.containsKey("total_amount")){
            paymentRecords.setAmount(new BigDecimal(Util.changeY2F(reqMap.get("total_amount").toString())));
        }
        paymentRecords.setOgnid(Integer.valueOf(reqMap.get("ognid").toString()));
        if(reqMap.containsKey("out_bill_no")){
            if(reqMap.get("out_bill_no")!=null && !"".equals(reqMap.get("out_bill_no"))){
                paymentRecords.setBillno(reqMap.get("out_bill_no").toString());
            }else{
                paymentRecords.setBillno(reqMap.get("out_trade_no").toString());
            }
        }
        paymentRecords.setPaybillno(reqMap.get("out_trade_no").toString());
        paymentRecords.setTrade_no(reqMap.get("trade_no")==null?null:reqMap.get("trade_no").toString());
        // pid is a new 32-character hex id for each record, so repeated queries of the same order
        // produce distinct records.
        paymentRecords.setPid(UUID.randomUUID().toString().replace("-", ""));
        return paymentRecords;
    }
    /**
     * 用于获取PAYMENTRECORD实例对象
     * @param reqMap
     * @return
     */
    private static PaymentRecords paymentRecordsforString(Map<String,Object> reqMap){
        // Builds a refund record from the Alipay refund reply, taking refund_fee, out_trade_no and
        // trade_no. It sets no ognid or billno; the refund branch fills those in afterwards.
        PaymentRecords paymentRecords=new PaymentRecords();
        paymentRecords.setCreatedate(new Date());
        if(reqMap.containsKey("refund_fee")){
            paymentRecords.setAmount(new BigDecimal(Util.changeY2F(reqMap.get("refund_fee").toString())));
        }
        paymentRecords.setPaybillno(reqMap.get("out_trade_no").toString());
        paymentRecords.setTrade_no(reqMap.get("trade_no").toString());
        paymentRecords.setPid(UUID.randomUUID().toString().replace("-", ""));
        return paymentRecords;
    }
}
