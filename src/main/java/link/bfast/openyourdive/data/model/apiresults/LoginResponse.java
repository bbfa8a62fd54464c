/*
 * Holds the token string from the loginDiver reply.
 */
package link.bfast.openyourdive.data.model.apiresults;

public class LoginResponse{
    public String token;
}
