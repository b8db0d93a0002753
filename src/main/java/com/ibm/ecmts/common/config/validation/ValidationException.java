/*
 * Client exception raised when a configuration value fails validation; each constructor passes its
 * message, locale and optional cause straight to GeneralClientException.
 */
package com.ibm.ecmts.common.config.validation;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.es.nuvo.common.Message;

public class ValidationException extends GeneralClientException {

    public ValidationException(Message message) {
        // With no locale given, the message is reported in the "en" locale.
        super(message, "en");
    }

    public ValidationException(Message message, String locale, Throwable cause) {
        super(message, locale, cause);
    }

    public ValidationException(Message message, String locale) {
        super(message, locale);
    }

    public ValidationException(String msgText, String locale) {
        super(msgText, locale);
    }

    public ValidationException(String msgText, String msgName, String locale) {
        super(msgText, msgName, locale);
    }

}
