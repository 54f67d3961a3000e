/*
 * Holds a login answer in private fields that only getters expose; no setter or constructor here
 * fills them. It is Serializable so that SetPasswordBottomSheet can keep it in its saved-state
 * Bundle.
 */
package com.pelrorio.superapp.modules.register_login.model;

import java.io.Serializable;

/** A login's answer from the backend: its status, session, app update type and account flags. */
public class UserPoJo implements Serializable {
    private String statusCode;
    private String sessionId;
    private String updateType;
    private String mobileNumber;
    private boolean isTouchIdSet;
    private boolean isFaceIdSet;
    private boolean isMpinSet;

    public String getStatusCode() {
        return statusCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUpdateType() {
        return updateType;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * The doubled prefix is the getter's real name, so Kotlin reads it as the property
     * isIsTouchIdSet.
     */
    public boolean isIsTouchIdSet() {
        return isTouchIdSet;
    }

    public boolean isIsFaceIdSet() {
        return isFaceIdSet;
    }

    public boolean isIsMpinSet() {
        return isMpinSet;
    }
}
