package link.bfast.openyourdive.data.model.diver;

/** A diver in a search result or as a dive's organiser. */
public class DiverAlt extends Diver {
}
