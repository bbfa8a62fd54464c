/*
 * Pairs a federation name with a picture path; with no setters, only the constructor or
 * same-package code can change them.
 */
package link.bfast.openyourdive.data.model.federation;

public class FedItemData {
    String mFedName;
    String picturePath;

    public FedItemData(String mFedName, String picturePath) {
        this.mFedName = mFedName;
        this.picturePath = picturePath;
    }

    public String getmFedName() {
        return mFedName;
    }

    public String getPicturePath() {
        return picturePath;
    }
}
