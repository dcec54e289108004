// Stand-in for the Facebook SDK: the signed-in user's profile; nobody is signed in here, so the current profile is null.
package com.facebook;

public final class Profile {
    private final String firstName;
    private final String lastName;

    public Profile(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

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
