/*
 * Request fields for an Aomi refund-result query, posted to /th/queryRefundResult; any field left
 * unset is dropped from the form.
 */
package com.norsavan.mobilepay.utils.aomipayutil;

import lombok.Getter;
import lombok.Setter;

/**
 * 澳觅退款结果查询
 */
@Getter
@Setter
public class QueryRefundResult extends AomiRequest {

	private String merchantRefundNo;
	private String oriMerchantOrderNo;
	private String payChannel;
	private String qrcode;
	private String traceNo;
}
