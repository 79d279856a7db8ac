/*
 * Shared helpers for callback actions. They parse a numeric string, compute a signature through
 * Signer, and check an incoming signature against one computed from the request URL. Signature
 * failures are never thrown. They are written into the passed CallbackResponse as an error code
 * and description, and the caller carries on. checkSignature goes through the URL overload of
 * calcSignature, so a failed calculation first sets INTERNAL_ERROR, which a later mismatch can
 * replace with INVALID_SIGNATURE.
 */
package com.torvator.ruru.rest.action;

import com.torvator.ruru.common.sign.Signer;
import com.torvator.ruru.rest.ErrorCodes;
import com.torvator.ruru.rest.xml.CallbackResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseAction {

    private static final Logger logger = Logger.getLogger(BaseAction.class.getName());

    /**
     * Returns 0 for a null or non-numeric string and logs it as SEVERE, so callers always get a
     * non-null Long. For example, "250" gives 250 and "12a" gives 0.
     */
    protected Long getLong(String value) {
        Long l = 0l;
        if (value != null) {
            try {
                l = Long.valueOf(value);
            } catch (NumberFormatException ex) {
                String msg = String.format("Exception. Long parse failed for %s", value);
                logger.log(Level.SEVERE, msg, ex);
            }
        } else {
            String msg = "Exception. Long is null";
            logger.log(Level.SEVERE, msg);
        }
        return l;
    }

    /**
     *
     * calc signature for a query url, returns defaultValue and fills
     * serviceResponse with an error if the signature could not be calculated
     */
    protected String calcSignature(String url, String secret, String defaultValue, CallbackResponse serviceResponse) {
        String signature = Signer.calcSignature(url, secret);
        // An empty result from Signer is treated as a failed calculation.
        if (signature.isEmpty()) {            
            signCalculationException(serviceResponse);
            signature = defaultValue;
        }
        return signature;
    }

    /**
     * Unlike the URL overload, this one has no fallback value: on failure it returns the empty
     * string, and callers store that as the response signature.
     */
    protected String calcSignature(List<String> params, String secret, CallbackResponse serviceResponse) {
        String signature = Signer.calcSignature(params, secret);
        if (signature.isEmpty()) {            
            signCalculationException(serviceResponse);            
        }
        return signature;
    }

    private void signCalculationException(CallbackResponse serviceResponse) {
        String msg = "Could not calculate signature";
        logger.log(Level.SEVERE, msg);
        // Overwrites whatever error code the response already holds, including OK.
        serviceResponse.setErrorCode(ErrorCodes.INTERNAL_ERROR.getCode());
        serviceResponse.setErrorDescription(ErrorCodes.INTERNAL_ERROR.getDescription());
    }

    /**
     * checks input signature with calculated one and fill serviceResponse in
     * case of error
     */
    protected CallbackResponse checkSignature(String url, String signature, String secret, String defaultValue, CallbackResponse serviceResponse) {
        // If calculation failed, defaultValue is what gets compared, so a mismatch then replaces
        // INTERNAL_ERROR with INVALID_SIGNATURE.
        String calculatedSignature = calcSignature(url, secret, defaultValue, serviceResponse);
        try {
            // Both sides are decoded so that an escaped form compares equal to its plain form; for
            // example, "a%3D" decodes to "a=".
            signature = URLDecoder.decode(signature, "UTF-8");
            calculatedSignature = URLDecoder.decode(calculatedSignature, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape leaves the values undecoded, and they do not match.
            logger.log(Level.WARNING, "Exception occurred on decoding signature from callback - " + signature);
        }

        logger.log(Level.INFO, "Comparing signatures got - " + signature + ", calculated - " + calculatedSignature);
        // A mismatch only sets INVALID_SIGNATURE on the response, and the caller still builds and
        // signs the body.
        if (!calculatedSignature.equals(signature)) {
            serviceResponse.setErrorCode(ErrorCodes.INVALID_SIGNATURE.getCode());
            serviceResponse.setErrorDescription(ErrorCodes.INVALID_SIGNATURE.getDescription());
        }
        return serviceResponse;
    }
}
