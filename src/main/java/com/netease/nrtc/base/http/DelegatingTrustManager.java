/*
 * Wraps the platform's default X509 trust manager and forwards both certificate checks and the
 * issuer list to it unchanged. This lets it be passed wherever a TrustManager is expected.
 */
package com.netease.nrtc.base.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

//自定义证书类
public final class DelegatingTrustManager implements X509TrustManager {
    private X509TrustManager delegate = null;

    public DelegatingTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trusted certificates.
        factory.init((KeyStore) null);
        final TrustManager[] trustManagers = factory.getTrustManagers();
        // An empty result surfaces as NoSuchAlgorithmException, which the constructor already
        // declares.
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        // The first manager is cast to X509TrustManager; any other type would throw
        // ClassCastException here.
        delegate = (X509TrustManager) trustManagers[0];
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] certificates, String authType) throws java.security.cert.CertificateException {
        delegate.checkClientTrusted(certificates, authType);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        delegate.checkServerTrusted(certificates, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
