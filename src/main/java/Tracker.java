/*
 * A GPS tracker MIDlet that reports the phone's position to a server. The constructor loads
 * translated UI phrases and registers itself with the location provider, and startApp builds a
 * login form whose fields are restored from a record store. Pressing Start saves the credentials
 * and starts an UpdateHandler thread. The provider's callbacks hand each fix to that thread, which
 * shows it and posts latitude, longitude and speed over SSL as a form-encoded HTTP request. The
 * numeric reply is then shown as a status phrase.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Tracker extends MIDlet implements CommandListener, LocationListener
{
    // Variables
    private static Display display;
    /**
     * Screen to restore in startApp; pauseApp stores the current one here so a resume shows the
     * same screen.
     */
    static Displayable NowDisplayed = null;
    /**
     * Only non-null between open() and close(); save and read do nothing while it is null.
     */
    private RecordStore recordStore;
    float movementDistance;
    LocationProvider provider;
    Location lastValidLocation;
    UpdateHandler handler;
    /**
     * Loop flag for UpdateHandler.run; Start resets it to false before launching the thread.
     */
    boolean done;
    /**
     * Default English UI text, indexed by position; a locale file can overwrite these in order.
     * Indices 8 to 15 match server reply codes 0 to 7, and 16 to 18 cover the empty, error and
     * non-numeric cases.
     */
    String[] phrase = new String[] 
    { "Start", "Exit", "Login:", "Password:", "Trying get coordinates...", 
      "Connecting...", "Sending...", "Receiving...", "Saving error. Try again...", "Sent successfully.", "Wrong login!",
      "Download new version!", "Authorization error!", "Wrong password!", "Bad query!", "Unknown reply.",
      "Empty reply.", "Error", "Wrong reply." };

    // Commands
    private Command exit;
    private Command start;

    // Forms
    static Form mainForm;

    // Items
    TextField login;
    TextField password;
    /**
     * Shared by the UI and the handler thread, which writes progress, coordinates and reply
     * messages here.
     */
    StringItem status = new StringItem(null,"");
    StringItem copyright = new StringItem(null,"Copyright © 2008 by Example Author");

    // Constructor
    public Tracker() throws LocationException 
    {
        // Get current locale
        String locale = System.getProperty("microedition.locale");

        // Get only language identifier
        if (locale != null && locale.indexOf("-") != -1)
        {
            // For example "en-US" becomes "en", so the file looked up is /languages/en.txt.
            locale = locale.substring(0, locale.indexOf("-"));
        }

        // Open locale file
        try
        {
            // A missing resource gives null, and the default phrases stay in place.
            InputStream is = getClass().getResourceAsStream("/languages/"+locale+".txt");

            // Read locale data
            if (is != null)
            {
                String data = "";

                // Read data to ByteArrayOutputStream
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int b;

                // While there is information in the stream, read and save it
                while ((b = is.read()) != -1)
                {
                        baos.write(b);
                }
                is.close();

                // Decoding the whole file at once keeps multi-byte UTF-8 characters intact, which
                // a byte-by-byte conversion would split.
                data = new String(baos.toByteArray(), "UTF-8");
                
                // Indexes
                int offset1 = 0;
                // Each newline-terminated line fills the next phrase slot, and whatever follows
                // the last newline fills one more. For "A\nB", phrase[0] is "A" and phrase[1] is
                // "B". A trailing newline sets the next slot to "". Any exception here is
                // swallowed, keeping the lines read so far and the defaults for the rest.
                int offset2 = data.indexOf("\n");
                int i = 0;
                
                // Obtain strings
                while ((offset2 != -1) && (i < phrase.length))
                {
                    phrase[i] = data.substring(offset1, offset2);
                    offset1 = offset2+1;
                    offset2 = data.indexOf("\n", offset1);
                    i++;
                }
                
                // Last phrase
                phrase[i] = data.substring(offset1);
            }
        }
        catch (Exception e) {}
        
        // Commands
        exit = new Command(phrase[1], Command.EXIT, 1);
        // Commands are built only after the phrases are loaded so their labels use the chosen
        // language.
        start = new Command(phrase[0], Command.OK, 1);
        
        // Textfields
        login = new TextField(phrase[2], "", 30, TextField.ANY);
        password = new TextField(phrase[3], "", 15, TextField.PASSWORD);

        // Other
        done = false;
        handler = new UpdateHandler();
        provider = LocationProvider.getInstance(null);
        // The -1 arguments ask for the provider's default interval, timeout and maximum age.
        // Updates may arrive before Start is pressed; they are stored in the handler but not
        // processed until its thread runs.
        provider.setLocationListener(this, -1, -1, -1);
    }

    public void providerStateChanged(LocationProvider provider, int newState) {

    }
 
    /**
     * Called on the provider's thread; it only hands the fix over, so sending and sleeping never
     * block the provider.
     */
    public void locationUpdated(LocationProvider provider, Location location) {
        handler.handleUpdate(location);
    }

    // Метод для запуска MIDLet
    public void startApp() 
    {
        // The form is built only once, so a resume after pauseApp just shows the saved screen
        // again.
        if (mainForm == null) 
        {
            mainForm = new Form("Tracker");
            display = Display.getDisplay(this);
            mainForm.append(login);
            mainForm.append(password);
            mainForm.append(status);
            mainForm.append(copyright);
            mainForm.addCommand(start);
            mainForm.addCommand(exit);
            open();
            // Record ids 1 and 2 hold the login and password. On a fresh store, read adds an empty
            // record for each, so the first gets id 1 and the second id 2. These records must
            // exist before save's setRecord can succeed.
            login.setString(read(1));
            password.setString(read(2));
            close();
            mainForm.setCommandListener(this);
            // The form becomes the screen shown by display() on the first start.
            NowDisplayed = mainForm;
        }
        // Вывод дисплейного объекта для отображения
        display();
    }

    // Вывод дисплейного объекта для отображения
    static void display() 
    {
        display.setCurrent(Tracker.NowDisplayed);
    }

    static Display getDisplay() 
    {
        return display;
    }

    void open() 
    {
        try
        {
            // The true argument creates the store if it does not exist. On failure the field is
            // left unchanged, so any later use sees what was there before.
            recordStore = RecordStore.openRecordStore("Tracker", true);
        }
        catch(RecordStoreException x) {}
    }

    void close() 
    {
        // Nothing is open where open() failed
        if (recordStore == null)
        {
            return;
        }

        try
        {
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException x) {}
    }

    void save(int id, String str) 
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        if (recordStore == null)
        {
            return;
        }

        try
        {
            // writeUTF prefixes the string with its 2-byte encoded length, which read's readUTF
            // relies on.
            dos.writeUTF(str);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }

        try
        {
            // setRecord replaces an existing record; if the id has not been created yet, the
            // RecordStoreException is swallowed and nothing is saved.
            recordStore.setRecord(id,
            baos.toByteArray(), 0, baos.toByteArray().length);
        }
        catch(RecordStoreException x) {}
    }

    String read(int id) 
    {
        String str = "";
        boolean ok = false;

        if (recordStore == null)
        {
            return str;
        }

        try
        {
            // Any RecordStoreException, including a missing id, skips to the not-ok branch below.
            byte[] record = recordStore.getRecord(id);

            // An empty record reads as ""
            if (record == null)
            {
                return str;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);

            try
            {
                str = dis.readUTF();
                ok = true;
            }
            catch(IOException iox) {}
        }
        catch (RecordStoreException x) {}

        // When the record could not be read, an empty record is appended. In startApp's order on a
        // new store, this creates ids 1 and 2 for later saves.
        if (!ok)
        {
            try
            {
                recordStore.addRecord(null, 0, 0);
            }
            catch (RecordStoreException x) {}

        }
        return str;
    }

    // Метод для приостановки MIDLet
    public void pauseApp() 
    {
        NowDisplayed = display.getCurrent();
    }

    // Метод для уничтожения MIDLet
    public void destroyApp(boolean destroy) 
    {
    }

    public void commandAction(Command c, Displayable d) 
    {
        if (c == exit) 
        {
            // Clearing the static form lets startApp rebuild it if the class is started again.
            mainForm = null;
            destroyApp(true);
            notifyDestroyed();
        } 
        else if (c == start)
        {
            open();
            save(1, login.getString());
            save(2, password.getString());
            close();
            done = false;
            // Only one handler thread is meant to run, since the Start command is removed right
            // after.
            new Thread(handler).start();
            mainForm.removeCommand(start);
            status.setText(phrase[4]);
        }
    }

    /**
     * Consumer side of a one-slot hand-off: the provider thread stores the newest fix, and this
     * thread takes it, reports it and then sleeps.
     */
    class UpdateHandler implements Runnable 
    {
        /**
         * Holds only the newest unhandled fix. A newer update overwrites it, so fixes arriving
         * during a send or the 30-second sleep are dropped except the last.
         */
        private Location updatedLocation = null;

        public void run () 
        {
            Location locationToBeHandled = null;

            while (!done) {
                synchronized (this) {
                    // A fix that arrived before the thread started, or during processing, is taken
                    // without waiting.
                    if (updatedLocation == null) {
                        try {
                            wait();
                        }
                        catch (Exception e) {
                        }
                    }

                    // Taking and clearing the slot under the same lock as handleUpdate ensures a
                    // fix is never lost between the read and the reset.
                    locationToBeHandled = updatedLocation;
                    updatedLocation = null;
                }

                if (locationToBeHandled != null) {
                    processUpdate(locationToBeHandled);
                }
            }
        }

        public synchronized void handleUpdate(Location update) {
            updatedLocation = update;
            notify();
        }

        private void processUpdate(Location update) {
            // Invalid fixes are skipped without the pause, so the thread waits again at once.
            if (update.isValid()) {
                status.setText(Coordinates.convert(update.getQualifiedCoordinates().getLatitude(), Coordinates.DD_MM)
                                        + " " + Coordinates.convert(update.getQualifiedCoordinates().getLongitude(), Coordinates.DD_MM)
                                        + " " + Float.toString(update.getSpeed()));
                sendData(Double.toString(update.getQualifiedCoordinates().getLatitude()),
                         Double.toString(update.getQualifiedCoordinates().getLongitude()),
                         Float.toString(update.getSpeed()));
                try {
                    // Limits reports to about one per 30 seconds plus the time the send takes.
                    Thread.sleep(30000);
                }
                catch (InterruptedException ie) { 
                }
            }
        }

        boolean is_digit(String s)
        {
            // An empty string returns true because the loop never runs; sendData checks the length
            // separately.
            boolean is_digit = true;

            for (int i = 0; i < s.length(); i++)
            {
                if (!Character.isDigit(s.charAt(i)))
                {
                    is_digit = false;
                }
            }

            return is_digit;
        }

        // Percent-encodes a form value so that '&', '=' and similar characters keep their meaning
        String encode(String s)
        {
            StringBuffer sb = new StringBuffer();
            byte[] bytes;
            // The platform default encoding is used if UTF-8 is unavailable.
            try { bytes = s.getBytes("UTF-8"); } catch (IOException e) { bytes = s.getBytes(); }
            for (int i = 0; i < bytes.length; i++)
            {
                int b = bytes[i] & 0xFF;
                // Letters, digits and '-', '_' and '.' pass through unchanged; every other byte is
                // escaped.
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.')
                {
                    sb.append((char) b);
                }
                else
                {
                    // Writes the high and low 4 bits as hex digits. A space (0x20) becomes "%20",
                    // and a two-byte UTF-8 character becomes two escapes.
                    sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                }
            }
            return sb.toString();
        }

        public void sendData(String lat, String lon, String speed)
        {
            status.setText(phrase[5]);

            StringBuffer buffer = new StringBuffer (255);

            try
            {
                SocketConnection sc = null;
                OutputStream os = null;
                InputStream is = null;

                try
                {
                    // Coordinates and speed come from Double and Float toString, so they are plain
                    // ASCII, and the body's character count equals its byte count.
                    buffer.append ("v=1.1&l="+encode(login.getString())+"&p="+encode(password.getString())+"&lat="+lat+"&lon="+lon+"&s="+speed);

                    String server = getAppProperty("Tracker-Server");
                    // The server comes from the "Tracker-Server" application property as
                    // host:port, with a built-in default when it is absent. The true flag asks for
                    // timeout exceptions.
                    sc = (SocketConnection) Connector.open("ssl://" + (server != null ? server : "tracker.example:2904"), Connector.READ_WRITE, true);

                    status.setText(phrase[6]);

                    os = sc.openOutputStream();
                    // HTTP/1.0 makes the server close the connection after replying, which lets
                    // the read loop below end at -1.
                    os.write(("POST /soft/tracker/Receiver.php HTTP/1.0\r\n"
                            + "Accept: text/html\r\n"
                            + "Host: tracker.example\r\n"
                            + "Content-type: application/x-www-form-urlencoded\r\n"
                            + "Content-length: ").getBytes());
                    // buffer.length() is a valid byte count only because the body is pure ASCII
                    // after encoding.
                    os.write(Long.toString(buffer.length()).getBytes());
                    os.write("\r\n\r\n".getBytes());
                    os.write(buffer.toString().getBytes());
                    os.flush();
                    // The request buffer is emptied so it can collect the response body.
                    buffer.delete(0, buffer.length());

                    status.setText(phrase[7]);

                    is = sc.openInputStream();

                    // Char
                    int ch = 0;
                    // Counts consecutive CR and LF bytes. The fourth in a row ends the headers
                    // ("\r\n\r\n"), and any other byte resets the count.
                    int rn = 0;

                    // Read page
                    while ((ch = is.read()) != -1)
                    {
                        // Before content
                        if (rn < 4)
                        {
                            if ((ch == 13) || (ch == 10))
                            {
                                rn++;
                            }
                            else
                            {
                                rn = 0;
                            }
                        }
                        // Content
                        else
                        {
                            buffer.append((char) ch);
                        }
                    }

                    // Nothing after the blank line, or no blank line at all, yields the
                    // empty-reply message.
                    if (buffer.length() > 0)
                    {
                        String reply = buffer.toString();

                        // Only an all-digit body is matched against codes, so a body with trailing
                        // whitespace or a newline gives phrase[18].
                        if ((reply.length() > 0) && (is_digit(reply)))
                        {
                            // Codes map to phrase[8 + code]: "0" is a save error, "1" success,
                            // through "6" for a bad query. Exact comparison means "01" counts as
                            // an unknown reply.
                            if (reply.compareTo("0") == 0)
                            {
                                status.setText(phrase[8]);
                            }
                            else if (reply.compareTo("1") == 0)
                            {
                                status.setText(phrase[9]);
                            }
                            else if (reply.compareTo("2") == 0)
                            {
                                status.setText(phrase[10]);
                            }
                            else if (reply.compareTo("3") == 0)
                            {
                                status.setText(phrase[11]);
                            }
                            else if (reply.compareTo("4") == 0)
                            {
                                status.setText(phrase[12]);
                            }
                            else if (reply.compareTo("5") == 0)
                            {
                                status.setText(phrase[13]);
                            }
                            else if (reply.compareTo("6") == 0)
                            {
                                status.setText(phrase[14]);
                            }
                            else
                            {
                                // Any other digit string, such as "7" or "42", shows the
                                // unknown-reply message.
                                status.setText(phrase[15]);
                            }
                        }
                        else
                        {
                            status.setText(phrase[18]);
                        }
                    }
                    else
                    {
                        status.setText(phrase[16]);
                    }
                }
                catch(ClassCastException e)
                {
                    status.setText(phrase[17]+" (ClassCastException): "+e.getMessage());
                }
                finally
                {
                    // Streams close before the connection. An IOException from a close reaches the
                    // outer catch and replaces the status.
                    if (is != null)
                    {
                        is.close();
                    }
                    if (os != null)
                    {
                        os.close();
                    }
                    if (sc != null)
                    {
                        sc.close();
                    }
                }
            }
            catch(ConnectionNotFoundException e)
            {
                status.setText(phrase[17]+" (ConnectionNotFoundException): "+e.getMessage());
            }
            catch(IOException e)
            {
                // Covers connection, write and read failures, and the closes in the finally block;
                // the message is shown in the status line.
                status.setText(phrase[17]+" (IOException): "+e.getMessage());
            }
            catch(IllegalArgumentException e)
            {
                status.setText(phrase[17]+" (IllegalArgumentException): "+e.getMessage());
            }
        }
    }
}
