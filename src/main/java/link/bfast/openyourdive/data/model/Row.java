/*
 * Holds one row: a location, a distance, a diver id, and DiverAlt, DivingCenter and DivingSession
 * objects from the apiresults package. Every field starts null and is filled only through setters,
 * so any of them may still be null.
 */
package link.bfast.openyourdive.data.model;

import link.bfast.openyourdive.data.model.apiresults.DivingCenter;
import link.bfast.openyourdive.data.model.apiresults.DivingSession;
import link.bfast.openyourdive.data.model.diver.DiverAlt;
import link.bfast.openyourdive.data.model.map.Location;

public class Row {

    private Location location;
    /**
     * DiverId, Diver, DivingCenter and DivingSession keep capitalized names, and the last three
     * share names with types; the getters and setters spell out the full package so the apiresults
     * types are named.
     */
    private String DiverId;
    /**
     * Boxed Double, so a row without a distance holds null, and unboxing that to double throws
     * NullPointerException.
     */
    private Double distance;
    private DiverAlt Diver;
    private DivingCenter DivingCenter;
    private DivingSession DivingSession;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getDiverId() {
        return DiverId;
    }

    public void setDiverId(String diverId) {
        DiverId = diverId;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public DiverAlt getDiver() {
        return Diver;
    }

    public void setDiver(DiverAlt diver) {
        Diver = diver;
    }

    public link.bfast.openyourdive.data.model.apiresults.DivingCenter getDivingCenter() {
        return DivingCenter;
    }

    public void setDivingCenter(link.bfast.openyourdive.data.model.apiresults.DivingCenter divingCenter) {
        DivingCenter = divingCenter;
    }

    public link.bfast.openyourdive.data.model.apiresults.DivingSession getDivingSession() {
        return DivingSession;
    }

    public void setDivingSession(link.bfast.openyourdive.data.model.apiresults.DivingSession divingSession) {
        DivingSession = divingSession;
    }

    /**
     * String concatenation prints null for unset fields rather than throwing, so this works on a
     * partly filled row.
     */
    @Override
    public String toString() {
        return "Row{" +
                "location=" + location +
                ", DiverId='" + DiverId + '\'' +
                ", distance=" + distance +
                ", Diver=" + Diver +
                ", DivingCenter=" + DivingCenter +
                ", DivingSession=" + DivingSession +
                '}';
    }
}
