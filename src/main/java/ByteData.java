/**
 * This is a wrapper class for a byte array.
 */
public final class ByteData {

    private byte[] data;

    public ByteData(byte[] data) {
    	this(data, 0, data.length);
    }

    /**
     * Creates a ByteData object
     */
    public ByteData(byte[] data, int offset, int length) {
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }


    /**
     * Returns the embedded byte[]-array.
     * @return The embedded byte[]-array.
     */
    public final byte[] getData() {
        return data;
    }

}
