/*
 * Routes a mobile payment call to the WeChat, Alipay or Aomi service according to payType, after
 * decrypting the store's stored credentials. runFunction first replaces each non-empty encrypted
 * field on the MobileParameter with its DESUtil.decryptor result. It then validates payType and
 * delegates to the matching doSerivce, turning any exception from that service into a code 1 map.
 * The parameter object is changed in place, so callers see decrypted values after the call.
 */
package com.norsavan.mobilepay.service;

import com.alibaba.fastjson.JSON;
import com.norsavan.mobilepay.model.MobileParameter;
import com.norsavan.mobilepay.utils.DESUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobilepayApi {

    private static final Logger logger = LoggerFactory.getLogger(MobilepayApi.class);

    /**
     * Returns a map with at least code and msg: code is 1 on every failure raised here, and
     * otherwise holds whatever the chosen service put in.
     */
    public static Map<String, Object> runFunction(MobileParameter mp) {

        Map<String, Object> map = new HashMap<String, Object>();
        //门店外部密钥解密
        try {
            // Decryption stops at the first field that fails and returns code 1 before payType is
            // checked; fields decrypted before it stay decrypted on mp. Because values are
            // replaced in place, the same parameter must not be passed through twice. Empty or
            // null fields are skipped.
            if(StringUtils.isNotEmpty(mp.getWxappid())) {
                mp.setWxappid ( DESUtil.decryptor ( mp.getWxappid () ) );
            }
            if(StringUtils.isNotEmpty(mp.getWxkey())) {
                mp.setWxkey ( DESUtil.decryptor ( mp.getWxkey () ) );
            }
            if(StringUtils.isNotEmpty(mp.getWxstoreid())) {
                mp.setWxstoreid ( DESUtil.decryptor ( mp.getWxstoreid () ) );
            }
            if(StringUtils.isNotEmpty(mp.getWxsubmchid())) {
                mp.setWxsubmchid ( DESUtil.decryptor ( mp.getWxsubmchid () ) );
            }
            if(StringUtils.isNotEmpty(mp.getAlipayuseid())) {
                mp.setAlipayuseid ( DESUtil.decryptor ( mp.getAlipayuseid () ) );
            }
            if(StringUtils.isNotEmpty(mp.getAlistoreid())) {
                mp.setAlistoreid ( DESUtil.decryptor ( mp.getAlistoreid () ) );
            }
            if(StringUtils.isNotEmpty(mp.getMeituanid())) {
                mp.setMeituanid ( DESUtil.decryptor ( mp.getMeituanid () ) );
            }
            if(StringUtils.isNotEmpty(mp.getAliappid())) {
                mp.setAliappid ( DESUtil.decryptor ( mp.getAliappid () ) );
            }
            if(StringUtils.isNotEmpty(mp.getAliappkey())) {
                mp.setAliappkey ( DESUtil.decryptor ( mp.getAliappkey () ) );
            }
            if(StringUtils.isNotEmpty(mp.getMeituanappid())) {
                mp.setMeituanappid ( DESUtil.decryptor ( mp.getMeituanappid () ) );
            }
            if(StringUtils.isNotEmpty(mp.getMeituankey())) {
                mp.setMeituankey ( DESUtil.decryptor ( mp.getMeituankey () ) );
            }
            if(StringUtils.isNotEmpty(mp.getAlipayprivatekey())) {
                mp.setAlipayprivatekey ( DESUtil.decryptor ( mp.getAlipayprivatekey () ) );
            }
        } catch (Exception e) {
            map.put("code", 1);
            map.put("msg", "解析密钥失败！");
            return map;
        }

        // The null check must come first, because comparing getPayType with int literals unboxes
        // it.
        if(mp.getPayType ()==null||mp.getPayType ()==0){
            map.put("code", 1);
            map.put("msg", "PayType为空");
            return map;
        }

        // If the service throws, map is still the empty map created above, since the assignment
        // never completed, so the error code and message go into that map.
        if(mp.getPayType ()==2){
            try {
                // 微信支付
                map = WeixinPay.doSerivce(mp);
            } catch (Exception e) {
                logger.info("移动支付--------微信支付异常",e);
                map.put("code", 1);
                map.put("msg", "微信支付异常");
            }
        } else if(mp.getPayType ()==1) {
            // 阿里支付
            try {
                map = Alipay.doSerivce(mp);
            } catch (Exception e) {
                logger.info("移动支付--------支付宝支付异常",e);
                map.put("code", 1);
                map.put("msg", "支付宝支付异常");
            }
        } else if(mp.getPayType ()==3) {
            // 澳觅支付
            try {
                // payType 3 goes to Aomipay.doSerivce, which selects the Aomi operation from the
                // method on mp.
                map = Aomipay.doSerivce(mp);
            } catch (Exception e) {
                logger.info("移动支付--------澳觅支付异常",e);
                map.put("code", 1);
                map.put("msg", "澳觅支付异常");
            }
        }else {
            // Any other non-zero payType, for example 4, gets code 1 without calling a service.
            map.put("code", 1);
            map.put("msg", "PayType有误，请传入2（微信）或1（支付宝）");
        }

        return map;
    }

    /**
     * 示例：读取第一个参数指定的JSON文件作为MobileParameter，调用移动支付并打印结果
     */
    public static  void main(String[] args) throws Exception {
        // Requires the JSON file path as the first argument; the file is read whole as UTF-8 and
        // bound to MobileParameter by fastjson.
        MobileParameter mp = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), MobileParameter.class);
        System.out.println(JSON.toJSONString(runFunction(mp)));
    }
}
