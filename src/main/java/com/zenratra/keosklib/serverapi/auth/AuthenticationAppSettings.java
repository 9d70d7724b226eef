/*
 * Holds the app settings that the server returns inside an authentication reply: about and privacy
 * URLs, and a share-function code that is mapped onto an AppConfig.ShareType when read.
 */
package com.zenratra.keosklib.serverapi.auth;

import com.zenratra.keosklib.util.AppConfig;

public class AuthenticationAppSettings {

    private String about_url;
    private String privacy_url;
    /**
     * Raw code as received; it is translated only when read, by getGeneralCustomShareFunction.
     */
    private String general_custom_sharefunktion;

    public AuthenticationAppSettings(String aboutUrl) {
        about_url = aboutUrl;
    }

    public void setAboutUrl(String aboutUrl) {
        this.about_url = aboutUrl;

    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacy_url = privacyUrl;
    }

    public String getAboutUrl() {
        return about_url;
    }

    public String getPrivacyUrl() {
        return privacy_url;
    }

    public void setGeneralCustomShareFunction(String shareFunction) {
        general_custom_sharefunktion = shareFunction;
    }

    public AppConfig.ShareType getGeneralCustomShareFunction() {
        // Null or empty means no share function is set and yields null; any unrecognised non-empty
        // code, for example "email", falls through to APPSTORE.
        if(general_custom_sharefunktion!=null&& !general_custom_sharefunktion.equals("")) {
            if(general_custom_sharefunktion.equals("html5_magazine_link")) {
                return AppConfig.ShareType.HTML5;
            } else if(general_custom_sharefunktion.equals("keosk_magazine_link")) {
                return AppConfig.ShareType.FLASH;
            } else {
                return AppConfig.ShareType.APPSTORE;
            }
        } else {
           return null;
        }
    }
}
