/*
 * Status and reason pair that RestHelper parses from replies; the no-argument constructor and
 * setters let Jackson build it.
 */
package com.norvolor.guiswing.net;

import jakarta.ws.rs.core.Response;

public class RestResult {
    Status status;
    String reason;

    public enum Status {
        OK,
        FAIL,
    }

    /**
     * ok and fail wrap a result in a JAX-RS Response, status 200 with a null reason or 400 with
     * the given reason.
     */
    static Response ok() {
        return Response.ok().entity(
                new RestResult(Status.OK, null)).build();
    }

    static Response fail(String reason) {
        return Response.status(Response.Status.BAD_REQUEST).entity(
                new RestResult(Status.FAIL, reason)).build();
    }

    public RestResult(Status status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    public RestResult() {
    }

    public Status getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
