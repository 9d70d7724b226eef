/*
 * Holds the fields that Gson reads from an authentication reply; the UUID and app-ID responses
 * share them by subclassing. The field names match the JSON keys, such as warning_date and
 * app_settings.
 */
package com.zenratra.keosklib.serverapi.auth;

public class GenericAuthentificatorApiCallResponse {
    /**
     * A non-empty value makes AuthentificateUUIDApiCall treat a 200 as success with a warning;
     * Authentificator parses it as yyyy-MM-dd.
     */
    private String warning_date;
    private String warning_link;
    private String message;
    private String expire_date;
    private String expired_link;
    private String error;
    /**
     * A nested object parsed into AuthenticationAppSettings; when present, Authentificator passes
     * it to AppConfig on success.
     */
    private AuthenticationAppSettings app_settings;

    public String getWarning_date() {
        return warning_date;
    }

    public String getWarning_link() {
        return warning_link;
    }

    public String getMessage() {
        return message;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public String getExpired_link() {
        return expired_link;
    }

    public String getError() {
        return error;
    }

    public AuthenticationAppSettings getAppSettings() {
        return app_settings;
    }

    public void setWarning_date(String warningDate) {
        warning_date = warningDate;
    }

    public void setWarning_link(String warningLink) {
        warning_link = warningLink;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setExpire_date(String expireDate) {
        expire_date = expireDate;
    }

    public void setExpired_link(String expiredLink) {
        expired_link = expiredLink;
    }

    public void setError(String error) {
        this.error = error;
    }
    public void setAppSettings(AuthenticationAppSettings appSettings) {
        app_settings = appSettings;
    }
}
