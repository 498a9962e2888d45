/*
 * Holds one named record with a kind, flags and a byte payload, and converts it to and from a
 * single byte array. serialize writes a magic int, the UTF name, kind and flags as one byte each,
 * the payload length and the payload. deserialize reads that same layout back into the fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class StoredBlob {
	private int id;
	/**
	 * These defaults are what serialize writes when setKind or setFlags is never called.
	 */
	private int kind = 3;
	private int flags = 5;
	private String name;
	private byte data[];
	
	
	/**
	 * A null or empty array is ignored and the previous payload is kept. Otherwise the given array
	 * reference is stored, not copied.
	 */
	public void setData(byte[] data) {
		if (data != null && data.length > 0) {
			if (this.data != null) {
				this.data = null;
			}
			this.data = data;
		}
	}
	
	public String getName() {
		return name;
	}
	
	public int getId() {
		return id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public void deserialize(byte data[]) {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);
		try {
			int IOUtil_DATA_BLOCK_MAGIC = 0xFACEB00C;
			int magic = dis.readInt();
			// If the magic does not match, every field keeps its old value.
			if (magic != IOUtil_DATA_BLOCK_MAGIC) {
				return;
			}
			this.name = null;
			this.name = dis.readUTF();
			// readUnsignedByte yields 0 to 255, so only kind and flags values in that range
			// survive a round trip.
			this.kind = dis.readUnsignedByte();
			this.flags = dis.readUnsignedByte();
			int len = dis.readInt();
			this.data = null;
			this.data = new byte[len];
			if (len < 4096) {
				int readBytes = 0;
				for (;;) {
					int readNow = dis.read(this.data, readBytes, len
							- readBytes);
					if (readNow == len || readNow == -1) {
						// Exactly ok case or EOF before expected
						break;
					}
					readBytes += readNow;
				}
			} else // Read larger data in 4096-byte chunks
			{
				// Example with len 10000: two 4096-byte reads leave block at 8192, then remain
				// becomes -2288 and is raised back to 1808, which the final read fills.
				int block = 0;
				int remain = len;
				while ((remain = remain - 4096) > 0) {
					int readCount = dis.read(this.data, block,
							4096);
					if (readCount == -1) {
						return;
					}
					block += readCount;
				}
				remain += 4096;
				block += dis.read(this.data, block, remain);
			}
		} catch (Throwable t) {
			// name, kind and flags may already hold the new values when this runs.
			this.data = null;
			System.gc();
			// The input is broken, so discard what we got.
		}
		finally {
			IoUtil.close(dis);
			IoUtil.close(bis);
			dis = null;
			bis = null;
		}
	}
	
	public byte[] serialize() {
		byte result[] = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			int IOUtil_DATA_BLOCK_MAGIC = 0xFACEB00C;
			dos.writeInt(IOUtil_DATA_BLOCK_MAGIC);
			// writeUTF throws on a null name. The catch then makes serialize return null.
			dos.writeUTF(this.name);
			dos.writeByte(this.kind);
			dos.writeByte(this.flags);
			int len = 0;
			if (this.data != null) {
				len = this.data.length;
			}
			dos.writeInt(len);
			if (this.data != null) {
				// Example with len 8192: one 4096-byte write, then remain reaches 0 and is raised
				// back to 4096 for the last write.
				if (len>=4096) {
					int wrote=0;
					int remain=len;
					while ((remain-=4096)>0) {
						dos.write(this.data,wrote,4096);
						wrote+=4096;
					}
					// Write rest
					remain+=4096;
					dos.write(this.data,wrote,remain);
				} else {
					dos.write(this.data, 0, len);
				}
			}
			result = bos.toByteArray();
		} catch (Throwable t) {
			result = null;
			System.gc();
		}
		finally {
			IoUtil.close(dos);
			IoUtil.close(bos);
			bos = null;
			dos = null;
		}
		return result;
	}

	public int getKind() {
		return kind;
	}

	public int getFlags() {
		return flags;
	}

	public void setKind(int kind) {
		this.kind = kind;
		
	}

	public void setFlags(int flags) {
		this.flags=flags;
	}
}
