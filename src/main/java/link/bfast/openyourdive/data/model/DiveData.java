/*
 * Groups a diver id with lists of divers, diving centers and diving sessions, and defines the
 * DiveType and Genre value sets.
 */
package link.bfast.openyourdive.data.model;

import java.util.List;

import link.bfast.openyourdive.data.model.diver.Diver;
import link.bfast.openyourdive.data.model.divingcenter.DivingCenter;
import link.bfast.openyourdive.data.model.divingsession.DivingSession;

public class DiveData {

    private List<Diver> divers;
    private List<DivingCenter> divingCenters;
    private List<DivingSession> divingSessions;
    private String diverID;

    /**
     * Keeps the passed lists themselves, not copies, so later changes the caller makes to them
     * show through the getters; each setter replaces a whole list.
     */
    public DiveData(String diverID, List<Diver> divers, List<DivingCenter> divingCenters, List<DivingSession> divingSessions) {
        this.diverID = diverID;
        this.divers = divers;
        this.divingCenters = divingCenters;
        this.divingSessions = divingSessions;
    }

    public String getDiverID() {
        return diverID;
    }

    public void setDiverID(String diverID) {
        this.diverID = diverID;
    }

    public void setDivers(List<Diver> divers) {
        this.divers = divers;
    }

    public void setDivingCenters(List<DivingCenter> divingCenters) {
        this.divingCenters = divingCenters;
    }

    public void setDivingSessions(List<DivingSession> divingSessions) {
        this.divingSessions = divingSessions;
    }

    public List<Diver> getDivers() {
        return divers;
    }

    public List<DivingCenter> getDivingCenters() {
        return divingCenters;
    }

    public List<DivingSession> getDivingSessions() {
        return divingSessions;
    }

    /**
     * Constants here and in Genre keep these exact spellings, including the accented letter and
     * lower case, so valueOf with any other spelling throws IllegalArgumentException.
     */
    public enum DiveType {
        apnée, bouteille, both
    }
    public enum Genre {
        m, f
    }
}
