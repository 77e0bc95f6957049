/*
 * Request fields for an Aomi payment-result query, posted by AomiRequest.request() to
 * /th/queryOrderResult.
 */
package com.norsavan.mobilepay.utils.aomipayutil;

import lombok.Getter;
import lombok.Setter;

/**
 * 澳觅支付结果查询
 */
@Getter
@Setter
public class QueryOrderResult extends AomiRequest {

	private String merchantOrderId;
	private String payChannel;
	private String qrcode;
	private String traceNo;
}
