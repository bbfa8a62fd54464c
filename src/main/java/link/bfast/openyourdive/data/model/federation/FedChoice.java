/*
 * Holds one federation, level and speciality choice as three names, plus a chosen flag and two int
 * slots that callers set after construction.
 */
package link.bfast.openyourdive.data.model.federation;

public class FedChoice {
    /**
     * Boxed, so it stays null until setChosen runs; unboxing getChosen() in a condition before
     * then throws NullPointerException.
     */
    private Boolean isChosen;
    private String fedName;
    private String levelName;
    private String speciality;
    /**
     * myID and selection are not set by the constructor, so they read 0 until their setters run.
     */
    private int myID;
    private int selection;

    public FedChoice(String fedName, String levelName, String speciality) {
        this.fedName = fedName;
        this.levelName = levelName;
        this.speciality = speciality;
    }

    public int getMyID() {
        return myID;
    }

    public void setMyID(int myID) {
        this.myID = myID;
    }

    public Boolean getChosen() {
        return isChosen;
    }

    public void setChosen(Boolean chosen) {
        isChosen = chosen;
    }

    public String getFedName() {
        return fedName;
    }

    public void setFedName(String fedName) {
        this.fedName = fedName;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public String getSpeciality() {
        return speciality;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    public int getSelection() {
        return selection;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }
}
