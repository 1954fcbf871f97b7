/*
 * Holds six string fields that are set only through the full constructor and then read through
 * getters; there are no setters.
 */
package com.dalroto.model;

/**
 * A photo portal user as registered or read from the portal.
 */
public class KerydinUser {

    private String first_name;
    private String last_name;
    private String role;
    private String prescriber_id;
    private String email;
    private String password;

    /**
     * Leaves every field null.
     */
    public KerydinUser() {
    }

    public KerydinUser(String first_name, String last_name, String role, String prescriber_id, String email, String password) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.role = role;
        this.prescriber_id = prescriber_id;
        this.email = email;
        this.password = password;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getRole() {
        return role;
    }

    public String getPrescriber_id() {
        return prescriber_id;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
