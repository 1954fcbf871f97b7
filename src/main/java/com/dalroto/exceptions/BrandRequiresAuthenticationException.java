/*
 * A checked exception that can carry the AuthenticationType a brand requires.
 */
package com.dalroto.exceptions;

import com.dalroto.AuthenticationType;

public class BrandRequiresAuthenticationException extends Exception {
    private static final long serialVersionUID = -8825786977349622800L;



    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    /**
     * Set only by the AuthenticationType constructor or the setter; the other constructors leave
     * it null.
     */
    private AuthenticationType authenticationType;


    public BrandRequiresAuthenticationException(AuthenticationType authenticationType) {
        super();
        setAuthenticationType(authenticationType);
    }

    /**
     * The message and cause constructors do not set an authentication type, so callers must check
     * getAuthenticationType for null.
     */
    public BrandRequiresAuthenticationException(String message) {
        super(message);
    }

    public BrandRequiresAuthenticationException(Throwable cause) {
        super(cause);
    }

    public BrandRequiresAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }


}
