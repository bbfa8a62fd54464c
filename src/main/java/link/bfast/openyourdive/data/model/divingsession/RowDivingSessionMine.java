/*
 * Wraps a single RowDivingSession under the field DivingSession, adding no data or logic of its
 * own.
 */
package link.bfast.openyourdive.data.model.divingsession;

public class RowDivingSessionMine{
    private RowDivingSession DivingSession;

    public RowDivingSession getDivingSession() {
        return DivingSession;
    }

    public void setDivingSession(RowDivingSession divingSession) {
        DivingSession = divingSession;
    }
}
