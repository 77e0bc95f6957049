/*
 * Base for Aomi API calls. Each subclass declares its business fields, and request() serializes
 * the object with fastjson, keeps the non-empty fields except serverUrl and privateKey, and signs
 * them with SignUtils. It then posts them as a form to serverUrl/th/<name>. The interface name
 * comes from the class name, so QrOrder posts to /th/qrOrder, and renaming a subclass changes its
 * URL.
 */
package com.norsavan.mobilepay.utils.aomipayutil;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norsavan.mobilepay.utils.AlipayHttpClient;

import lombok.Getter;
import lombok.Setter;

/**
 * 澳觅接口请求：表单POST到 serverUrl/th/接口名，接口名为类名首字母小写
 */
@Getter
@Setter
public abstract class AomiRequest {

	private static Logger logger = LoggerFactory.getLogger(AomiRequest.class);

	private String appId;
	private String serverUrl;
	private String privateKey;

	/**
	 * 发送请求，返回响应内容；失败时返回空串
	 */
	public String request() {
		Map<String, String> data = new TreeMap<String, String>();
		// JSON.toJSON walks the Lombok getters, so appId and every subclass field are included.
		// Primitive long fields are never null, so an unset amount is sent as 0 rather than
		// omitted. The TreeMap keeps keys sorted, and this same map feeds both the body and the
		// signature.
		for (Map.Entry<String, Object> field : ((JSONObject) JSON.toJSON(this)).entrySet()) {
			String value = field.getValue() == null ? "" : field.getValue().toString();
			if (!"serverUrl".equals(field.getKey()) && !"privateKey".equals(field.getKey()) && StringUtils.isNotEmpty(value)) {
				data.put(field.getKey(), value);
			}
		}
		String simpleName = getClass().getSimpleName();
		String url = serverUrl + "/th/" + Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1);
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> m : data.entrySet()) {
				// Values are URL-encoded only in the body; SignUtils receives the raw values from
				// data.
				body.append(m.getKey()).append("=").append(URLEncoder.encode(m.getValue(), "UTF-8")).append("&");
			}
			//签名已由SignUtils做URL编码
			body.append("sign=").append(SignUtils.MD5withRSASign(data, privateKey));
			logger.info("请求澳觅接口: {}, 参数: {}", url, body);
			return AlipayHttpClient.post(url, new StringEntity(body.toString(), ContentType.APPLICATION_FORM_URLENCODED));
		} catch (Exception e) {
			// Any failure, whether in encoding, signing or the POST, is logged and turned into the
			// empty-string return, which callers cannot tell apart from an empty reply.
			logger.info("请求澳觅接口异常", e);
		}
		return "";
	}
}
