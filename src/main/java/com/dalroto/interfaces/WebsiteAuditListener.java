/*
 * Callbacks reporting success, or failure together with the Exception that caused it.
 */
package com.dalroto.interfaces;

public interface WebsiteAuditListener {
    void success();

    void failure(Exception error);
}
