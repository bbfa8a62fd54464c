/*
 * Carries a dive's name, description and picture; with no constructor or setters, only a
 * reflective converter such as Gson fills the fields.
 */
package link.bfast.openyourdive.data.model.apiresults;

import link.bfast.openyourdive.data.model.Picture;

public class BestDive {
    private String name;
    private String description;
    private Picture picture;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Picture getPicture() {
        return picture;
    }
}
