package com.dalroto.cryptography;

/**
 * Password hashing handed on to jBCrypt (org.mindrot.jbcrypt).
 */
public class BCrypt {

    public static String hashpw(String password, String salt) {
        return org.mindrot.jbcrypt.BCrypt.hashpw(password, salt);
    }

    public static String gensalt(int logRounds) {
        return org.mindrot.jbcrypt.BCrypt.gensalt(logRounds);
    }

    /**
     * A stored value that is not a BCrypt hash (e.g. the empty string when no password was
     * saved) matches no password.
     */
    public static boolean checkpw(String plaintext, String hashed) {
        try {
            return org.mindrot.jbcrypt.BCrypt.checkpw(plaintext, hashed);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return false;
        }
    }
}
