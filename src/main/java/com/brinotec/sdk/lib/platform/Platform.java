/*
 * Sign-in sources an account can come from, with a lookup from the constant's name.
 */
package com.brinotec.sdk.lib.platform;

public enum Platform {
    GOOGLE, FACEBOOK, TWITTER, YU_YAN, VISITOR;

    /**
     * Exact, case-sensitive name match; null or any unknown string yields null.
     */
    public static Platform fromString(String value) {
        if (GOOGLE.name().equals(value)) {
            return GOOGLE;
        } else if (FACEBOOK.name().equals(value)) {
            return FACEBOOK;
        } else if (TWITTER.name().equals(value)) {
            return TWITTER;
        } else if (VISITOR.name().equals(value)) {
            return VISITOR;
        } else if (YU_YAN.name().equals(value)) {
            return YU_YAN;
        }

        return null;
    }
}
