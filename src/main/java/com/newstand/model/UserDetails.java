/*
 * Holds the three user fields read from the user table; DbHelper fills all three with empty
 * strings when nobody is signed in.
 */
package com.newstand.model;

public class UserDetails {
    private String userID;
    private String usrEmail;
    private String storeID;

    public UserDetails(String userID, String usrEmail, String storeID) {
        this.userID = userID;
        this.usrEmail = usrEmail;
        this.storeID = storeID;
    }

    public String getUserID() {
        return userID;
    }

    public String getUsrEmail() {
        return usrEmail;
    }

    public String getStoreID() {
        return storeID;
    }
}
