package com.braberix.utils.crypto;

/**
 * This class keeps the IV and KSN of an SMID element.
 *
 */
public class SMID {

	private byte[] ksn;
	private byte[] iv;

	/**
	 * Constructor
	 * @param iv initialization vector of the SMID
	 * @param ksn KSN of the SMID
	 */
	public SMID(byte[] iv, byte[] ksn) {
		// Both arrays are held by reference, not copied, so later changes by a caller show through
		// the getters.
		this.iv = iv;
		this.ksn = ksn;
	}

	/**
	 * 
	 * @return KSN
	 */
	public byte[] getKsn() {
		return ksn;
	}

	/**
	 * Sets new KSN value
	 * @param ksn	New KSN value
	 */
	public void setKsn(byte[] ksn) {
		this.ksn = ksn;
	}

	/**
	 * 
	 * @return IV
	 */
	public byte[] getIv() {
		return iv;
	}

	/**
	 * Sets new IV value
	 * @param iv	New IV value
	 */
	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	
}
