package link.bfast.openyourdive.data.model.apiresults;

import link.bfast.openyourdive.data.model.diver.Diver;

/** A diver's profile (divers/{id}). */
public class DiverFromID extends Diver {
}
