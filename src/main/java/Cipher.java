import a.a.a.b_2;

public class Cipher
{
    private b_2 cipher;
    private a.a.a.c.a_2 key;
    private byte[] output;
    private int outLength;
    private char[] hexChars;

    // key as string
    public Cipher(String key, boolean encrypt)
    {
        this.key = new a.a.a.c.a_2(key.getBytes());
        this.cipher = new a.a.a.b.a_2(
            new a.a.a.b.b(new a.a.a.a.a_2()));

        // initialise the cipher with the boolean and key
        cipher.a(encrypt, this.key);
    }

    // encrypt or decrypt indata
    public String encrypt(byte[] indata)
    {
        outLength = cipher.if__2(indata.length);
        output = new byte[outLength];
        try
        {
            int len = cipher.a(indata, 0, indata.length,
                                         output, 0);
            cipher.a(output, len);
        }
        catch (a.a.a.f e) {}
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
            int b = (buf[i] + 256) % 256;
            result[i * 2 + 0] = HEX_DIGITS[b >> 4];
            result[i * 2 + 1] = HEX_DIGITS[b & 0x0f];
        }
        return result;
    }
}
