/*
 * Decrypts UTF-8 strings that were stored as AES-CBC ciphertext with PKCS7 padding. The key comes
 * from Content.content() and the IV is a fixed 16-byte array. One cipher is built lazily and kept
 * in a static field, so every call after the first reuses it.
 */
package com.quanetia.trainchinese.platform;

import com.quanetia.content.Content;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.UnsupportedEncodingException;

public class TCPlatformCryptoUtils {
    private static BufferedBlockCipher stringDecryptionCipher;


    /**
     * Any padding or final-block failure, or an undecodable charset, yields an empty string
     * instead of an exception.
     */
    public static final String decryptStringBytes(byte[] stringBytes) {
        if (stringDecryptionCipher == null) {
            stringDecryptionCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
            KeyParameter keyParam = new KeyParameter(Content.content().getBytes());
            ParametersWithIV params = new ParametersWithIV(keyParam, new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0});
            stringDecryptionCipher.reset();
            stringDecryptionCipher.init(false, params);
        }
        // getOutputSize is only an upper bound before padding is stripped: 32 ciphertext bytes
        // holding a 20-byte string allocate 32 bytes, but outLen ends at 20.
        byte[] outData = new byte[stringDecryptionCipher.getOutputSize(stringBytes.length)];
        int outLen = stringDecryptionCipher.processBytes(stringBytes,0,stringBytes.length,outData,0);
        try {
            // doFinal removes the padding and resets the cipher, so the cached instance starts
            // clean for the next string.
            outLen += stringDecryptionCipher.doFinal(outData, outLen);
        } catch (Exception e) {
            return "";
        }
        // Copy the fitted/resized array portion
        byte[] finalData = new byte[outLen];
        // Trims the buffer to the real length so the padding bytes do not reach the decoded
        // string.
        System.arraycopy(outData,0,finalData,0,outLen);

        try {
            return new String(finalData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }


    public static byte[] encryptData(byte[] data) {
        return null;
    }
}
