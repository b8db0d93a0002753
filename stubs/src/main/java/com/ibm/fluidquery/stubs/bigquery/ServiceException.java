/*
 * Stand-in for the BigQuery service, which can't be had here: an error the service answers with,
 * as its HTTP status, reason and message.
 */
package com.ibm.fluidquery.stubs.bigquery;

import com.fasterxml.jackson.databind.node.ObjectNode;

final class ServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    final int status;
    final String reason;

    ServiceException(int status, String reason, String message)
    {
        super(message);
        this.status = status;
        this.reason = reason;
    }

    static ServiceException notFound(String message)
    {
        return new ServiceException(404, "notFound", "Not found: " + message);
    }

    static ServiceException invalid(String message)
    {
        return new ServiceException(400, "invalidQuery", message);
    }

    /** The status word of the error body, e.g. NOT_FOUND for 404. */
    String statusName()
    {
        switch (status)
        {
            case 401:
                return "UNAUTHENTICATED";
            case 403:
                return "PERMISSION_DENIED";
            case 404:
                return "NOT_FOUND";
            case 409:
                return "ALREADY_EXISTS";
            default:
                return status >= 500 ? "INTERNAL" : "INVALID_ARGUMENT";
        }
    }

    /** {"error": {"code", "message", "errors": [{"message", "domain", "reason"}], "status"}} */
    ObjectNode toJson()
    {
        ObjectNode body = TableField.JSON.objectNode();
        ObjectNode error = body.putObject("error");
        error.put("code", status);
        error.put("message", getMessage());
        ObjectNode item = error.putArray("errors").addObject();
        item.put("message", getMessage());
        item.put("domain", "global");
        item.put("reason", reason);
        if (status == 401)
        {
            item.put("location", "Authorization");
            item.put("locationType", "header");
        }
        error.put("status", statusName());
        return body;
    }
}
