/*
 * Holds two four-bit values and writes them out as one byte; equality and the hash code use both
 * values.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class NibblePair {

	public int low = 0;
	public int high = 0;
	
	public void writeTo(DataOutputStream out)  throws IOException {
		// Keeps only the low four bits of each value; low 3 and high 5 give 0x53.
		out.writeByte((high & 0x0F)<<4 |  (low & 0x0F));
	}
	
	public NibblePair(int low, int high){
		this.low = low;
		this.high = high;
	}
	
	public boolean equals(Object target){
		return (target instanceof NibblePair && ((NibblePair)target).low == this.low && ((NibblePair)target).high == this.high);
	}

	public int hashCode(){
		return high << 4 ^ low;
	}
}
