package com.ralvenex.myco.telephony;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Objects of this type provide the SIP credentials used to register a user to the telephony system.
 * Instances must be created with
 * {@link VoipCredentials.Builder#build() VoipCredentials.Builder#build()} method.
 */
public final class VoipCredentials {

    /**
     * Helper class for creating new {@link VoipCredentials} objects.
     */
    public static class Builder {
        /**
         * User credentials to be used by the phone for registration.
         */
        private final String mEndpointId;
        /**
         * Optional password.
         */
        private String mPassword;
        /**
         * The authorization identifier to use for authentication.
         */
        private String mAuthId;

        /**
         * Initializes the endpoint ID to the given value.
         *
         * @param endpointId of the user
         */
        public Builder(@Nullable String endpointId) {
            // The endpoint ID is fixed at construction. Password and auth ID stay null unless set.
            mEndpointId = endpointId;
        }

        /**
         * Creates a new {@link VoipCredentials} object.
         *
         * @return An new object representing the SIP credentials
         */
        public VoipCredentials build() {
            // Copies the builder's current values, so later setter calls do not change objects
            // already built and the builder can be reused.
            return new VoipCredentials(this);
        }

        /**
         * Sets the optional authorization ID of the user.
         *
         * @param authId to use
         * @return this Builder instance (for chaining)
         */
        public Builder setAuthId(@Nullable String authId) {
            mAuthId = authId;
            return this;
        }

        /**
         * Sets the optional password of the user.
         *
         * @param password to use
         *
         * @return this Builder instance (for chaining)
         */
        public Builder setPassword(@Nullable String password) {
            mPassword = password;
            return this;
        }

    }

    /**
     * @see VoipCredentials.Builder#mEndpointId
     */
    @Nullable
    private final String mEndpointId;
    /**
     * @see VoipCredentials.Builder#mPassword
     */
    @Nullable
    private final String mPassword;
    /**
     * @see VoipCredentials.Builder#mAuthId
     */
    @Nullable
    private final String mAuthId;

    /*
     * C'tor; use VoipCredentials.Builder to obtain an instance.
     */
    private VoipCredentials(Builder builder) {
        mEndpointId = builder.mEndpointId;
        mPassword = builder.mPassword;
        mAuthId = builder.mAuthId;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }

        // Exact class comparison. With the class final this matches instanceof.
        if (other == null || VoipCredentials.class != other.getClass()) {
            return false;
        }

        VoipCredentials credentials = (VoipCredentials) other;
        // Null fields compare equal to null fields. hashCode uses the same three fields, so equal
        // objects hash alike.
        return Objects.equals(mEndpointId, credentials.mEndpointId)
                && Objects.equals(mPassword, credentials.mPassword)
                && Objects.equals(mAuthId, credentials.mAuthId);
    }

    /**
     * @return The authorization identifier to use for authentication
     */
    @Nullable
    public String getAuthId() {
        return mAuthId;
    }

    /**
     * @return The endpoint ID of the user
     */
    @Nullable
    public String getEndpointId() {
        return mEndpointId;
    }

    /**
     * @return The password of the user
     */
    @Nullable
    public String getPassword() {
        return mPassword;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mEndpointId, mPassword, mAuthId);
    }

}
