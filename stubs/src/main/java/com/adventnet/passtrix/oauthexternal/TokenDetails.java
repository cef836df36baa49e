// Stand-in for com.adventnet.passtrix.oauthexternal.TokenDetails, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.oauthexternal;

import java.time.LocalDateTime;

/** One stored OAuth token: its app, name (access_token / refresh_token), value, start time and life in seconds. */
public class TokenDetails {

    /** A token is refreshed this many seconds before it expires. */
    private static final long REFRESH_MARGIN_SECONDS = 60;

    private Long appId;
    private String tokenName, tokenValue;
    private LocalDateTime startTime;
    private long tokenLife;

    public Long getAppId() { return appId; }
    public void setAppId(Long appId) { this.appId = appId; }
    public String getTokenName() { return tokenName; }
    public void setTokenName(String tokenName) { this.tokenName = tokenName; }
    public String getTokenValue() { return tokenValue; }
    public void setTokenValue(String tokenValue) { this.tokenValue = tokenValue; }
    public LocalDateTime getStartTime() { return startTime; }
    public void setStartTime(LocalDateTime startTime) { this.startTime = startTime; }
    public long getTokenLife() { return tokenLife; }
    public void setTokenLife(long tokenLife) { this.tokenLife = tokenLife; }

    /** True when the token has no start time, or expires within the refresh margin. */
    public boolean shouldRefresh() {
        return startTime == null || !LocalDateTime.now().isBefore(startTime.plusSeconds(tokenLife - REFRESH_MARGIN_SECONDS));
    }
}
