/*
 * Pairs an exception with a flag telling whether it is only a signal; both are set at
 * construction.
 */
package com.ibm.es.nuvo.inyo.search.parallel;

class SignalException {
	private Exception ex;
	private boolean justSignal; 
	
	public SignalException(Exception e, boolean signal) {
		this.ex = e;
		this.justSignal = signal;		
	}
	
	public Exception getException(){
		return ex;
	}
	
	public boolean getSignal(){
		return justSignal;
	}
}
