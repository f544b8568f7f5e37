/*
 * Holds a brand's contact details as a Realm object: an email, a name and a phone number. Each is
 * read from its own JSON key and has a plain getter and setter.
 */
package com.belsatro.sdk.db.realm.model.brand;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class BelsatroContactInfo extends RealmObject {

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("phone_number")
    private String phoneNumber;

    /**
     * Realm uses this public no-argument constructor to create instances. All three fields start
     * as null.
     */
    public BelsatroContactInfo() {
        super();
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
