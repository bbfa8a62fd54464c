/*
 * Describes a proposed dive session: its place, diving type, dates, price, number of places,
 * organising diver, dive centre and participations. Like the dive centre, it has only getters and
 * Gson fills it field by field.
 */
package link.bfast.openyourdive.data.model.apiresults;

import java.util.List;

import link.bfast.openyourdive.data.model.diver.DiverAlt;
import link.bfast.openyourdive.data.model.divingsession.DivingSessionParticipation;

public class DivingSession {
    private String _id;
    private String name;
    private String city;
    private String country;
    private String divingType;
    /**
     * Dates and price stay as the strings the API sends; nothing here parses them.
     */
    private String dateFrom;
    private String dateTo;
    private String price;
    /**
     * An Integer, so a session sent without a places count gives null, not 0.
     */
    private Integer placesNumber;
    private String details;
    /**
     * Diver, DivingCenter and DivingSessionParticipations keep their capitals to match the JSON
     * keys; the field DivingCenter shares its name with its type, which Java allows.
     */
    private DiverAlt Diver;
    private DivingCenter DivingCenter;
    private List<DivingSessionParticipation> DivingSessionParticipations;

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getDivingType() {
        return divingType;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public String getPrice() {
        return price;
    }

    public Integer getPlacesNumber() {
        return placesNumber;
    }

    public String getDetails() {
        return details;
    }

    public DiverAlt getDiver() {
        return Diver;
    }

    public DivingCenter getDivingCenter() {
        return DivingCenter;
    }

    public List<DivingSessionParticipation> getDivingSessionParticipations() {
        return DivingSessionParticipations;
    }
}
