// Stand-in for the app's web portal, which cannot be had (see the class comment).
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.bouncycastle.crypto.engines.RC6Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's web portal, which cannot be had: a small HTTP server on 127.0.0.1 that
 * answers MessageSender's POSTs from state kept in memory. The JVM's http.proxyHost/http.proxyPort
 * settings bring the app's own URLs to it; the tag is the last path segment before ".aspx".
 * Replies are one line, "Ok:tag:payload" or "Err:tag:code". The SMS it "sends" (the password
 * included) are printed on the console. The payment gateway is not at hand: every charge is
 * refused, so no credits can be bought.
 */
public class PortalStub implements HttpHandler
{
    static final String CURRENCY = "R";
    static final String RATE = "0.50";
    static final int PRICE = 50; // of 100 credits
    static final int[] TIMES = {1, 2, 5, 10}; // the app's packages: 100, 200, 500, 1000 credits
    // a reply over the phone network takes a moment: the app's Status screen, whose display is
    // deferred, is up before it comes
    static final long LATENCY_MS = 300;

    static final class Account
    {
        String password;
        int credits;
        String report = "0";
        final Map<String, String> contacts = new LinkedHashMap<>();
    }

    final Map<String, Account> accounts = new HashMap<>();
    private final Random random = new Random();
    private int syncs;

    /** Serves on 127.0.0.1 and points the JVM's HTTP proxy settings at this server. */
    public HttpServer start() throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** The payment gateway: not at hand, so the charge is refused. */
    protected boolean charge(String holder, String card, int amount)
    {
        return false;
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String tag = path.substring(path.lastIndexOf('/') + 1).replace(".aspx", "");
        String reply;
        try (InputStream in = exchange.getRequestBody())
        {
            Thread.sleep(LATENCY_MS);
            synchronized (this)
            {
                reply = answer(tag, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        catch (RuntimeException | InterruptedException e)
        {
            reply = "Err:" + tag + ":4"; // invalid HTTP POST
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(out);
        }
    }

    String answer(String tag, String body)
    {
        int colon = body.indexOf(':');
        String num = colon < 0 ? body : body.substring(0, colon);
        String rest = colon < 0 ? "" : body.substring(colon + 1);
        Account account = accounts.get(num);
        if (tag.equals("reg"))
        {
            boolean known = account != null;
            if (!known)
            {
                account = new Account();
                account.password = String.valueOf(10000000 + random.nextInt(90000000));
                accounts.put(num, account);
            }
            System.out.println("SMS to " + num + ": your password is " + account.password);
            return known ? "Err:reg:8" : "Ok:reg:";
        }
        if (account == null)
        {
            return "Err:" + tag + ":11"; // invalid user
        }
        String key = new StringBuilder(account.password + account.password).reverse().toString();
        switch (tag)
        {
            case "pwd":
                return account.password.equals(decrypt(key, rest)) ? "Ok:pwd:" : "Err:pwd:11";
            case "crd":
                return "Ok:crd:" + account.credits;
            case "pac":
                return "Ok:pac:" + CURRENCY + ":" + RATE + ":" + PRICE;
            case "pay":
                String[] card = decrypt(key, rest).split(":");
                int option = Integer.parseInt(card[5]);
                int amount = PRICE * TIMES[option];
                if (!charge(card[0], card[1], amount))
                {
                    return "Err:pay:6"; // payment gateway unavailable
                }
                account.credits += 100 * TIMES[option];
                return "Ok:pay:" + CURRENCY + amount + "?" + account.credits;
            case "drs":
                account.report = decrypt(key, rest);
                return "Ok:drs:" + account.report;
            case "sms":
                String sms = decrypt(key, rest);
                String text = sms.substring(sms.indexOf(':') + 1);
                String[] to = sms.substring(0, sms.indexOf(':')).split("\\+");
                if (account.credits < to.length)
                {
                    return "Err:sms:7"; // insufficient credit
                }
                for (String recipient : to)
                {
                    System.out.println("SMS to " + recipient + ": " + text);
                }
                account.credits -= to.length;
                return "Ok:sms:" + to.length + ":" + to.length + ":0:" + account.credits;
            case "syn":
                String upload = decrypt(key, rest);
                for (String entry : upload.isEmpty() ? new String[0] : upload.split("\\?"))
                {
                    account.contacts.put(entry.substring(0, entry.indexOf('*')), entry.substring(entry.indexOf('*') + 1));
                }
                StringBuilder all = new StringBuilder("Ok:syn:" + ++syncs + ":" + account.credits + ";");
                for (Map.Entry<String, String> c : account.contacts.entrySet())
                {
                    all.append(c.getKey()).append('*').append(c.getValue()).append("*1?");
                }
                return account.contacts.isEmpty() ? all.toString() : all.substring(0, all.length() - 1);
            case "del":
                return account.contacts.remove(rest) != null ? "Ok:del:" + rest : "Err:del:2";
            default:
                return "Err:" + tag + ":4";
        }
    }

    /** Undoes the app's Cipher (RC6 in CBC mode, zero IV, PKCS#7 padding, hex); null for a wrong key. */
    static String decrypt(String key, String hex)
    {
        byte[] in = new byte[hex.length() / 2];
        for (int i = 0; i < in.length; i++)
        {
            in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                CBCBlockCipher.newInstance(new RC6Engine()), new PKCS7Padding());
        cipher.init(false, new ParametersWithIV(new KeyParameter(key.getBytes(StandardCharsets.UTF_8)), new byte[16]));
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        try
        {
            int len = cipher.processBytes(in, 0, in.length, out, 0);
            len += cipher.doFinal(out, len);
            return new String(out, 0, len, StandardCharsets.UTF_8);
        }
        catch (org.bouncycastle.crypto.InvalidCipherTextException e)
        {
            return null;
        }
    }

    /** Starts the portal, then AppMidlet (or the given arguments) in MicroEmulator's window. */
    public static void main(String[] args) throws Exception
    {
        new PortalStub().start();
        org.microemu.app.Main.main(args.length == 0 ? new String[] {"AppMidlet"} : args);
    }
}
