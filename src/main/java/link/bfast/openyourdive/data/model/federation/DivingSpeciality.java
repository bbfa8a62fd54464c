/*
 * Reads a single speciality name from the data.
 */
package link.bfast.openyourdive.data.model.federation;

public class DivingSpeciality {
    private String speciality;

    public String getSpeciality() {
        return speciality;
    }
}
