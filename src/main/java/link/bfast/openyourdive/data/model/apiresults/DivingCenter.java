/*
 * Describes a dive centre as the API returns it: contact details, schedule, description, rating,
 * pictures, the federations it belongs to and its reviews. There are only getters, so the fields
 * are set by Gson, the converter ServiceGenerator registers, which matches JSON keys to field
 * names exactly as written.
 */
package link.bfast.openyourdive.data.model.apiresults;

import java.util.List;

import link.bfast.openyourdive.data.model.Picture;
import link.bfast.openyourdive.data.model.Review;
import link.bfast.openyourdive.data.model.federation.DivingFederationAlt;

public class DivingCenter {
    private String _id;
    private String name;
    private String address;
    private String city;
    private String country;
    private String email;
    private String phone;
    private String website;
    private String schedule;
    private String description;
    /**
     * A Double rather than a double, so a centre without a rating reads as null, not 0.
     */
    private Double rating;
    private List<Picture> pictures;
    /**
     * The capitalised names DivingFederations and Reviews are the JSON keys themselves; renaming
     * these fields would leave the lists null after parsing.
     */
    private List<DivingFederationAlt> DivingFederations;
    private List<Review> Reviews;

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public String getSchedule() {
        return schedule;
    }

    public String getDescription() {
        return description;
    }

    public Double getRating() {
        return rating;
    }

    public List<Picture> getPictures() {
        return pictures;
    }

    public List<DivingFederationAlt> getDivingFederations() {
        return DivingFederations;
    }

    public List<Review> getReviews() {
        return Reviews;
    }
}
