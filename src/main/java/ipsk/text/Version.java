package ipsk.text;

/**
 * Version number of int parts, written with dots.
 */
public class Version {
	private int[] parts;

	public Version(int[] parts) {
		this.parts=parts;
	}

	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<parts.length;i++) {
			if(i>0) {
				sb.append('.');
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
