/*
 * Holds the getMyStatistics reply: two int counts and a Reviews object. Gson matches each field by
 * its exact name, so a count missing from the JSON stays 0.
 */
package link.bfast.openyourdive.data.model.apiresults;

public class Statistics{
    private int divingSessionsNb;
    private int divingPropositionsNb;
    /**
     * Named like its type; the accessors write the type out in full, naming the same Reviews
     * class, and a missing key leaves it null.
     */
    private Reviews Reviews;

    public int getDivingSessionsNb() {
        return divingSessionsNb;
    }

    public void setDivingSessionsNb(int divingSessionsNb) {
        this.divingSessionsNb = divingSessionsNb;
    }

    public int getDivingPropositionsNb() {
        return divingPropositionsNb;
    }

    public void setDivingPropositionsNb(int divingPropositionsNb) {
        this.divingPropositionsNb = divingPropositionsNb;
    }

    public link.bfast.openyourdive.data.model.apiresults.Reviews getReviews() {
        return Reviews;
    }

    public void setReviews(link.bfast.openyourdive.data.model.apiresults.Reviews reviews) {
        Reviews = reviews;
    }
}
