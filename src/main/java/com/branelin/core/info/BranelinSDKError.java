/*
 * Error value with only getters; its fields are written by the nested Builder. The builder creates
 * one error object up front and each setter writes a field of it directly, so build returns that
 * same object. Many setters are aliases that all end in five writers: client message, domain,
 * domain code, domain message and cause.
 */
package com.branelin.core.info;

import com.base.IPublic;

/**
 * An SDK error: the client code and message, the domain it came from, the domain's (HTTP or server) code and
 * message, and the cause.
 */
public class BranelinSDKError implements IPublic {
    /**
     * clientCode is set only by the Builder constructor; the other fields stay null or 0 unless a
     * builder setter writes them.
     */
    private int clientCode;
    private String clientMessage;
    private String errorDomain;
    private int domainCode;
    private String domainMessage;
    private Throwable exception;

    public static Builder newBuilder(int code) {
        return new Builder(code);
    }

    public int getClientCode() {
        return clientCode;
    }

    public String getClientMessage() {
        return clientMessage;
    }

    public String getErrorDomain() {
        return errorDomain;
    }

    public int getDomainCode() {
        return domainCode;
    }

    public String getDomainMessage() {
        return domainMessage;
    }

    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        // Prints every field, with null ones shown as "null" and the cause through its own
        // toString.
        return "BranelinSDKError{clientCode=" + clientCode + ", clientMessage=" + clientMessage + ", errorDomain="
                + errorDomain + ", domainCode=" + domainCode + ", domainMessage=" + domainMessage + ", exception="
                + exception + "}";
    }

    public static class Builder {
        /**
         * The one error this builder fills. build hands back this same instance, so building twice
         * gives the same object, and a setter called after build changes an error already handed
         * out.
         */
        private final BranelinSDKError error = new BranelinSDKError();

        public Builder(int code) {
            error.clientCode = code;
        }

        public Builder setMessage(String message) {
            error.clientMessage = message;
            return this;
        }

        /**
         * withMessage, setReason, message and setName all end in setMessage, so whichever message
         * setter runs last wins.
         */
        public Builder withMessage(String message) {
            return setMessage(message);
        }

        public Builder setReason(String reason) {
            return setMessage(reason);
        }

        public Builder setDomain(String domain) {
            error.errorDomain = domain;
            return this;
        }

        /**
         * setStatusCode, withServerCode, setSubCode and httpCode all write this same field. For
         * example, setHttpCode(404) followed by setSubCode(3) leaves domainCode at 3.
         */
        public Builder setHttpCode(int code) {
            error.domainCode = code;
            return this;
        }

        public Builder setStatusCode(int code) {
            return setHttpCode(code);
        }

        public Builder withServerCode(int code) {
            return setHttpCode(code);
        }

        public Builder setSubCode(int code) {
            return setHttpCode(code);
        }

        /**
         * withServerMessage and serverResponse also end here and overwrite domainMessage.
         */
        public Builder setDetail(String detail) {
            error.domainMessage = detail;
            return this;
        }

        public Builder withServerMessage(String message) {
            return setDetail(message);
        }

        /**
         * setThrowable, withCause, setException and cause all store into this one exception field.
         */
        public Builder setCause(Throwable cause) {
            error.exception = cause;
            return this;
        }

        public Builder setThrowable(Throwable cause) {
            return setCause(cause);
        }

        public Builder withCause(Throwable cause) {
            return setCause(cause);
        }

        public Builder setException(Throwable cause) {
            return setCause(cause);
        }

        // The forms the purchase code calls (CmdGetPurchasedItems, BranelinSDKPaymentManager).
        public Builder message(String message) {
            return setMessage(message);
        }

        /**
         * Writes the client message; there is no separate name field.
         */
        public Builder setName(String name) {
            return setMessage(name);
        }

        public Builder domain(String domain) {
            return setDomain(domain);
        }

        public Builder httpCode(int code) {
            return setHttpCode(code);
        }

        public Builder serverResponse(String response) {
            return setDetail(response);
        }

        public Builder cause(Throwable cause) {
            return setCause(cause);
        }

        public BranelinSDKError build() {
            return error;
        }
    }
}
