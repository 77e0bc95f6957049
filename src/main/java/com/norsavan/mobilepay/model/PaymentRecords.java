/*
 * One ledger entry that the pay services build after a successful pay, paid query, cancel or
 * refund. It is returned to the caller as a JSON string under paymentAccount, and Lombok @Data
 * supplies its accessors.
 */
package com.norsavan.mobilepay.model;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 支付交易记录
 */
@Data
public class PaymentRecords {

    private String pid;
    //0-支付，1-撤销，2-退款
    private Integer payStatus;
    //支付方式
    private Integer paytype;
    private Integer ognid;
    //支付详情
    private Integer paydesc;
    //订单号
    private String billno;
    //商户订单号
    private String paybillno;
    //支付平台交易号
    private String trade_no;
    //金额（分）
    private BigDecimal amount;
    private String paytime;
    private Date createdate;
}
