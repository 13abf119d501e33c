/*
 * Wraps an IabResult in a checked exception so billing failures can be thrown. Every constructor
 * funnels into the (IabResult, Exception) one, which takes the exception message from the result
 * and keeps the result for getResult.
 */
package com.brinotec.sdk.lib.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has associated with it an IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {

	/**
	 * Set once in the constructor; package-private, so code in the same package can read it
	 * directly.
	 */
	IabResult mResult;
	
	public IabException(IabResult r) {
		this(r, null);
	}
	
	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}
	
	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}
	
	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the IAB result (error) that this exception signals. */
	public IabResult getResult() { return mResult; }
};
