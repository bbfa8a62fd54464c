/*
 * Reads only the number of notifications from a count reply.
 */
package link.bfast.openyourdive.data.model.apiresults;

public class MyResponseNotificationCount {
    private int count;

    public int getCount() {
        return count;
    }
}
