// Stand-in for the Facebook SDK: the signed-in user's profile; nobody is signed in here, so the current profile is null.
package com.facebook;

public final class Profile {
    private String firstName;
    private String lastName;

    public static Profile getCurrentProfile() {
        return null;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
