package link.bfast.openyourdive.data.model.federation;

/** A diving level as the API sends it (in a diver's levels and a federation's levels). */
public class DivingLevelAlt extends DivingLevel {

    /**
     * Hands all three parts to DivingLevel unchanged and adds no state of its own.
     */
    public DivingLevelAlt(String name, DivingFederation divingFederation, DivingSpeciality divingSpeciality) {
        super(name, divingFederation, divingSpeciality);
    }
}
