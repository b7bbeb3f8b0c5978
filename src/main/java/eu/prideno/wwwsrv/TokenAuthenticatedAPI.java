package eu.prideno.wwwsrv;

import eu.prideno.common.logging.Log;

/** abstract base class used for api implementations that require a matching access token
 *
 */
public abstract class TokenAuthenticatedAPI extends BaseCodeHandler  {



    private static final String ACCESS_TOKEN_HEADER = "Access-Token";

    /** checks if the call is enabled
     * a call is disabled if it is not enabled in the config file
     */
    protected abstract boolean isEnabled();

    /** returns the token string used to authenticate the call
     *  That is, the token present here must be the same as the value specified in the request
     *  header with the name "Access-Token"
     *
     * @return the token that supposed to be used in this API
     */
    protected abstract String getToken();

    /** authenticates the request received for this handler.
     * Authentication fails always when the tokens are different
     * @return true if the authentication is accepted
     * @throws Exception exception may be thrown to return complex result error
     */
    @Override
    protected boolean authenticate() throws Exception {
        // A missing header is checked first and gives a plain false, so a request without a token
        // reports nothing about whether the API is configured.
        if (!getRequestHeaders().containsKey(ACCESS_TOKEN_HEADER)) {
            Log.warning("API request for  "+getClass().getSimpleName()+" rejected, because there was no access token provided.");
           return false;
        }
        var tokenInRequest=getRequestHeaders().get(ACCESS_TOKEN_HEADER);

        //check whether authentication is enabled:
        if (!isEnabled()) {
            Log.warning("API request for  "+getClass().getSimpleName()+" rejected, because it is not enabled in the config file.");
            throw new ErrorResult(403,"This API is not enabled");
        }

        //check whether a token is provided in the config file:
        var token = getToken();
        // Tokens shorter than 16 characters are treated as not configured, so a short token can
        // never be matched.
        if (token==null || token.length()<16) {
            Log.warning("API request for  "+getClass().getSimpleName()+" rejected, because the token is null or shorter than 16 characters.");
            throw new ErrorResult(403,"This API is not configured for accepting requests");
        }

        //if we are here, the token provided in the request header and the token given in the config must match
        if (token.equals(tokenInRequest)) {
            return true;
        }
        Log.warning("API request for  "+getClass().getSimpleName()+" rejected, because the token provided was not matching.");
        return false;
    }
}
