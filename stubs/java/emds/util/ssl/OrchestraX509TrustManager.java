// Stand-in for the host platform's API, not the plug-in's code.
package emds.util.ssl;

import emds.epi.decl.server.landscape.entries.LDAPData.Trustee;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Trusts the certificates of the trustee assigned to the current thread (without one, the JDK's own). */
public class OrchestraX509TrustManager implements X509TrustManager {
    private static final ThreadLocal<Trustee> contextTrustee = new ThreadLocal<Trustee>();
    private final X509TrustManager trustManager;

    public static void assignContextTrustee(Trustee trustee) {
        contextTrustee.set(trustee);
    }

    public OrchestraX509TrustManager() throws GeneralSecurityException, IOException {
        Trustee trustee = contextTrustee.get();
        KeyStore trustStore = null;
        if (trustee != null) {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(trustee.getTrustStore())) {
                trustStore.load(in, trustee.getPassword());
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);
        X509TrustManager found = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
            }
        }
        trustManager = found;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
