/*
 * Request fields for an Aomi QR order, posted to /th/qrOrder. Being primitive longs, timeout and
 * totalAmt are always sent, as 0 when unset.
 */
package com.norsavan.mobilepay.utils.aomipayutil;

import lombok.Getter;
import lombok.Setter;

/**
 * 澳觅扫码支付下单
 */
@Getter
@Setter
public class QrOrder extends AomiRequest {

	private String merchantId;
	private String storeId;
	//订单超时时间，单位：秒
	private long timeout;
	//金额，倍率100
	private long totalAmt;
	private String ccyEnum;
	private String qrcode;
	private String createOrderTime;
	private String merchantOrderId;
	private String subject;
	private String traceNo;
}
