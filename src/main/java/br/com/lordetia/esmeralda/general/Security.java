package br.com.lordetia.esmeralda.general;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values the app sends in request headers (the IMEI), with AES under the app's fixed
 * key. The same input always gives the same text.
 */
public class Security {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static final byte[] KEY = "Esmeralda#Imei16".getBytes(StandardCharsets.UTF_8);

    /**
     * Returns the encrypted UTF-8 bytes of value as Base64 on one line.
     */
    public static String encrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // AES with PKCS5 padding is required on every Java and Android platform.
            throw new IllegalStateException("Falha ao criptografar.", e);
        }
    }
}
