// Stands in for the tracker server's /soft/tracker/Receiver.php, which can't be had here.
// java -Djavax.net.ssl.keyStore=<keystore> -Djavax.net.ssl.keyStorePassword=<password> -cp target/classes
//     Receiver <port> <accounts file, login:password a line> <points file>
// It speaks HTTPS only, with the key in the JDK's default key store (the javax.net.ssl.keyStore properties).
// Each accepted point is appended to the points file as "login lat lon speed"; the reply is
// one digit, the code that the MIDlet maps to its phrase.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class Receiver implements HttpHandler
{
    private File accounts;
    private File points;

    Receiver(File accounts, File points)
    {
        this.accounts = accounts;
        this.points = points;
    }

    // An HTTPS server on the port, with the key of the JDK's default key store
    static HttpsServer https(int port) throws Exception
    {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        return server;
    }

    public static HttpServer start(int port, File accounts, File points) throws Exception
    {
        HttpServer server = https(port);
        server.createContext("/soft/tracker/Receiver.php", new Receiver(accounts, points));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1)
        {
            body.write(b);
        }
        byte[] reply = reply(form(body.toString("UTF-8"))).getBytes();
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    static Map<String, String> form(String body) throws IOException
    {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq != -1)
            {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    String reply(Map<String, String> form) throws IOException
    {
        String login = form.get("l");
        String password = form.get("p");
        if (!"1.1".equals(form.get("v")))
        {
            return "3";
        }
        if (login == null || password == null)
        {
            return "4";
        }
        String known = login.length() > 0 ? password(login) : null;
        if (known == null)
        {
            return "2";
        }
        if (!known.equals(password))
        {
            return "5";
        }
        String lat = form.get("lat");
        String lon = form.get("lon");
        String speed = form.get("s");
        try
        {
            Double.parseDouble(lat);
            Double.parseDouble(lon);
            Double.parseDouble(speed);
        }
        catch (NumberFormatException | NullPointerException e)
        {
            return "6";
        }
        try
        {
            FileWriter out = new FileWriter(points, true);
            out.write(login + " " + lat + " " + lon + " " + speed + "\n");
            out.close();
        }
        catch (IOException e)
        {
            return "0";
        }
        return "1";
    }

    // The password of the login in the accounts file, or null where there is no such login
    private String password(String login) throws IOException
    {
        BufferedReader in = new BufferedReader(new FileReader(accounts));
        try
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                int colon = line.indexOf(':');
                if (colon != -1 && line.substring(0, colon).equals(login))
                {
                    return line.substring(colon + 1);
                }
            }
            return null;
        }
        finally
        {
            in.close();
        }
    }
}
