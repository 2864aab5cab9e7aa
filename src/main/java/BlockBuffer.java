/**
 * Buffers data for a block cipher so that input of any
 * length can be processed, and pads the final block.
 */
public final class BlockBuffer {

    protected BlockCipher cipher;

    protected byte[] buffer;
    protected int position;

    public BlockBuffer(BlockCipher cipher) {
        this.cipher = cipher;
        buffer = new byte[cipher.getBlockSize()];
        position = 0;
    }


    /**
     * The key is set and the current state resetted
     */
    public final void setKey(ByteData key) {
        reset();
        cipher.setKey(key);
    }


    public final int getOutputSize(int inputLength) {
        // total amount of buffered data
        int total = position + inputLength;
        int leftOver = total % buffer.length;

        if (leftOver == 0) {
            return total + buffer.length;
        } else {
            return total - leftOver + buffer.length;
        }
    }


    public final int update(byte[] in, int inOff, int inLen, byte[] out, int outOff) {

        int resultLength = 0;

        // fill the current buffer
        int gapLen = buffer.length - position;
        if (inLen > gapLen) {
            System.arraycopy(in, inOff, buffer, position, gapLen);
            resultLength += cipher.processBlock(buffer, 0, out, outOff);
            position = 0;
            inLen -= gapLen;
            inOff += gapLen;
            //process data in the input buffer
            while (inLen > buffer.length) {
                resultLength += cipher.processBlock(in, inOff, out, outOff + resultLength);
                inLen -= getBlockSize();
                inOff += getBlockSize();
            }
        }

        // copy into the next buffer
        System.arraycopy(in, inOff, buffer, position, inLen);
        position += inLen;

        return resultLength;

    }


    public final int doFinal(byte[] out, int outOff) {

        int blockSize = cipher.getBlockSize();
        int resultLength = 0;

        if (position == blockSize) {
            resultLength = cipher.processBlock(buffer, 0, out, outOff);
            position = 0;
        }

        byte paddingByte = (byte) (blockSize - position);
        while (position < blockSize) {
            buffer[position] = paddingByte;
            position++;
        }
        resultLength += cipher.processBlock(buffer, 0, out, outOff + resultLength);

        reset();

        return resultLength;

    }


    public final void reset() {
        for (int i = 0; i != buffer.length; i++)
            buffer[i] = 0;
        position = 0;
    }


    public final int getBlockSize() {
        return cipher.getBlockSize();
    }

}
