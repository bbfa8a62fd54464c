/*
 * Groups a level name with a DivingFederation and a DivingSpeciality; the constructor takes all
 * three at once, and each setter later replaces one part alone.
 */
package link.bfast.openyourdive.data.model.federation;

public class DivingLevel {
    private String name;
    private DivingFederation divingFederation;
    private DivingSpeciality divingSpeciality;


    /**
     * Stores the arguments as given, so a null federation or speciality is kept and only shows
     * when a getter's result is used.
     */
    public DivingLevel(String name, DivingFederation divingFederation, DivingSpeciality divingSpeciality) {
        this.name = name;
        this.divingFederation = divingFederation;
        this.divingSpeciality = divingSpeciality;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DivingFederation getDivingFederation() {
        return divingFederation;
    }

    public void setDivingFederation(DivingFederation divingFederation) {
        this.divingFederation = divingFederation;
    }

    public DivingSpeciality getDivingSpeciality() {
        return divingSpeciality;
    }

    public void setDivingSpeciality(DivingSpeciality divingSpeciality) {
        this.divingSpeciality = divingSpeciality;
    }
}
