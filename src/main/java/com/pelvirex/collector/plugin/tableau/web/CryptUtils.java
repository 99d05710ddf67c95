package com.pelvirex.collector.plugin.tableau.web;

import com.pelvirex.collector.exception.MIRuntimeException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Hex;

/**
 * Encrypts the password for the web login: RSA with PKCS#1 v1.5 padding under the public key whose
 * modulus and exponent the server hands out in hex, the result in hex.
 */
public class CryptUtils {

    public static String getEncryptedPass(String modulus, String exponent, String password) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Hex.encodeHexString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new MIRuntimeException("Could not encrypt the password with the server's key: " + e.getMessage());
        }
    }
}
