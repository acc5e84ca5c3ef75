/*
 * Unchecked exception the license-check Handler throws on an invalid or unreadable license reply.
 */
package com.ixdevik.blockid.licensing;

public class InvalidLicenseKeyException extends RuntimeException {

	public InvalidLicenseKeyException(String message) {
		super(message);
	}
	public InvalidLicenseKeyException(String message, Throwable cause) {
		super(message, cause);
	}

}
