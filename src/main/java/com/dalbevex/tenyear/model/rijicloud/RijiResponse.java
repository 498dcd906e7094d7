/*
 * Holds the tokens and mail from a sign-in or refresh reply; its fields are filled and read only
 * through plain setters and getters.
 */
package com.dalbevex.tenyear.model.rijicloud;

/**
 * The reply of a sign-in or token refresh: the access token, the refresh token and the account's
 * mail.
 */
public class RijiResponse {
    private String accessToken;
    private String refreshToken;
    private String mail;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
