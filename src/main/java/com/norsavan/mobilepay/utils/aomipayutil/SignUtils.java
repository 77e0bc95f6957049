/*
 * Builds request signatures from string maps and checks them, either as a SHA-1 hex digest keyed
 * by a token or as an MD5withRSA signature. Both signing paths first pass the map through
 * sortedMapExcludeSign, so the key order and the set of fields are the same in each. The RSA keys
 * are handled as Base64 text: generateKeyPair produces encodings that sign decodes as PKCS#8 and
 * verify decodes as X.509.
 */
package com.norsavan.mobilepay.utils.aomipayutil;

import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.SneakyThrows;

public class SignUtils {
	
	private static Logger logger=LoggerFactory.getLogger(SignUtils.class);
	
	/**
	 * Concatenates the token with each key and value, without separators, in case-sensitive key
	 * order, then returns the lowercase 40-character SHA-1 hex of the result. For example, token
	 * "t" with {b=2, a=1, sign=x} hashes "ta1b2".
	 */
	public static String sha1HexSign(String token, Map<String,String> data){
		SortedMap<String,String> keyVals = sortedMapExcludeSign(data);
		StringBuilder keyFields = new StringBuilder(token);
		Set<String> keys = keyVals.keySet();
		for(String key : keys) {
			// A null map passed in fails here with a NullPointerException from entrySet, before
			// anything is hashed.
			keyFields.append(key).append(keyVals.get(key));
		}
		return DigestUtils.sha1Hex(keyFields.toString());
	}
	
	/**
	 * Joins the fields as key=value pairs separated by '&'. The sample map in main becomes
	 * "ativiceParam=1&openUser=3&storeCode=2".
	 */
	public static String MD5withRSASign(Map<String,String> data, String privateKey) {
		SortedMap<String,String> keyVals = sortedMapExcludeSign(data); 
		StringBuilder keyFields = new StringBuilder();
		Set<String> keys = keyVals.keySet();
		for(String key : keys) {
			keyFields.append(key).append("=").append(keyVals.get(key)).append("&");
		}
		// Drops the trailing '&'. If every entry was filtered out, the builder is empty and this
		// throws, outside the try block.
		keyFields.deleteCharAt(keyFields.length() - 1);
		try {			
			return sign(keyFields.toString(),privateKey);
		} catch (Exception e) {
			// Key or signing failures are logged at info level, and the caller receives an empty
			// string instead of an exception.
			logger.info("MD5withRSA失败",e);
		}
		return "";
	}
	
	// Sorted copy of the data without the "sign" entry and without null or empty values
	private static SortedMap<String,String> sortedMapExcludeSign(Map<String,String> data) {
		SortedMap<String,String> result = new TreeMap<String, String>();
		for(Map.Entry<String,String> m :data.entrySet()) {
			String key = m.getKey();
			String value = m.getValue();
			if("sign".equalsIgnoreCase(key)|| value == null || "".equals(value))
				continue;
			result.put(key, value);
		}
		return result;
	}
	

    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "MD5withRSA";

    /**
     * Expects the signature as plain Base64. Hashes the data with the platform default charset, so
     * it must match the charset that sign used.
     */
    @SneakyThrows
    public static boolean verify(String data, String sign, String publicKey){
    		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
    		
    		PublicKey publicK = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
    		
    		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
    		
    		signature.initVerify(publicK);
    		
    		signature.update(data.getBytes());

    		return signature.verify(Base64.getDecoder().decode(sign.getBytes()));
    }

    // Returns the signature Base64-encoded and then URL-encoded
    @SneakyThrows
    public static String sign(String data, String privateKey){
    		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
    		PrivateKey privateK = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
    		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
    		signature.initSign(privateK);
    		signature.update(data.getBytes());
    		// Because of the URL encoding, '+', '/' and '=' in the Base64 text become percent
    		// escapes. Callers who pass this result to verify must URL-decode it first.
    		return URLEncoder.encode(getBase64String(signature.sign()),"utf-8");
    }

    private static String getBase64KeyAsString(Key key){
        return getBase64String(key.getEncoded());
    }

    private static String getBase64String(byte[] data){
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Keys are returned under "public" and "private" as Base64 text of getEncoded(), which is the
     * format that verify and sign decode.
     */
    @SneakyThrows
    public Map<String, String> generateKeyPair(int keySize) {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALGORITHM);
		kpg.initialize(keySize);
		KeyPair keyPair = kpg.generateKeyPair();
		Map<String, String> generatedKeyPair = new HashMap<String, String>();
		generatedKeyPair.put("public", getBase64KeyAsString(keyPair.getPublic()));
		generatedKeyPair.put("private", getBase64KeyAsString(keyPair.getPrivate()));
		return generatedKeyPair;
	}

    /**
     * Signs a fixed three-field map with the literal key and prints the result. With a key that
     * cannot be decoded, it prints the empty string.
     */
    public static void main(String[] args) {
    	  Map<String,String> data = new HashMap<>();
		 data.put("ativiceParam", "1");
		 data.put("storeCode", "2");
		 data.put("openUser", "3");
		 String privateKey = "PRIVATE_KEY_PLACEHOLDER";
		 String s=MD5withRSASign(data, privateKey);
		 System.out.println(s);
	}
}
