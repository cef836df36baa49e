package com.calvodex.pam360;

import static com.calvodex.pam360.DomainJITTest.account;
import static com.calvodex.pam360.DomainJITTest.jit;
import static com.calvodex.pam360.DomainJITTest.resource;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Windows local-group elevation through the installed connector, over the local groups the PamCppConnect stand-in keeps per host. */
class LocalGroupElevationTest {
    final String tag = "lg" + System.nanoTime(), dns = tag + ".example";
    /**
     * A random non-negative id below 2^40. Group features and the selected groups are stored and
     * read back under it.
     */
    final long ac = ThreadLocalRandom.current().nextLong(1L << 40);
    /**
     * Set by resourceWithResetAccount, or directly in the domain test. Every jit() call here takes
     * this resource id.
     */
    long res;

    /**
     * Creates the Windows resource and records its administrator account in Ptrx_WinPasswordSync.
     * The id goes into res and is also returned.
     */
    long resourceWithResetAccount() throws Exception {
        res = resource(tag, "Windows", null);
        sql("INSERT INTO Ptrx_WinPasswordSync (RESOURCEID, ACCOUNTID) VALUES (?, ?)", res, account(res, "administrator"));
        return res;
    }

    List<String> members(String group) {
        return PamCppConnect.getAllLocalGroupsWithUsers(dns, "administrator", "").get(group);
    }

    /**
     * Looks up an entry by exact groupName in the list's data array. On a miss it throws
     * AssertionError carrying the whole list, so a failed test shows what the server answered.
     */
    static JSONObject group(String list, String name) {
        JSONArray data = new JSONObject(list).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (name.equals(data.getJSONObject(i).getString("groupName"))) {
                return data.getJSONObject(i);
            }
        }
        throw new AssertionError(name + " not in " + list);
    }

    @Test
    void theGroupListIsCachedUntilRefreshed() throws Exception {
        resourceWithResetAccount();
        // The first read with refresh=false has to load from the host, so administrator is found
        // in Administrators.
        assertEquals(List.of("administrator"), group(jit().getLocalGroupList(res, "", false), "Administrators").getJSONArray("users").toList());
        // Adds newbie to Users directly on the host, which the list already cached by jit() does
        // not see.
        PamCppConnect.userToLocalGroup(dns, "administrator", "", "newbie", "Users", true, "", false);
        JSONObject cached = group(jit().getLocalGroupList(res, "Users", false), "Users");
        // Without refresh, Users still shows no members. It is marked selected only because
        // "Users" was passed as the selected group.
        assertTrue(cached.getBoolean("selected") && cached.getJSONArray("users").isEmpty(), cached.toString());
        // With refresh=true the list is read from the host again and newbie appears.
        assertEquals(List.of("newbie"), group(jit().getLocalGroupList(res, "", true), "Users").getJSONArray("users").toList());
    }

    @Test
    void anAccountIsElevatedAndRevokedOnceCheckedIn() throws Exception {
        resourceWithResetAccount();
        long svc = account(res, "svc");
        jit().addLocalGroupFeatures(new HashMap<>(Map.of("GroupElevation", true)), ac);
        jit().addLocalSelectedGroups("Administrators,Remote Desktop Users", ac);
        assertEquals(Map.of("elevateGroupEnable", true, "elevatedGroupsName", "Administrators,Remote Desktop Users"), jit().getLocalGroupData(ac));
        assertEquals("Administrators,Remote Desktop Users", jit().getLocalSelectedGroups(ac));
        // svc already belongs to Remote Desktop Users before elevation. Revocation must therefore
        // leave that membership in place.
        PamCppConnect.userToLocalGroup(dns, "administrator", "", "svc", "Remote Desktop Users", true, "", false);

        assertTrue(jit().addLocalGroupActions(ac, res, svc, 1));
        assertTrue(members("Administrators").contains("svc"));
        // The session records Remote Desktop Users as a group svc already had. Only Administrators
        // is taken away later, as the assertion near the end shows.
        assertEquals("Remote Desktop Users", sql("SELECT g.AVAILABLEGROUPNAMES FROM PAM_LOCALGROUP_ActiveSelectedGroups g JOIN PAM_LOCALGROUP_ActiveSessions s"
                + " ON s.LOCALGROUPACTIVESESSIONID = g.LOCALGROUPACTIVESESSIONID WHERE s.ACCOUNTID = ?", svc).get(0).get("AVAILABLEGROUPNAMES"));
        // Before updateActiveLSPSession marks the session, deleting active sessions leaves svc
        // elevated.
        jit().deleteActiveLSPSession();
        assertTrue(members("Administrators").contains("svc"));
        jit().updateActiveLSPSession(svc);
        // With no DNS name the host cannot be reached. Deletion then leaves the membership, and
        // the session survives to be retried below.
        sql("UPDATE Ptrx_Resource SET DNSNAME = NULL WHERE RESOURCEID = ?", res);
        jit().deleteActiveLSPSession();
        assertTrue(members("Administrators").contains("svc"));
        sql("UPDATE Ptrx_Resource SET DNSNAME = ? WHERE RESOURCEID = ?", dns, res);
        // With the DNS name restored, the same call revokes Administrators, keeps the group svc
        // had before, and drops the session row.
        jit().deleteActiveLSPSession();
        assertFalse(members("Administrators").contains("svc"));
        assertEquals(List.of("svc"), members("Remote Desktop Users"));
        assertTrue(sql("SELECT * FROM PAM_LOCALGROUP_ActiveSessions WHERE ACCOUNTID = ?", svc).isEmpty());
    }

    @Test
    void aRenamedDomainAccountIsRevokedByItsStoredNameWhenDeleted() throws Exception {
        // A WindowsDomain resource whose domain name is "CORP"+tag. Members on the host are
        // therefore named "CORP<tag>/<login>".
        res = resource(tag, "WindowsDomain", "CORP" + tag);
        sql("INSERT INTO Ptrx_DomainDetails (DOMAINNAME, LOGINNAME, PASSWORD, ISSSL) VALUES (?, 'administrator', ?, true)", "corp" + tag, PasstrixCryptoUtil.encrypt("pw"));
        long svc = account(res, "svc"), other = account(res, "other");
        jit().addLocalGroupFeatures(new HashMap<>(Map.of("GroupElevation", true)), ac);
        jit().addLocalSelectedGroups("Backup Operators", ac);
        assertTrue(jit().addLocalGroupActions(ac, res, svc, 1) && jit().addLocalGroupActions(ac, res, other, 1));
        // Renames svc in the database after it was elevated. Only its stored name matches the host
        // entry.
        sql("UPDATE Ptrx_Account SET LOGINNAME = 'svc-renamed' WHERE ACCOUNTID = ?", svc);
        // Deleting by svc's password id removes svc from Backup Operators under its stored name
        // "svc", so only other is left.
        jit().removeLocalGroupatAccResDelete(new Long[] {(Long) sql("SELECT PASSWDID FROM Ptrx_Account WHERE ACCOUNTID = ?", svc).get(0).get("PASSWDID")}, "admin", "127.0.0.1", 1L, 1);
        assertEquals(List.of("CORP" + tag + "/other"), members("Backup Operators"));
        // Deleting other's session by account id clears its session row but does not take other
        // out of the group.
        jit().deleteActiveLSPSession(other);
        assertTrue(sql("SELECT * FROM PAM_LOCALGROUP_ActiveSessions WHERE ACCOUNTID IN (?, ?)", svc, other).isEmpty());
        assertEquals(List.of("CORP" + tag + "/other"), members("Backup Operators"));
    }
}
