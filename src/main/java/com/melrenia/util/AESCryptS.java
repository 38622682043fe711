/*
 * Encrypts and decrypts with AES under one fixed key, holding a single Cipher that init creates
 * and that encodeByte and decodeByte reuse. init must run first, because cipher and skeySpec stay
 * null until then. isEncMode records the cipher's current direction, so an encode or decode call
 * re-initialises the cipher only when the direction changes. The String methods carry ciphertext
 * as upper-case hex through ByteUtils.
 */
package com.melrenia.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptS {

    public static final String ALG_DEFAULT = "AES/ECB/PKCS5Padding";
    public static final String ALG_SECURECHAT = "AES/ECB/PKCS7Padding";

    private SecretKeySpec skeySpec;
    private Cipher cipher;

    private boolean isEncMode = true;
    private byte[] key;

    public AESCryptS(String key) {
        // Uses the platform default charset to turn the key into bytes.
        this.key = key.getBytes();
    }

    public AESCryptS(byte[] key) {
        this.key = key;
    }

    public Cipher init(String algorithm, int mode) throws Exception {
        skeySpec = new SecretKeySpec(key, "AES");
        cipher = Cipher.getInstance(algorithm);
        cipher.init(mode, skeySpec);
        // Any mode other than ENCRYPT_MODE is recorded as decrypt.
        isEncMode = (mode == Cipher.ENCRYPT_MODE);

        return cipher;
    }

    public void setDecryptMode() throws Exception {
        // Re-initialises only when switching direction; called before init, this throws
        // NullPointerException.
        if (isEncMode == true) {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            isEncMode = false;
        }
    }

    public void setEncryptMode() throws Exception {
        if (isEncMode == false) {
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            isEncMode = true;
        }
    }

    public String decodeString(String data) throws Exception {
        byte[] byteFin = decodeByte(ByteUtils.toBytesFromHexString(data));
        // Plaintext bytes become a String in the platform default charset.
        return new String(byteFin);
    }

    public byte[] decodeByte(byte[] data) throws Exception {

        setDecryptMode();
        byte[] byteFin = cipher.doFinal(data);
        return byteFin;
    }

    public byte[] decodeByte(byte[] data, int offset, int len) throws Exception {
        setDecryptMode();

        byte[] byteFin = cipher.doFinal(data, offset, len);

        return byteFin;
    }

    public String encodeString(String data) throws Exception {

        return encodeString(data.getBytes());
    }

    public String encodeString(byte[] data) throws Exception {

        byte[] encData = encodeByte(data);

        return ByteUtils.toHexString(encData);
    }

    public byte[] encodeByte(byte[] data) throws Exception {

        setEncryptMode();

        return cipher.doFinal(data);
    }
}
