/*
 * Provides a ScanResult that always reports a passed scan: each setter discards its argument, and
 * each getter returns a fixed value, with a null signature.
 */
package edu.nornedor.cynergy.antivirus.service;

/**
 * Scan result that always returns Status.PASSED and a PASSED result
 */
public class DummyScanResult implements ScanResult {

	@Override
	public String getResult() {
		return Status.PASSED.toString();
	}

	@Override
	public void setResult(String result) {
		
	}

	@Override
	public Status getStatus() {
		return Status.PASSED;
	}

	@Override
	public void setStatus(Status status) {
		
	}

	@Override
	public String getSignature() {
		return null;
	}

	@Override
	public void setSignature(String signatureName) {
		
	}

}
