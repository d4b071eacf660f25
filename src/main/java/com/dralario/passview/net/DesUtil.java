/*
 * Encrypts and decrypts with DES in CBC mode and PKCS5 padding, exchanging the data as Base64
 * text. Both directions build the secret key and the IV from the same key.getBytes(), so
 * decryption succeeds only with the key used for encryption. The Base64 text has no padding or
 * line breaks, and decryptFromBase64 reads it with the same flags.
 */
package com.dralario.passview.net;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesUtil {

/**
 * 将字节数组使用密匙解密
 * @param key 字符串类型密匙
 * @param bytes 被解密的字节数组
 * @return 解密后的字节数组 
 * @throws Exception 
 */
public static byte[] decryptBytes(String key,byte[] bytes) throws Exception{
try {
  // DESKeySpec uses the first 8 bytes and throws when the key has fewer than 8.
  DESKeySpec desKeySpec = new DESKeySpec(key.getBytes());
  SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
  SecretKey secretKey = factory.generateSecret(desKeySpec);
  // CBC
  Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
  // The whole key array becomes the IV, and DES in CBC mode needs an 8-byte IV, so the key must be
  // exactly 8 bytes in the default charset or init throws.
  IvParameterSpec iv = new IvParameterSpec(key.getBytes());
  cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
  return cipher.doFinal(bytes);
 } catch (Exception e) {
  // Wraps every failure in a plain Exception whose cause is the original error.
  throw new Exception(e);
 }
}

public static String decryptFromBase64(String key,String string){
	String de = "";
	try {
		// A wrong key, bad Base64 or a padding error all lead to the empty-string return below, so
		// an empty result cannot be told apart from an empty plaintext.
		de = new String(decryptBytes(key,Base64.decode(string, Base64.NO_PADDING | Base64.NO_WRAP)));
		return de;
	} catch (Exception e) {
		return "";
	}
}

public static String encrypt(String key,String string) throws Exception{
	// getBytes uses the platform default charset, which matches the new String call in
	// decryptFromBase64.
	return encryptToBase64(key,string.getBytes());
}

/**
 * 将字节数组使用密匙加密
 * @param key 字符串类型密匙
 * @param bytes 被加密的字节数组
 * @return 加密后数据的Base64字符串 
 * @throws Exception 
 */
public static String encryptToBase64(String key,byte[] bytes) throws Exception{
 try {
  DESKeySpec desKeySpec = new DESKeySpec(key.getBytes());
  SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
  SecretKey secretKey = factory.generateSecret(desKeySpec);
  // CBC
  Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
  IvParameterSpec iv = new IvParameterSpec(key.getBytes());
  cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
  return android.util.Base64.encodeToString(cipher.doFinal(bytes), Base64.NO_PADDING | Base64.NO_WRAP);
 } catch (Exception e) {
	 throw new Exception(e);
 }
}

}
