package com.dalroto;

/**
 * An enumeration denoting how well a user has been authenticated.
 */

public enum AuthenticationType {
    SINGLE,

    DOUBLE
}
