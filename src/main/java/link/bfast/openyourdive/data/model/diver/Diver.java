/*
 * Holds one diver's profile as the API sends it: identity, contact details, home location, diving
 * type, picture, levels, notification settings, rating and reviews. Gson builds it through the
 * no-argument constructor and fills each field by name. The three-argument constructor sets only
 * first name, last name and picture, leaving the object fields null and the flags false, and the
 * subclasses that show a short profile use it.
 */
package link.bfast.openyourdive.data.model.diver;

import java.util.List;

import link.bfast.openyourdive.data.model.Picture;
import link.bfast.openyourdive.data.model.Review;
import link.bfast.openyourdive.data.model.federation.DivingLevelAlt;
import link.bfast.openyourdive.data.model.map.Location;

/** A diver as the API sends it; DiverAlt, DiverFromID, MyselfDiver, RowBuddies and ConversationProfile are the same object. */
public class Diver {
    /**
     * The leading underscore is part of the JSON key, so the field name must keep it.
     */
    private String _id;
    private String email;
    private String gender;
    private String firstname;
    private String lastname;
    private String birthdate;
    /**
     * Age is a boxed Integer kept apart from birthdate; nothing here derives one from the other,
     * and it is null when not sent.
     */
    private Integer age;
    private String phone;
    private String city;
    private String country;
    private Location homeLocation;
    private String nationality;
    private String divingType;
    private Picture picture;
    /**
     * DivingLevels and Reviews keep the capitals of their JSON keys, or parsing leaves them null.
     */
    private List<DivingLevelAlt> DivingLevels;
    /**
     * The boolean flags read false when absent, unlike the boxed age and rating, which read null.
     */
    private boolean showPhoneInProfile;
    private boolean emailNotifs;
    private String notifToken;
    private String lastConnection;
    private boolean hasConversationWith;
    private Double rating;
    private List<Review> Reviews;

    /**
     * Because another constructor is declared, this explicit one is what lets subclasses without
     * their own constructor compile and be created.
     */
    public Diver() {
    }

    public Diver(String firstname, String lastname, Picture picture) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.picture = picture;
    }

    public String get_id() {
        return _id;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public Integer getAge() {
        return age;
    }

    public String getPhone() {
        return phone;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public Location getHomeLocation() {
        return homeLocation;
    }

    public String getNationality() {
        return nationality;
    }

    public String getDivingType() {
        return divingType;
    }

    public Picture getPicture() {
        return picture;
    }

    public List<DivingLevelAlt> getDivingLevels() {
        return DivingLevels;
    }

    public boolean isShowPhoneInProfile() {
        return showPhoneInProfile;
    }

    public boolean isEmailNotifs() {
        return emailNotifs;
    }

    public String getNotifToken() {
        return notifToken;
    }

    public String getLastConnection() {
        return lastConnection;
    }

    public boolean isHasConversationWith() {
        return hasConversationWith;
    }

    public Double getRating() {
        return rating;
    }

    public List<Review> getReviews() {
        return Reviews;
    }
}
