/*
 * Wraps the getMyBuddies reply, with one RowBuddies per entry in items.
 */
package link.bfast.openyourdive.data.model.apiresults;

import java.util.List;

import link.bfast.openyourdive.data.model.diver.RowBuddies;

public class MyResponseBuddies{
    private List<RowBuddies> items;

    public List<RowBuddies> getItems() {
        return items;
    }

    public void setItems(List<RowBuddies> items) {
        this.items = items;
    }
}
