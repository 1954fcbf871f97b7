/*
 * Observer told when network work starts and when a form is saved under a uuid.
 */
package com.dalroto.interfaces;

public interface PDFFormSubmitterObserver {
    public void networkIOStarted();
    public void formSaved(String uuid);
}
