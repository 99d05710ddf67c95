package com.pelvirex.util;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated 
public class WebClients {

	protected static Logger logger = LoggerFactory.getLogger(WebClients.class);

	private static class ExcludedCiphersSocketFactory extends SSLConnectionSocketFactory {

		private String[] enabledSuites = null;
		private SSLContext ctx;

		public ExcludedCiphersSocketFactory() {
			super(SSLContexts.createDefault(), new DefaultHostnameVerifier());
		}

		public ExcludedCiphersSocketFactory(final SSLContext sslContext, final HostnameVerifier verifier) {
			super(sslContext, verifier);
			ctx = sslContext;
			setExcludePatterns(new String[]{"_DH_","_DHE_"});
		}

		public void setExcludePatterns(String[] excludePatterns) {
			final List<String> ciphers = new ArrayList<>();
			for (final String cipher : ctx.getDefaultSSLParameters().getCipherSuites()) {
				boolean excluded = false;
				for(String pattern : excludePatterns) {
					if (cipher.indexOf(pattern) >= 0) 
						excluded = true;
				}
				if (!excluded)
					ciphers.add(cipher);
			}
			enabledSuites = ciphers.toArray(new String[0]);
		}

		@Override
		protected void prepareSocket(final SSLSocket socket) {
            if (null != enabledSuites) {
                socket.setEnabledCipherSuites(enabledSuites);
            }
            socket.setEnabledProtocols(new String[]{"TLSv1.2", "TLSv1.1", "TLSv1"});
		}
	}

	/**
	 * Gets HTTPClient using sane defaults
	 * 
	 * @return {@link CloseableHttpClient}
	 */
	public static CloseableHttpClient getDefault() {
		return getDefault(false);
	}

	/**
	 * Gets HTTPClient using sane defaults
	 * 
	 * @return {@link CloseableHttpClient}
	 */
	public static CloseableHttpClient getDefault(boolean trustEveryone) {
		return create(defaultContext(trustEveryone));
	}

	/**
	 * Overly trusting HTTP Client
	 * 
	 * @return {@link CloseableHttpClient}
	 */
	public static CloseableHttpClient getOverlyTrustingClient() {
		return create(defaultContext(true), false);
	}

	/**
	 * Overly trusting HTTP Client
	 * 
	 * @param followRedirect Indicates whether redirects should be followed
	 * @return {@link CloseableHttpClient}
	 */
	public static CloseableHttpClient getOverlyTrustingClient(boolean followRedirect)
	{
		return create(defaultContext(true), false, followRedirect);
	}

