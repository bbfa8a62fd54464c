/*
 * Holds a diving federation's name and picture, read through getters only.
 */
package link.bfast.openyourdive.data.model.federation;

import link.bfast.openyourdive.data.model.Picture;

public class DivingFederation {
    private String name;
    private Picture picture;

    public String getName() {
        return name;
    }

    public Picture getPicture() {
        return picture;
    }
}
