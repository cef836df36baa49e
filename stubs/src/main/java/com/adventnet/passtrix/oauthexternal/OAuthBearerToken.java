// Stand-in for com.adventnet.passtrix.oauthexternal.OAuthBearerToken, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.oauthexternal;

/**
 * An OAuth client's token manager.
 * @param <A> the authorization code sent to the token endpoint
 * @param <B> the result of exchanging the code
 * @param <C> the input of a refresh
 * @param <D> the result of a refresh
 */
public interface OAuthBearerToken<A, B, C, D> {

    TokenDetails getAccessToken() throws Exception;

    B getAccessTokenFromCode(A authCode) throws Exception;

    D refreshAccessToken(C input) throws Exception;
}
