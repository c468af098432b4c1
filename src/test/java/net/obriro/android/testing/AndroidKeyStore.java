/*
 * Registers a JCA provider named "AndroidKeyStore" whose AES key generator and key store share one
 * static map from alias to key. A key generated after an init with a KeyGenParameterSpec is filed
 * under that spec's alias, so a later KeyStore lookup of the alias returns the same key within the
 * JVM. install() must run before code asks for the provider. Certificates are never held: lookups
 * return null and adding one throws.
 */
package net.obriro.android.testing;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test stand-in for the device's "AndroidKeyStore" (Robolectric has none): AES keys generated
 * under an alias and kept in memory. The AWS SDK keeps the Cognito credentials it caches
 * encrypted with such a key, so Cognito can only be set up on a device that has one.
 */
public final class AndroidKeyStore extends Provider {

    /**
     * Shared by every AesGenerator and Store instance and kept for the JVM's lifetime; only
     * engineDeleteEntry removes an entry.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Test stand-in for the device key store");
        // JCA maps these service names to class names and creates the classes reflectively, so
        // both nested classes stay public with no-arg constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Makes the key store available to the code under test (once per JVM). */
    public static synchronized void install() {
        // Repeat calls add nothing; addProvider appends at lowest priority, so only requests that
        // name "AndroidKeyStore" are sure to reach this provider.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStore());
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {

        private String mAlias;
        private int mKeySize = 256;
        private SecureRandom mRandom = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            mRandom = random;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other parameter type fails here with a ClassCastException.
            final KeyGenParameterSpec spec = (KeyGenParameterSpec)params;
            mAlias = spec.getKeystoreAlias();
            // A spec without a positive key size falls back to 256 bits.
            mKeySize = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            // The size is taken as given, unchecked.
            mKeySize = keySize;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Bits to bytes: 256 gives 32 random bytes, 128 gives 16.
            final byte[] bytes = new byte[mKeySize / 8];
            mRandom.nextBytes(bytes);
            final SecretKey key = new SecretKeySpec(bytes, "AES");
            // After an init by size or random alone there is no alias, so the key is returned but
            // not stored; an alias from an earlier spec init still applies.
            if (mAlias != null) {
                KEYS.put(mAlias, key);
            }
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // The date is the moment of the call, not of key creation.
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Only SecretKey instances fit; any other key type throws ClassCastException.
            KEYS.put(alias, (SecretKey)key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * KeyStore requires load before use; nothing is read, so the store shows whatever the
         * shared map holds.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
