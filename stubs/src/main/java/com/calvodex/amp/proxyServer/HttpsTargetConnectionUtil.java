// Stand-in for com.calvodex.amp.proxyServer.HttpsTargetConnectionUtil, the maker's AMP HTTPS gateway target helper: only the members this module calls.
// The gateway's trusted certificates are kept in AMP_HTTPS_GATEWAY_TRUSTED_CERTS (Base64 DER by alias, the certificate's subject).
package com.calvodex.amp.proxyServer;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.amp.proxyServer.entity.TrustStoreUpdateDetails;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class HttpsTargetConnectionUtil {
    /** The URL without surrounding blanks and trailing slashes. */
    public static String trimHttpConnectionUrl(String url) {
        return url == null ? null : url.trim().replaceAll("/+$", "");
    }

    /** {userId, isActive} of the login session of the SSO id; {} when it has none. */
    public static JSONObject getUserModel(String ssoId) throws Exception {
        List<Object[]> rows = RelationalAPI.getInstance().executeQuery("SELECT l.USER_ID FROM AaaAccHttpSession h JOIN AaaAccSession s ON s.SESSION_ID = h.SESSION_ID"
                + " JOIN AaaAccount a ON a.ACCOUNT_ID = s.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE h.SSO_ID = ?", List.of(ssoId)).getRows();
        return rows.isEmpty() ? new JSONObject() : new JSONObject().put("userId", rows.get(0)[0]).put("isActive", true);
    }

    /** Adds every certificate (PEM or DER) in the files certificateName and trustStorePath (paths on this server) to the trust store; a file that cannot be read throws. */
    public static TrustStoreUpdateDetails importCertificateIntoTrustStore(HttpServletRequest request) throws Exception {
        TrustStoreUpdateDetails details = new TrustStoreUpdateDetails();
        for (String path : new String[] {request.getParameter("certificateName"), request.getParameter("trustStorePath")}) {
            if (path == null || path.trim().isEmpty()) {
                continue;
            }
            try (InputStream in = new FileInputStream(path.trim())) {
                for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    String alias = ((X509Certificate) cert).getSubjectX500Principal().getName();
                    RelationalAPI.getInstance().executeUpdate("INSERT INTO AMP_HTTPS_GATEWAY_TRUSTED_CERTS (ALIAS, CERTIFICATE) VALUES (?, ?) ON CONFLICT (ALIAS) DO UPDATE SET CERTIFICATE = EXCLUDED.CERTIFICATE",
                            List.of(alias, Base64.getEncoder().encodeToString(cert.getEncoded())));
                    details.addAuditMessage("Certificate " + alias + " added to the HTTPS gateway trust store");
                }
            }
        }
        details.setStatus(!details.getAuditMessage().isEmpty());
        details.setMessage(details.isStatus() ? "Certificates imported: " + details.getAuditMessage().size() : "No certificate found");
        return details;
    }
}
