/*
 * Pairs a diver id with a createdAt value; both stay plain strings, so no date parsing or checking
 * happens here.
 */
package link.bfast.openyourdive.data.model.divingsession;

public class DiveParticipation{
    private String DiverId;
    private String createdAt;

    public String getDiverId() {
        return DiverId;
    }

    public void setDiverId(String diverId) {
        DiverId = diverId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
