package link.bfast.openyourdive.data.model.divingsession;

/** The same dive session as apiresults.DivingSession. */
public class DivingSession extends link.bfast.openyourdive.data.model.apiresults.DivingSession {
}
