/*
 * Small HTTP POST helper shared by the pay services. The map overload turns parameters into a
 * UTF-8 form body and delegates to the entity overload, which sends any body and returns the
 * response content as text.
 */
package com.norsavan.mobilepay.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AlipayHttpClient {

    /**
     * 以UTF-8表单方式POST参数，返回响应内容
     */
    public static String post(String url, Map<String, String> parameters) throws IOException {
        List<NameValuePair> pairs = new ArrayList<>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return post(url, new UrlEncodedFormEntity(pairs, "UTF-8"));
    }

    /**
     * POST请求体，返回响应内容（UTF-8）
     */
    public static String post(String url, HttpEntity entity) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        // A new client is created and closed on every call, so no connections are reused between
        // requests. The body is read fully before the client closes, and connection failures
        // surface as IOException.
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            return EntityUtils.toString(httpclient.execute(post).getEntity(), "UTF-8");
        }
    }
}
