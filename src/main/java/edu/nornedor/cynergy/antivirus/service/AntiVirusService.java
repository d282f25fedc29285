package edu.nornedor.cynergy.antivirus.service;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface to be implemented by beans responsible for scanning uploaded attachment for viruses.
 */
public interface AntiVirusService {
	
	/**
	 * Scans an array of bytes
	 * 
	 * @param fileBytes
	 * @return Result of scan
	 */
	public ScanResult scan(byte[] fileBytes) throws IOException;
	
	/**
	 * Scans content of opened (readable) stream
	 * 
	 * @param is
	 * @return Result of scan
	 */
	public ScanResult scan(InputStream is);
	
}
