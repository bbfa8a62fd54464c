package link.bfast.openyourdive.data.model.federation;

import java.util.List;

/** A diving federation with its levels, as the federation list sends it. */
public class RowFederation extends DivingFederation {
    /**
     * Capitalised to match the JSON key; renamed, the list stays null.
     */
    private List<DivingLevelAlt> DivingLevels;

    public List<DivingLevelAlt> getDivingLevels() {
        return DivingLevels;
    }
}
