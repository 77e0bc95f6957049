/*
 * Checks two refusals of MobilepayApi.runFunction that need no server: payType 0, and a wxkey that
 * is not DES text.
 */
package com.norsavan.mobilepay.service;

import static org.junit.Assert.assertEquals;

import com.norsavan.mobilepay.model.MobileParameter;

import java.util.Map;

import org.junit.Test;

public class MobilepayApiTest {

    @Test
    public void payTypeZeroIsRefused() {
        MobileParameter mp = new MobileParameter();
        mp.setPayType(0);
        Map<String, Object> map = MobilepayApi.runFunction(mp);
        // The refusal code is the Integer 1, not a String, so assertEquals also checks its type.
        assertEquals(1, map.get("code"));
        assertEquals("PayType为空", map.get("msg"));
    }

    @Test
    public void keyThatIsNotDesTextIsRefused() {
        MobileParameter mp = new MobileParameter();
        mp.setPayType(2);
        mp.setWxkey("not des text");
        assertEquals("解析密钥失败！", MobilepayApi.runFunction(mp).get("msg"));
    }
}
