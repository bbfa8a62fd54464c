/*
 * Callback carrying a federation choice: name, level and result.
 */
package link.bfast.openyourdive.actions.registration;

public interface FedCallbackRegistrationStep1 {
    void onFedChoiceDone(Boolean isFinal, String fedName, String fedLevel, String result);
}
