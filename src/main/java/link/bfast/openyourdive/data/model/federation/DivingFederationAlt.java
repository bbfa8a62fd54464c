package link.bfast.openyourdive.data.model.federation;

/** A diving federation as a dive centre lists it. */
public class DivingFederationAlt extends DivingFederation {
}
