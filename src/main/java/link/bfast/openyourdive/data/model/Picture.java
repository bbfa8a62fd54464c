/*
 * Holds the path of one picture, set once by the constructor.
 */
package link.bfast.openyourdive.data.model;

public class Picture {
    private String path;

    public Picture(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
