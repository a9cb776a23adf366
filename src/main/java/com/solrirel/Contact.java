/*
 * Every field is a String that starts empty, so a new instance holds no null fields; favorite is
 * the one exception and starts as "0". The class is Serializable, so an instance can be written
 * and read back with Java serialization.
 */
package com.solrirel;

import java.io.Serializable;

/** One person: the user's own profile, an entry of the listing, or a viewer. */
public class Contact implements Serializable {
    /**
     * Java serialization compares this value when reading an object back, so keeping it fixed lets
     * data stored earlier still load after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public String id = "";
    public String cid = "";
    public String name = "";
    public String number = "";
    public String email = "";
    public String gender = "";
    public String address = "";
    public String country = "";
    public String countryCode = "";
    public String countryFlag = "";
    public String dialCode = "";
    public String job = "";
    public String facebook = "";
    public String linkedin = "";
    public String twitter = "";
    public String picture = "";
    public String pictureBase64 = "";
    public String fromAssets = "";
    public String location = "";
    /**
     * This is the one field that starts as "0" rather than empty.
     */
    public String favorite = "0";
    public String isVerified = "";
    public String isVip = "";
    public String isLocked = "";
    public String unlocked = "";
    public String usedContacts = "";
    public String distanceFar = "";
    public String iniPhone = "";
    public String extraInfo = "";
    public String extraNote = "";
    public String pillCount = "";
    public String curLevel = "";
}
