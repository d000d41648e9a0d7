/*
 * Holds one login provider's settings: a name and type, a client id, secret and redirect URL for
 * each of Android and iOS, a provider URL, scopes, and flags for which user groups (admin,
 * parents, students) may use it. It is a plain getter/setter holder with no defaults and no
 * validation. Unlike the other models it does not implement PersistableModel, so it has no table
 * name or ContentValues mapping.
 */
package com.selravan.plus360admin.model;

public class AuthConfig {

    private String authName;
    private String authType;
    private String clientIdAndroid;
    /**
     * The Android and iOS values are kept as separate pairs, so each platform's client id, secret
     * and redirect URL are read and set independently.
     */
    private String clientIdiOS;
    private String clientSecretAndroid;
    private String clientSecretiOS;
    /**
     * These flags are Boolean wrappers, so they are null until set, and unboxing a null one to
     * boolean throws NullPointerException.
     */
    private Boolean enabledAdmin;
    private Boolean enabledParents;
    private Boolean enabledStudents;
    private String idpUrl;
    private String redirectUrlAndroid;
    private String redirectUrliOS;
    /**
     * Scopes are kept as one string; nothing here splits them into separate values.
     */
    private String scopes;


    public String getAuthName() {
        return authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getClientIdAndroid() {
        return clientIdAndroid;
    }

    public void setClientIdAndroid(String clientIdAndroid) {
        this.clientIdAndroid = clientIdAndroid;
    }

    public String getClientIdiOS() {
        return clientIdiOS;
    }

    public void setClientIdiOS(String clientIdiOS) {
        this.clientIdiOS = clientIdiOS;
    }

    public String getClientSecretAndroid() {
        return clientSecretAndroid;
    }

    public void setClientSecretAndroid(String clientSecretAndroid) {
        this.clientSecretAndroid = clientSecretAndroid;
    }

    public String getClientSecretiOS() {
        return clientSecretiOS;
    }

    public void setClientSecretiOS(String clientSecretiOS) {
        this.clientSecretiOS = clientSecretiOS;
    }

    public Boolean getEnabledAdmin() {
        return enabledAdmin;
    }

    public void setEnabledAdmin(Boolean enabledAdmin) {
        this.enabledAdmin = enabledAdmin;
    }

    public Boolean getEnabledParents() {
        return enabledParents;
    }

    public void setEnabledParents(Boolean enabledParents) {
        this.enabledParents = enabledParents;
    }

    public Boolean getEnabledStudents() {
        return enabledStudents;
    }

    public void setEnabledStudents(Boolean enabledStudents) {
        this.enabledStudents = enabledStudents;
    }

    /**
     * The field is named idpUrl while these accessors spell it IdP, so anything that maps by field
     * name sees idpUrl.
     */
    public String getIdPUrl() {
        return idpUrl;
    }

    public void setIdPUrl(String idpUrl) {
        this.idpUrl = idpUrl;
    }

    public String getRedirectUrlAndroid() {
        return redirectUrlAndroid;
    }

    public void setRedirectUrlAndroid(String redirectUrlAndroid) {
        this.redirectUrlAndroid = redirectUrlAndroid;
    }

    public String getRedirectUrliOS() {
        return redirectUrliOS;
    }

    public void setRedirectUrliOS(String redirectUrliOS) {
        this.redirectUrliOS = redirectUrliOS;
    }

    public String getScopes() {
        return scopes;
    }

    public void setScopes(String scopes) {
        this.scopes = scopes;
    }


}
