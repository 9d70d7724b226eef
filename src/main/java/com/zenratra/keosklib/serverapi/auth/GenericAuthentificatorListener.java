package com.zenratra.keosklib.serverapi.auth;

/**
 * The calls pick a callback by HTTP status: 400 onNotValidated, 403 onAppTokenInvalid, 410
 * onAppTokenExpired, 500 onError. Unlisted codes call none of these. The response is null only for
 * a 204 in AuthentificateAppIDAPICall.
 */
public interface GenericAuthentificatorListener<ResponseObject> {

    /**
     * called when login was successful
     *
     * @param urlString the url of the API call
     * @param response  an object with all returned information from API call
     */
    void onSuccess(String urlString, ResponseObject response, int responseCode);

    /**
     * called when login was successful but the response carries an expiration warning.
     *
     * @param urlString the url of the API call
     * @param response  an object with all returned data
     */
    void onSuccessWithExpirationWarning(String urlString, ResponseObject response, int responseCode);

    /**
     * called when validation of the request failed.
     *
     * @param urlString the url of the API call
     * @param response  an object with all returned information from API call
     */
    void onNotValidated(String urlString, ResponseObject response, int responseCode);

    /**
     * called when the app token is invalid.
     *
     * @param urlString the url of the API call
     * @param response  an object with all returned information from API call
     */
    void onAppTokenInvalid(String urlString, ResponseObject response, int responseCode);

    /**
     * called when the app token has expired
     *
     * @param urlString the url of the API call
     * @param response  an object with all returned information from API call
     */
    void onAppTokenExpired(String urlString, ResponseObject response, int responseCode);

    /**
     * generic error with no reason identified
     *
     * @param urlString the url of the API call
     * @param response  an object with all returned information from API call
     */
    void onError(String urlString, ResponseObject response, int responseCode);
}
