/*
 * Holds a search filter: three switches for buddies, dives and dive centers, a switch for date
 * filtering, and the from and to dates as strings. It only stores these values; nothing here
 * applies them.
 */
package link.bfast.openyourdive.data.model.map;

public class SearchFilter {
    private boolean buddiesFiltering;
    private boolean divesFiltering;
    private boolean divecentersFiltering;
    /**
     * The dates are kept even when dateFiltering is false; nothing here links the flag to them or
     * checks the strings' format.
     */
    private boolean dateFiltering;
    private String fromDate;
    private String toDate;

    /**
     * The four booleans come first in a fixed order; swapping two still compiles, so callers must
     * pass buddies, dives, dive centers, then date.
     */
    public SearchFilter(boolean buddiesFiltering, boolean divesFiltering, boolean divecentersFiltering, boolean dateFiltering, String fromDate, String toDate) {
        this.buddiesFiltering = buddiesFiltering;
        this.divesFiltering = divesFiltering;
        this.divecentersFiltering = divecentersFiltering;
        this.dateFiltering = dateFiltering;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public boolean isBuddiesFiltering() {
        return buddiesFiltering;
    }

    public void setBuddiesFiltering(boolean buddiesFiltering) {
        this.buddiesFiltering = buddiesFiltering;
    }

    public boolean isDivesFiltering() {
        return divesFiltering;
    }

    public void setDivesFiltering(boolean divesFiltering) {
        this.divesFiltering = divesFiltering;
    }

    public boolean isDivecentersFiltering() {
        return divecentersFiltering;
    }

    public void setDivecentersFiltering(boolean divecentersFiltering) {
        this.divecentersFiltering = divecentersFiltering;
    }

    public boolean isDateFiltering() {
        return dateFiltering;
    }

    public void setDateFiltering(boolean dateFiltering) {
        this.dateFiltering = dateFiltering;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }
}
