/*
 * Callback passing a completed FedChoice to the next step.
 */
package link.bfast.openyourdive.actions.registration;

import link.bfast.openyourdive.data.model.federation.FedChoice;

public interface FedCallbackRegistrationStep2 {
    void onFedChoiceDoneTwo(FedChoice fedChoice);
}
