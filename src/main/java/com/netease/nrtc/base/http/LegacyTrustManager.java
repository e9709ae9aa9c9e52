/*
 * Forwards server certificate checks and the issuer list to the platform's default X509 trust
 * manager. Only on API level 15 and below does it adjust each certificate first.
 */
package com.netease.nrtc.base.http;

import android.os.Build;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class LegacyTrustManager implements X509TrustManager {
    private X509TrustManager delegate = null;

    /**
     * Takes the first manager from the default factory, initialized with the system's default
     * trusted certificates. Throws NoSuchAlgorithmException when the factory offers none.
     */
    public LegacyTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        final TrustManager[] trustManagers = factory.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        delegate = (X509TrustManager) trustManagers[0];
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] certificates, String authType) {
        // Do not check client certificates
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        // SDK_INT is the API level of the running device, so newer devices pass the chain to the
        // delegate unchanged.
        if (Build.VERSION.SDK_INT <= 15) {
            // 旧系统上移除关键扩展 keyUsage (2.5.29.15)
            for (X509Certificate certificate : certificates) {
                certificate.getCriticalExtensionOIDs().remove("2.5.29.15");
            }
        }
        // Any CertificateException from the delegate propagates to the caller unchanged.
        delegate.checkServerTrusted(certificates, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
