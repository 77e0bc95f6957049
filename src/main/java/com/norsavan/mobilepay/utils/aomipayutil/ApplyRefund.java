/*
 * Request fields for an Aomi refund, posted by AomiRequest.request() to /th/applyRefund. Because
 * refundAmount is a long, 4.35 must be set as 435.
 */
package com.norsavan.mobilepay.utils.aomipayutil;

import lombok.Getter;
import lombok.Setter;

/**
 * 澳觅申请退款
 */
@Getter
@Setter
public class ApplyRefund extends AomiRequest {

	private String oriMerchantOrderId;
	//退款金额，倍率100
	private long refundAmount;
	private String merchantRefundNo;
	private String payChannel;
	private String payTxnId;
	private String payTotalAmount;
	private String traceNo;
	private String oriTraceNo;
	private String qrcode;
}
