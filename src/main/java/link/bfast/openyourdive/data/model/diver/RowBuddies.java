package link.bfast.openyourdive.data.model.diver;

/** A buddy in my buddies list. */
public class RowBuddies extends Diver {
}
