/*
 * Receives the four filter toggles and the chosen date range strings.
 */
package link.bfast.openyourdive.actions.search;

public interface FilterSelectionCallback {
    void onFilterSelectionDone(Boolean buddies, Boolean dives, Boolean divecenters, Boolean date, String fromDate, String toDate);
}
