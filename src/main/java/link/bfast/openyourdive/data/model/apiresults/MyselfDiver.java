package link.bfast.openyourdive.data.model.apiresults;

import link.bfast.openyourdive.data.model.diver.Diver;

/** The logged-in diver (divers/me). */
public class MyselfDiver extends Diver {
}
