/*
 * Receives the outcome of a PAK submission, one callback per status branch, and also inherits the
 * generic call callbacks; of the calls here, only the provider request uses onResourceNotFound.
 */
package com.zenratra.keosklib.serverapi.pak;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

/**
 * Listener for third party abo check responses.
 */
public interface PrintAboConnectionResponseListener extends AbstractGenericAPICall.GenericApiCallListener<Void>{

    public void onSuccess();

    public void onResourceNotFound(String error);

    public void onTryAgainLater(String error);

    public void onCodeInvalidForMagazine(String error);

    public void onCodeAlreadyAssigned(String error, boolean codeReasigmentAllowed);

    public void onOperationFailed(String error);
}
