/*
 * Encrypts a string with DES in CBC mode with PKCS5 padding, using the class's fixed key and IV,
 * and returns the result as Base64 text. Because both key and IV are constant, equal inputs always
 * give equal outputs.
 */
package com.cyderix.shou.common.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加密
 */
public class DES {
   
    private static final String secretKey = "CHANGEME";
    private static byte[] iv = { (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78, (byte) 0x90,
            (byte) 0xAB, (byte) 0xCD, (byte) 0xEF };

    /**
     * Description 使用固定密钥进行DES加密，失败时返回原文的Base64编码
     * @param encryptString 待加密的字符串
     * @return Base64编码后的结果
     */
    public static  String encryptDES(String encryptString){
    	// Pre-filled with the plaintext bytes, which come from the platform default charset. If
    	// any step below throws, the empty catch keeps this value, so the plaintext itself is
    	// Base64-encoded.
    	byte[] encryptedData = encryptString.getBytes();
        try{
            IvParameterSpec zeroIv = new IvParameterSpec(iv);//返回一个 IvParameterSpec 对象，并使用指定的字节作为 IV.
            
            SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "DES");//将 Key 类转换成加密的 SecretKey 对象
            
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);
            encryptedData = cipher.doFinal(encryptString.getBytes());
        }catch(Exception e){}
        return Base64Util.encode(encryptedData);
    }
    
}
