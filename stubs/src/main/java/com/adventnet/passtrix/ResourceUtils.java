// Stand-in for com.adventnet.passtrix.ResourceUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.utils.ResourceDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ResourceUtils {
    private static final Logger LOGGER = Logger.getLogger(ResourceUtils.class.getName());

    public static Long getResourceIdFromAccountId(Long accountId) {
        return (Long) PMPUtils.lookup("Ptrx_Account", "ACCOUNTID", accountId, "RESOURCEID");
    }

    public static Long getAccountId(Long passwdId) {
        return (Long) PMPUtils.lookup("Ptrx_Account", "PASSWDID", passwdId, "ACCOUNTID");
    }

    public static Long getPasswdId(Long accountId) {
        return PersistenceHandler.getPasswordId(accountId);
    }

    public static boolean isResourceExists(Long resourceId) {
        return PMPUtils.lookup("Ptrx_Resource", "RESOURCEID", resourceId, "RESOURCEID") != null;
    }

    public static boolean hasAccounts(Long resourceId) {
        return PMPUtils.lookup("Ptrx_Account", "RESOURCEID", resourceId, "ACCOUNTID") != null;
    }

    public static String getDNSName(Long resourceId) {
        return PersistenceHandler.getDNSName(resourceId);
    }

    /** The sync type of an operating system: its name in lower case ("windows", "windowsdomain", "linux"), as PersistenceHandler.getSyncType. */
    public static String getSyncType(String osType) {
        return osType == null ? null : osType.toLowerCase(java.util.Locale.ROOT);
    }

    /** Whether the user holds the Administrator role. */
    public static boolean isSuperAdmin(Long userId) {
        return com.adventnet.passtrix.role.util.PMPUserUtil.isUserWithFeatureRole(userId, "Administrator");
    }

    /** Whether the user owns the resource (Ptrx_ResourceOwner). */
    public static boolean isResourceOwner(Long resourceId, Long userId) {
        return userId != null && userId.equals(PMPUtils.lookup("Ptrx_ResourceOwner", "RESOURCEID", resourceId, "OWNERID"));
    }

    public static int getResExpiredPasswords(long resourceId) {
        // Every call throws UnsupportedOperationException in this stub instead of returning a
        // count, so any code path that asks for a resource's expired passwords fails here.
        throw new UnsupportedOperationException("ResourceUtils.getResExpiredPasswords");
    }

    /** The accounts (ACCOUNTID -> LOGINNAME) of the named resource that the user can access: all of a resource the user owns or that is shared to the user, and accounts shared to the user. */
    public static JSONObject getAllAccessibleAccountDetailsFromResourceName(String resourceName, Long userId) throws Exception {
        JSONObject accounts = new JSONObject();
        for (Object[] account : RelationalAPI.getInstance().executeQuery("SELECT a.ACCOUNTID, a.LOGINNAME FROM Ptrx_Account a JOIN Ptrx_Resource r ON r.RESOURCEID = a.RESOURCEID WHERE r.RESOURCENAME = ? AND (a.RESOURCEID IN"
                + " (SELECT RESOURCEID FROM Ptrx_ResourceOwner WHERE OWNERID = ? UNION SELECT RESOURCEID FROM Ptrx_ResourceUserShare WHERE USER_ID = ?) OR a.ACCOUNTID IN (SELECT ACCOUNTID FROM Ptrx_AccountUserShare WHERE USER_ID = ?))",
                Arrays.asList(resourceName, userId, userId, userId)).getRows()) {
            accounts.put(String.valueOf(account[0]), account[1]);
        }
        return accounts;
    }

    /** The login's domain (AaaLogin.DOMAINNAME: "DOMAIN@org" for a directory user), null if none. */
    public static String getUserDomainName(String loginName) {
        return (String) PMPUtils.lookup("AaaLogin", "NAME", loginName, "DOMAINNAME");
    }

    /** Adds a certificate-based account (no password; the file, encrypted, in Ptrx_CertBasedAuthen) to the resource; false when that fails. */
    public static boolean AddCertificateAccount(Long resourceId, String accountName, InputStream file, String fileName, String description, HashMap valueHash, HashMap<String, InputStream> accFileHash) {
        try {
            DataObject d = PersistenceHandler.getNewDO();
            d.addRow(new Row("Ptrx_Passwords"));
            Object passwdId = PersistenceHandler.persistence.add(d).getFirstValue("Ptrx_Passwords", "PASSWDID");
            d = PersistenceHandler.getNewDO();
            Row account = new Row("Ptrx_Account"), cert = new Row("Ptrx_CertBasedAuthen");
            account.set("RESOURCEID", resourceId);
            account.set("LOGINNAME", accountName);
            account.set("PASSWDID", passwdId);
            account.set("NOTES", description);
            cert.set("PASSWDID", passwdId);
            cert.set("CERTIFICATE", PasstrixCryptoUtil.encrypt(file));
            cert.set("FILENAME", fileName);
            d.addRow(account);
            d.addRow(cert);
            PersistenceHandler.persistence.add(d);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Adding certificate account " + accountName, e);
            return false;
        }
    }

    /** The account's certificate file, decrypted; null when it has none. */
    public static InputStream getCertificate(Long passwdId) {
        try (InputStream cert = (InputStream) PMPUtils.lookup("Ptrx_CertBasedAuthen", "PASSWDID", passwdId, "CERTIFICATE")) {
            return cert == null ? null : new ByteArrayInputStream(PasstrixCryptoUtil.decrypt(cert.readAllBytes()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getCertificateFileName(Long passwdId) {
        return (String) PMPUtils.lookup("Ptrx_CertBasedAuthen", "PASSWDID", passwdId, "FILENAME");
    }

    public static void updateExpiryStatus(Long accountId, String status) {
        try {
            RelationalAPI.getInstance().executeUpdate("INSERT INTO Ptrx_AccountExpiryStatus (ACCOUNTID, STATUS) VALUES (?, ?) ON CONFLICT (ACCOUNTID) DO UPDATE SET STATUS = EXCLUDED.STATUS",
                    Arrays.asList(accountId, status));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ResourceDetails getResourceDetails(Long resourceId) {
        ResourceDetails details = new ResourceDetails();
        details.setResourceName(PersistenceHandler.getResourceName(resourceId));
        details.setDnsName(PersistenceHandler.getDNSName(resourceId));
        details.setDomainName(PersistenceHandler.getResourceDomain(resourceId));
        details.setResourceSyncType(PersistenceHandler.getSyncType(resourceId));
        details.setResourceURL(PMPUtils.getresourceURL(resourceId));
        details.setGatewaySessionRecording(Boolean.TRUE.equals(PMPUtils.lookup("Ptrx_Resource", "RESOURCEID", resourceId, "GATEWAY_SESSION_RECORDING")));
        return details;
    }

    /** The account (of this or another resource, such as its domain's) that resets the resource's passwords; null if none. */
    public static Long isWinPasswordSyncConfigured(Long resourceId) {
        return (Long) PMPUtils.lookup("Ptrx_WinPasswordSync", "RESOURCEID", resourceId, "ACCOUNTID");
    }

    /** {that account, its resource}; null if none. */
    public static Long[] isWinPasswordSyncConfigured(Long resourceId, boolean withDetails) {
        Long accountId = isWinPasswordSyncConfigured(resourceId);
        return accountId == null ? null : new Long[] {accountId, getResourceIdFromAccountId(accountId)};
    }

    /** The entries of PMPNotificationUtils.getSharedResourceName whose osType is the type, indexed again from 0. */
    public static Hashtable getResTypeSharedResourceName(Hashtable sharedResources, String resourceType) {
        Hashtable<String, Object> table = new Hashtable<>();
        for (int i = 0, j = 0; i < sharedResources.size() / 4; i++) {
            if (resourceType.equalsIgnoreCase((String) sharedResources.get("osType" + i))) {
                for (String key : new String[]{"resName", "resId", "osType", "dnsName"}) {
                    table.put(key + j, sharedResources.get(key + i));
                }
                j++;
            }
        }
        return table;
    }
}
