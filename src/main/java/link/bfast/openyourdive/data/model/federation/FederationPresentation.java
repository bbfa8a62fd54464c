/*
 * Combines a federation's name and picture with one level and one speciality held as plain
 * strings, all set once by the constructor.
 */
package link.bfast.openyourdive.data.model.federation;

import link.bfast.openyourdive.data.model.Picture;

public class FederationPresentation {
    private String name;
    private Picture picture;
    private String level;
    private String speciality;

    /**
     * Takes the values as given with no checks, so null arguments stay null.
     */
    public FederationPresentation(String name, Picture picture, String level, String speciality) {
        this.name = name;
        this.picture = picture;
        this.level = level;
        this.speciality = speciality;
    }

    public String getName() {
        return name;
    }

    public Picture getPicture() {
        return picture;
    }

    public String getLevel() {
        return level;
    }

    public String getSpeciality() {
        return speciality;
    }
}
