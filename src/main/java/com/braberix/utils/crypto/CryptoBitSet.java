package com.braberix.utils.crypto;

import java.util.BitSet;
import java.util.Objects;

/**
 * 
 * A wrapper for BitSet adding additional functionalities.
 *
 */
public class CryptoBitSet extends BitSet {

	private static final long serialVersionUID = 1L;
	
	public static final int DEFAULT_SIZE = 8;
	
	private int size;

	/**
	 * Constructor, uses default size.
	 */
	public CryptoBitSet() {
		this(DEFAULT_SIZE);
	}
	
	/**
	 * Constructor. Create a CryptoBitSet with given capacity.
	 * @param nbits number of bits this set holds
	 */
	public CryptoBitSet(int nbits) {
		super(nbits);
		// BitSet may round its capacity up to whole 64-bit words, so the requested bit count is
		// kept here.
		this.size=nbits;
	}
	
	
	/**
	 * Gets a CryptoBitSet from the underlaying bitset object
	 * @param fromIndex Index of the first bit (inclusive)
	 * @param toIndex Index of the last bit (exclusive)
	 * @return new CryptoBitSet instance.
	 */
	public CryptoBitSet get(int fromIndex, int toIndex) {
		// A toIndex below fromIndex gives a negative size, which BitSet rejects; equal indexes
		// give an empty set.
		CryptoBitSet ret = new CryptoBitSet((toIndex-fromIndex));
		for (int i=0; i<(toIndex-fromIndex);i++){
			// Bits read past the end of this set come back false.
			ret.set(i, this.get(fromIndex+i));
		}
		return ret;
	}
	
	
	
	/**
	 * Returns the size this bitset was created with
	 */
	@Override
	public int length() {
		// Unlike BitSet, this is not the highest set bit plus one: CryptoBitSet(16) with only bit
		// 3 set gives 16 here, 4 from llength().
		return size;
	}
	
	/**
	 * Returns the logical length of the underlying BitSet
	 * @return int
	 */
	public int llength(){
		return super.length();
	}
	
	
	@Override
	public boolean equals(Object obj) {
	 
	    if (this == obj)
	      return true;
	 
	    if (!(obj instanceof CryptoBitSet))
	      return false;
	 
	    if (!super.equals(obj))
	      return false;
	 
	    CryptoBitSet cbs = (CryptoBitSet) obj;
	    // Equal bits with different sizes are unequal; hashCode mixes in size to match.
	    return this.size==cbs.size;
	}
	
	@Override
	  public int hashCode() {
	    return Objects.hash(super.hashCode(), size);
	  }
}
