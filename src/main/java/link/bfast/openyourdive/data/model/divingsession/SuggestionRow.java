package link.bfast.openyourdive.data.model.divingsession;

import link.bfast.openyourdive.data.model.apiresults.DivingSession;

/** A dive session I proposed (divers/divingPropositions). */
public class SuggestionRow extends DivingSession {
}
