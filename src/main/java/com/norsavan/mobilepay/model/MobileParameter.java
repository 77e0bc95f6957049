/*
 * Carries one payment request into the service layer. payType selects the provider, method names
 * the operation, and bizContent holds that operation's fields as a JSON string. The remaining
 * fields are per-store credentials and endpoints, grouped by provider. Lombok @Data generates the
 * accessors. WeixinPay reads only method, bizContent, posNo, ognid and the wx fields.
 */
package com.norsavan.mobilepay.model;

import lombok.Data;

/**
 * 移动支付请求参数
 */
@Data
public class MobileParameter {

    //支付方式：1-支付宝，2-微信，3-澳觅
    private Integer payType;
    //接口方法名
    private String method;
    //业务参数json字符串
    private String bizContent;
    //门店编号
    private String posNo;
    //门店ID
    private Integer ognid;
    //门店名称
    private String ognname;

    //微信
    private String wxappid;
    /**
     * WeixinPay.sign appends this as key=... before hashing, so it shapes every signature, but it
     * is never itself put into the request XML.
     */
    private String wxkey;
    private String wxstoreid;
    private String wxsubmchid;
    private String wxname;
    //微信支付服务地址
    private String wxpayurl;

    //支付宝
    private String alipayuseid;
    private String alistoreid;
    private String alipayprivatekey;
    private String alipaytimeoutsign;
    //支付通道：1-美团
    private Integer alipaymentchannel;
    private String alipayparams;
    private String alipaytimeout;
    private String alipayurl;
    private String aliappid;
    private String aliappkey;

    //美团
    private String meituanid;
    private String meituanappid;
    private String meituankey;
    private String meituanpayurl;
    private String latitude;
    private String longitude;

    //澳觅
    private String aomiAppId;
    private String aomiServerUrl;
    private String aomiLocalServerUrl;
    private String aomiPrivateKey;
    private String aomiMerchantId;
    private String aomiStoreId;
}
