package link.bfast.openyourdive.data.model.divingcenter;

/** The same dive centre as apiresults.DivingCenter. */
public class DivingCenter extends link.bfast.openyourdive.data.model.apiresults.DivingCenter {
}
