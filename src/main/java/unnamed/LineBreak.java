/*
 * A non-selectable component marking a line break, usually shared as one lazily created instance.
 * Its serialized form is only the type id and data size, and reading consumes nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LineBreak extends Component {

	public static final int TYPE = ComponentRegistry.TYPE_40;

	private static LineBreak instance;

	public static LineBreak getInstance() {
		if (instance == null) {
			instance = new LineBreak();
		}
		return instance;
	}

	public int getTypeId() {
		return ComponentRegistry.TYPE_40;
	}

	public void readFields(DataInputStream dis) { }

	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeInt(getTypeId());
		dos.writeInt(computeDataSize());
	}

	public boolean isSelectable() {
		return false;
	}

}
