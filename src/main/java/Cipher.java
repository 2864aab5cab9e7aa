/**
 * Keys a BlockBuffer over CbcCipher over Rc6Cipher with the key string's bytes in the platform
 * default encoding; encrypt passes the whole input through one update and doFinal, and returns the
 * output as lowercase hex, two characters per byte.
 */
public class Cipher
{
    private BlockBuffer cipher;
    private ByteData key;
    private byte[] output;
    private int outLength;
    private char[] hexChars;

    // key as string
    public Cipher(String key, boolean encrypt)
    {
        this.key = new ByteData(key.getBytes());
        this.cipher = new BlockBuffer(
            new CbcCipher(new Rc6Cipher()));

        // initialise the cipher with the key
        cipher.setKey(this.key);
    }

    // encrypt indata
    public String encrypt(byte[] indata)
    {
        // The buffer is sized by the cipher for the whole input, so whatever doFinal writes after
        // the len bytes from update fits.
        outLength = cipher.getOutputSize(indata.length);
        output = new byte[outLength];
        int len = cipher.update(indata, 0, indata.length,
                                output, 0);
        cipher.doFinal(output, len);
        hexChars = toHex(output);
        return new String(hexChars);
    }

    private static final char[] HEX_DIGITS =
    {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'a', 'b', 'c', 'd', 'e', 'f'
    };

    public char[] toHex(byte[] buf)
    {
        char[] result = new char[buf.length * 2];
        for (int i = 0; i < buf.length; ++i)
        {
            // Adding 256 and taking the remainder maps a signed byte to 0–255, so -1 becomes 255
            // and prints as "ff", high nibble first.
            int b = (buf[i] + 256) % 256;
            result[i * 2 + 0] = HEX_DIGITS[b >> 4];
            result[i * 2 + 1] = HEX_DIGITS[b & 0x0f];
        }
        return result;
    }
}
