// Stand-in for com.adventnet.authentication.Credential, the host server's logged-in user credential, not served by any registry: only the members this module calls.
package com.adventnet.authentication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Credential {

    private final Long userId;
    private final Long accountId;
    private final String loginName;
    private final List<String> roles;

    public Credential(Long userId, Long accountId, String loginName, Collection<String> roles) {
        this.userId = userId;
        this.accountId = accountId;
        this.loginName = loginName;
        this.roles = roles == null ? new ArrayList<>() : new ArrayList<>(roles);
    }

    public Long getUserId() {
        return userId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getLoginName() {
        return loginName;
    }

    public List<String> getRoles() {
        return roles;
    }

    /** True when the credential names no user (no login name and no account). */
    public boolean isEmpty() {
        return loginName == null && accountId == null;
    }
}
