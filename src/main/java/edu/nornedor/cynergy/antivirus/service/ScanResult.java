package edu.nornedor.cynergy.antivirus.service;

/**
 * Defines interface to hold results of attachment scanning (virus scan)
 */
public interface ScanResult {
	
	public enum Status {
		// Scan passed
		PASSED,

		// Virus was found
		FAILED,

		// During scanning problems occurred 
		ERROR
    }

	/**
	 * Retrieves description returned by anti virus service
	 */
	public String getResult();
	
	/**
	 * Stores result returned by anti virus service
	 * 
	 * @param result
	 */
	public void setResult(String result);
	
	public Status getStatus();
	
	/**
	 * Stores result status
	 * 
	 * @param status
	 */
	public void setStatus(Status status);

	/**
	 * Stores signature if found in a scanned document
	 * 
	 * @param signatureName
	 */
	public void setSignature(String signatureName);

	public String getSignature();

}
