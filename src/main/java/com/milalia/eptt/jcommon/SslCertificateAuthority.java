/*
 * Installs a process-wide default TLS socket factory for HttpsURLConnection that accepts
 * certificate chains trusted either by the platform's default trust store or by one extra CA
 * certificate read from a stream, and can later restore the previous factory.
 * setCustomCertificateAuthority parses the certificate and stores it in an in-memory key store. It
 * then wraps both trust sources in UnifiedTrustManager and installs the socket factory of a TLS
 * context built on it. The static defaultFactory keeps the factory that was in place before the
 * first install, and clearCustomCertificateAuthority puts it back and resets the field.
 */
package com.milalia.eptt.jcommon;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class SslCertificateAuthority
{
    private static final String TAG = "SCA";

    /**
     * Holds the default factory captured before the first custom install; null means there is
     * nothing to restore.
     */
    private static SSLSocketFactory defaultFactory = null;

    static void setCustomCertificateAuthority(InputStream is)
    {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;
            // The try-with-resources closes the buffered wrapper, which also closes the caller's
            // stream.
            try (InputStream caInput = new BufferedInputStream(is)) {
                ca = cf.generateCertificate(caInput);
                Debugger.s(TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore;
            keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream creates an empty key store in memory instead of reading
            // one from storage.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore.
            UnifiedTrustManager utm = new UnifiedTrustManager(keyStore);


            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null SecureRandom lets
            // the provider pick its default.
            context.init(null, new TrustManager[]{utm}, null);

            // setup factory for default HttpsURLConnection instances
            if (defaultFactory == null) {
                defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            }
            // Connections created after this call pick up the new factory; connections created
            // earlier keep the factory they already had.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (CertificateException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException | IOException | NullPointerException ex) {
            Debugger.e(TAG, "Failed to install CA cert", ex);
        }
    }

    static void clearCustomCertificateAuthority() 
    {
        if (defaultFactory != null) {
            try {
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
                // Resetting the field lets a later install capture the original default again.
                defaultFactory = null;
            } catch (Exception ex) {
                Debugger.e(TAG, "Failed to restore default factory", ex);
            }
        }
    }

    private static class UnifiedTrustManager implements X509TrustManager
    {
        private X509TrustManager localTrustManager;
        private X509TrustManager defaultTrustManager;

        UnifiedTrustManager(KeyStore keyStore) throws KeyStoreException 
        {
            try {
                // A null key store makes the factory use the platform's default trusted CAs.
                this.defaultTrustManager = createTrustManager(null);
                this.localTrustManager = createTrustManager(keyStore);
            } catch (NoSuchAlgorithmException ex) {
                Debugger.e(TAG, "Failed to create trust manager", ex);
            }
        }

        private X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException 
        {
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
            trustManagerFactory.init(keyStore);
            // Casts the first manager returned by the factory for the default algorithm.
            return (X509TrustManager)trustManagerFactory.getTrustManagers()[0];
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException 
        {
            // The default trust store is tried first, and the custom CA is checked only when it
            // rejects the chain. If both reject, the custom manager's exception is what
            // propagates.
            try {
                this.defaultTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException ce) {
                this.localTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException 
        {
            // Applies the same fallback order as the server check.
            try {
                this.defaultTrustManager.checkClientTrusted(chain, authType);
            } catch (CertificateException ce) {
                this.localTrustManager.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() 
        {
            X509Certificate[] defaultCerts = this.defaultTrustManager.getAcceptedIssuers();
            X509Certificate[] localCerts = this.localTrustManager.getAcceptedIssuers();

            // For example, 150 default issuers and 1 local issuer give a 151-element array with
            // the default issuers first and the custom CA at index 150.
            X509Certificate[] unified = Arrays.copyOf(defaultCerts, defaultCerts.length + localCerts.length);
            System.arraycopy(localCerts, 0, unified, defaultCerts.length, localCerts.length);
            return unified;
        }
    }
}