	/**
	 * Gets HTTP client with SSL context parametrised with JKS keystore. System property
	 * javax.net.ssl.keyStore is used to find the keystore. JKS trust store is also searched for at location set
	 * by javax.net.ssl.trustStore.
	 * 
	 * @param keyPassword Private key password. Used as password to access private key from KeyStore. 
	 * @param verifyHostnames Indicates whether Java should verify SSL hostnames
	 * @return {@link CloseableHttpClient}
	 * @throws UnrecoverableKeyException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public static CloseableHttpClient getMutualSSLAuthenticatingClient(String keyPassword, boolean verifyHostnames) 
			throws UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
		return getMutualSSLAuthenticatingClient(null, null, keyPassword, null, null, verifyHostnames);
	}
	
	/**
	 * Gets HTTP client with SSL context parametrised with JKS keystore.
	 * 
	 * @param keyPassword Private key password. Used as password to access private key from KeyStore. 
	 * @param trustEveryone Indicates whether self-signed certificates are trusted
	 * @param verifyHostnames Indicates whether Java should verify SSL hostnames
	 * @return {@link CloseableHttpClient}
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws KeyManagementException
	 */
	public static CloseableHttpClient getMutualSSLAuthenticatingClient(String keyPassword, boolean trustEveryone, boolean verifyHostnames) 
			throws UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
		return getMutualSSLAuthenticatingClient(null, null, keyPassword, trustEveryone, verifyHostnames);
	}
	
	/**
	 * Gets HTTP client with SSL context parametrised with JKS keystore.
	 * 
	 * @param keyStore KeyStore location. Can be <code>null</code>, in this case location is retrieved from system property <code>javax.net.ssl.keyStore</code>.
	 * @param keyStorePassword KeyStore password. Can be <code>null</code>, in this case password is retrieved from system property <code>javax.net.ssl.keyStorePassword</code>.
	 * @param keyPassword Private key password. Used as password to access private key from KeyStore. 
	 * @param trustStore TrustStore location. Can be <code>null</code>, in this case location is retrieved from system property <code>javax.net.ssl.trustStore</code>.
	 * @param trustStorePassword TrustStore password. Can be <code>null</code>, in this case password is retrieved from system property <code>javax.net.ssl.trustStorePassword</code>.
	 * @param verifyHostnames Indicates whether Java should verify SSL hostnames
	 * @return {@link CloseableHttpClient}
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws KeyManagementException
	 */
	public static CloseableHttpClient getMutualSSLAuthenticatingClient(String keyStore, String keyStorePassword, String keyPassword, String trustStore,
			String trustStorePassword, boolean verifyHostnames) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException,
			IOException, KeyManagementException {
		if (keyStore == null || keyStore.isEmpty())
			keyStore = System.getProperty("javax.net.ssl.keyStore");
		if (keyStorePassword == null || keyStorePassword.isEmpty())
			keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword");
		if (trustStore == null || trustStore.isEmpty())
			trustStore = System.getProperty("javax.net.ssl.trustStore");
		if (trustStorePassword == null || trustStorePassword.isEmpty())
			trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
		SSLContextBuilder ctxBuilder = SSLContexts.custom().loadKeyMaterial(new File(keyStore), keyStorePassword.toCharArray(), keyPassword.toCharArray());
		if (trustStore != null)
			ctxBuilder.loadTrustMaterial(new File(trustStore), trustStorePassword != null ? trustStorePassword.toCharArray() : null);
		return create(ctxBuilder.build(), verifyHostnames);
	}
	
	/**
	 * Gets HTTP client with SSL context parametrised with JKS keystore.
	 * 
	 * @param keyStore KeyStore location. Can be <code>null</code>, in this case location is retrieved from system property <code>javax.net.ssl.keyStore</code>.
	 * @param keyStorePassword KeyStore password. Can be <code>null</code>, in this case password is retrieved from system property <code>javax.net.ssl.keyStorePassword</code>.
	 * @param keyPassword Private key password. Used as password to access private key from KeyStore. 
	 * @param trustEveryone Indicates whether self-signed certificates are trusted
	 * @param verifyHostnames Indicates whether Java should verify SSL hostnames
	 * @return {@link CloseableHttpClient}
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws KeyManagementException
	 */
	public static CloseableHttpClient getMutualSSLAuthenticatingClient(String keyStore, String keyStorePassword, String keyPassword, boolean trustEveryone, boolean verifyHostnames) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException,
			IOException, KeyManagementException {
		if (keyStore == null || keyStore.isEmpty())
			keyStore = System.getProperty("javax.net.ssl.keyStore");
		if (keyStorePassword == null || keyStorePassword.isEmpty())
			keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword");
		SSLContextBuilder ctxBuilder = SSLContexts.custom().loadKeyMaterial(new File(keyStore), keyStorePassword.toCharArray(), keyPassword.toCharArray());
		if (trustEveryone) 
			ctxBuilder.loadTrustMaterial(TrustSelfSignedStrategy.INSTANCE);
		return create(ctxBuilder.build(), verifyHostnames);
	}

	/**
	 * Get default SSL context. If trustEveryone is set to true, then all server
	 * certificates are accepted; otherwise self-signed certificates are accepted as well.
	 * 
	 * @param trustEveryone
	 * @return {@link SSLContext}
	 */
	public static SSLContext defaultContext(boolean trustEveryone) {
		SSLContext ctx = null;
		org.apache.http.ssl.TrustStrategy ts = null;
		ts = trustEveryone ? new TrustStrategy() {

			@Override
			public boolean isTrusted(final X509Certificate[] x509Certificates, final String authType) throws CertificateException {
				return true;
			}
		} : TrustSelfSignedStrategy.INSTANCE;
		try {
			ctx = SSLContexts.custom().loadTrustMaterial(ts).build();
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
		}
		return ctx;
	}

	private static CloseableHttpClient create(final SSLContext ctx) {
		return create(ctx, true);
	}

	private static CloseableHttpClient create(final SSLContext ctx, boolean verifyHostname) {
		return defaultBuilder(ctx, verifyHostname).build();
	}
	
	private static CloseableHttpClient create(final SSLContext ctx, boolean verifyHostname, boolean followRedirect) {
		return defaultBuilder(ctx, verifyHostname, followRedirect).build();
	}

	public static HttpClientBuilder defaultBuilder(SSLContext ctx, boolean verifyHostname) {
		return defaultBuilder(ctx, verifyHostname, true);
	}

	public static HttpClientBuilder defaultBuilder(SSLContext ctx, boolean verifyHostname, boolean followRedirect) {
		HostnameVerifier hostnameVerifier = verifyHostname ? new DefaultHostnameVerifier() : NoopHostnameVerifier.INSTANCE;
		ExcludedCiphersSocketFactory sf = new ExcludedCiphersSocketFactory(ctx, hostnameVerifier);
		HttpClientBuilder builder = HttpClients.custom().setSSLSocketFactory(sf);
		if (followRedirect) {
			logger.debug("Set Lax Redirect Strategy!");
			builder.setRedirectStrategy(new LaxRedirectStrategy());
		}
		return builder;
	}

 }
