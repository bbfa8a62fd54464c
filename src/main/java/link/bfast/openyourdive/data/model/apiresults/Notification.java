/*
 * Reads only the type of one notification from the data.
 */
package link.bfast.openyourdive.data.model.apiresults;

public class Notification {
    private String type;

    public String getType() {
        return type;
    }
}
