/*
 * Drives the Tracker MIDlet end to end inside MicroEmulator's headless runner, checking its form,
 * commands, saved login, locale phrases, pause and resume, and what it sends over the network.
 * Each test writes a JAD that names the server port, and optionally a fixes file that the location
 * provider replays, then launches the MIDlet. Input goes in through the emulated keypad and
 * command keys, and command actions run on the display's event thread through callSerially.
 * Polling helpers wait within fixed time budgets for the asynchronous UI and the sending thread.
 * tearDown exits any running Tracker, clears its static form and stops the receiver, so the next
 * test starts fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

// Runs the MIDlet in MicroEmulator's headless mode, in this JVM, as the host starts it
public class TrackerTest
{
    /**
     * Per-test temporary directory holding the JAD, the fixes, accounts and points files.
     */
    File dir;
    /**
     * Set only by tests that start a server, and stopped in tearDown.
     */
    HttpServer receiver;
    /**
     * Read by the handler in repliesMapToTheirPhrases at request time, so setting it before each
     * sendData changes that call's reply.
     */
    String reply;

    // The receivers speak HTTPS, with a key made for this run in the JDK's default key store
    @BeforeClass
    public static void makeKey() throws Exception
    {
        File keys = new File(Files.createTempDirectory("keys").toFile(), "receiver.p12");
        // waitFor blocks until keytool has written the store, so the properties below never name a
        // file that is not there yet.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-keystore", keys.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
        // The JDK builds its default SSL context from these properties once, on first use, so they
        // must be set before any server or connection in this JVM.
        System.setProperty("javax.net.ssl.keyStore", keys.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
    }

    @Before
    public void setUp() throws Exception
    {
        dir = Files.createTempDirectory("tracker").toFile();
        // With the property cleared, LocationProvider returns without starting a replay thread, so
        // a launch with a null fix gets no fixes.
        System.clearProperty("location.fixes");
    }

    @After
    public void tearDown() throws Exception
    {
        // Presses Exit only while a Tracker is the current MIDlet, for example not after a test
        // that already exited.
        if (MIDletBridge.getCurrentMIDlet() instanceof Tracker)
        {
            command("Exit");
        }
        // Without this reset, shown() would find the previous run's form at once instead of
        // waiting for the new one.
        Tracker.mainForm = null;
        if (receiver != null)
        {
            receiver.stop(0);
        }
    }

    File write(String name, String text) throws Exception
    {
        return Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8")).toFile();
    }

    // Starts the MIDlet with Tracker-Server pointing at the port, and one fix in the fixes file
    Tracker launch(int port, String fix) throws Exception
    {
        File jad = write("Tracker.jad", "Tracker-Server: localhost:" + port + "\n");
        if (fix != null)
        {
            // One line is replayed by the provider after one interval.
            System.setProperty("location.fixes", write("fixes.txt", fix + "\n").getPath());
        }
        // The system class loader makes the MIDlet's Tracker the same class the test casts to in
        // shown(); otherwise that cast would throw ClassCastException.
        Headless.main(new String[] {"--appclassloader", "system", "Tracker", "--propertiesjad", jad.getPath()});
        return shown();
    }

    // Launches the MIDlet again in the same emulator, as its launcher does
    Tracker relaunch() throws Exception
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return shown();
    }

    Tracker shown() throws Exception
    {
        // Waits up to 50 × 100 ms = 5 s for the MIDlet to build its form.
        for (int i = 0; i < 50 && Tracker.mainForm == null; i++)
        {
            Thread.sleep(100);
        }
        showing(Tracker.mainForm);
        return (Tracker) MIDletBridge.getCurrentMIDlet();
    }

    void showing(Displayable screen) throws Exception
    {
        for (int i = 0; i < 50 && display().getCurrent() != screen; i++)
        {
            Thread.sleep(100);
        }
        // Fails the test if the screen is still not current after the 5 s wait.
        assertSame(screen, display().getCurrent());
    }

    DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    String commands()
    {
        String labels = "";
        // Labels are joined in the UI's order, giving for example "Start Exit".
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++)
        {
            labels += " " + ((CommandUI) commands.elementAt(i)).getCommand().getLabel();
        }
        return labels.trim();
    }

    // Presses the command's key; its action runs on the event thread, as the phone runs it
    void command(String label) throws Exception
    {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++)
        {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            // There is no break, so every command with this label is pressed.
            if (c.getLabel().equals(label))
            {
                DisplayAccess display = display();
                serially(() -> display.commandAction(c, display.getCurrent()));
            }
        }
    }

    void serially(Runnable action) throws Exception
    {
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially queues the action behind the pending UI events, and the latch lets the
        // calling thread wait for it to finish.
        Tracker.getDisplay().callSerially(() -> {
            action.run();
            handled.countDown();
        });
        // The await result is ignored: after 5 s the test goes on even if the action has not run.
        handled.await(5, TimeUnit.SECONDS);
    }

    // Types the login, moves down to the password, types it (as the keypad does) and presses Start
    void start(String login, String password) throws Exception
    {
        J2SEInputMethod keypad = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        keypad.clipboardPaste(login);
        display().keyPressed(keypad.getKeyCode(Canvas.DOWN));
        display().keyReleased(keypad.getKeyCode(Canvas.DOWN));
        // Waits until the DOWN key has been handled, so that the password is pasted into the
        // password field and not the login.
        serially(() -> {});
        keypad.clipboardPaste(password);
        command("Start");
    }

    String waitForStatus(Tracker tracker, String end) throws Exception
    {
        // Polls up to 100 × 100 ms = 10 s, then returns the text as it is, so a failed
        // assertEquals shows the actual status.
        for (int i = 0; i < 100 && !tracker.status.getText().endsWith(end); i++)
        {
            Thread.sleep(100);
        }
        return tracker.status.getText();
    }

    int startReceiver() throws Exception
    {
        // The login "a&b c" checks form encoding: Receiver.form splits on '&' before decoding, so
        // an unencoded "l=a&b c" would arrive as login "a".
        write("accounts.txt", "a&b c:secret\nuser:pass\n");
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        receiver = Receiver.start(0, new File(dir, "accounts.txt"), new File(dir, "points.txt"));
        return receiver.getAddress().getPort();
    }

    @Test
    public void launchShowsTheFormAndStartsAgainAfterExitWithoutStart() throws Exception
    {
        Tracker tracker = launch(2904, null);
        Form form = Tracker.mainForm;
        assertEquals("Tracker", form.getTitle());
        Object[] items = {tracker.login, tracker.password, tracker.status, tracker.copyright};
        assertEquals(items.length, form.size());
        for (int i = 0; i < items.length; i++)
        {
            assertSame(items[i], form.get(i));
        }
        assertEquals("Login:", tracker.login.getLabel());
        assertEquals("Password:", tracker.password.getLabel());
        assertEquals("Start Exit", commands());
        command("Exit");
        // Nothing was saved without Start, so the relaunched login field is empty.
        assertEquals("", relaunch().login.getString());
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception
    {
        Tracker tracker = launch(2904, null);
        command("Exit");
        // Gives the emulator time to destroy the MIDlet before the check.
        Thread.sleep(300);
        assertNotSame(tracker, MIDletBridge.getCurrentMIDlet());
        assertNull(Tracker.mainForm);
    }

    @Test
    public void startSavesLoginAndPasswordThatTheNextLaunchShows() throws Exception
    {
        Tracker tracker = launch(2904, null);
        start("me", "pw");
        assertEquals("Trying get coordinates...", waitForStatus(tracker, "Trying get coordinates..."));
        assertEquals("Exit", commands());
        boolean running = false;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
        {
            // Looks for a thread whose frame just above its entry point is Tracker$UpdateHandler,
            // showing that the sending loop is running.
            running |= stack.length > 1 && stack[stack.length - 2].getClassName().equals("Tracker$UpdateHandler");
        }
        assertTrue(running);

        // The next launch reads them back from records 1 and 2
        command("Exit");
        tracker = relaunch();
        assertEquals("me", tracker.login.getString());
        assertEquals("pw", tracker.password.getString());
    }

    @Test
    public void russianLocaleTakesPhrasesFromRuTxt() throws Exception
    {
        System.setProperty("microedition.locale", "ru");
        try
        {
            Tracker tracker = launch(2904, null);
            assertEquals("Логин:", tracker.login.getLabel());
            assertEquals("Пароль:", tracker.password.getLabel());
            assertEquals("Старт Выход", commands());
            assertEquals("Неверный ответ.", tracker.phrase[18]);
            command("Выход");
        }
        finally
        {
            System.clearProperty("microedition.locale");
        }
    }

    @Test
    public void pauseKeepsTheCurrentScreenAndResumeShowsIt() throws Exception
    {
        launch(2904, null);
        Form other = new Form("Other");
        display().setCurrent(other);
        showing(other);
        // Pausing while "other" is current and then switching to the main form checks that resume
        // brings back the screen held at pause, not the one set meanwhile.
        MIDletBridge.getMIDletAccess().pauseApp();
        display().setCurrent(Tracker.mainForm);
        showing(Tracker.mainForm);
        MIDletBridge.getMIDletAccess().startApp();
        showing(other);
        display().setCurrent(Tracker.mainForm);
        showing(Tracker.mainForm);
    }

    @Test
    public void sendsAFixToTheReceiver() throws Exception
    {
        Tracker tracker = launch(startReceiver(), "55.75 37.5 12.5");
        start("a&b c", "secret");
        assertEquals("Sent successfully.", waitForStatus(tracker, "Sent successfully."));
        // Receiver appends "login lat lon speed" for each accepted point.
        assertEquals("a&b c 55.75 37.5 12.5\n", new String(Files.readAllBytes(new File(dir, "points.txt").toPath()), "UTF-8"));
    }

    @Test
    public void loginAndPasswordDoNotCrossTheNetworkInPlainText() throws Exception
    {
        // A plain socket captures whatever bytes the MIDlet writes, whether a TLS handshake or a
        // readable form.
        ServerSocket listener = new ServerSocket(0);
        listener.setSoTimeout(10000);
        launch(listener.getLocalPort(), "55.75 37.5 12.5");
        start("user", "secret");
        Socket socket = listener.accept();
        // The client waits for a reply and does not close the connection, so reading stops on this
        // 1 s timeout.
        socket.setSoTimeout(1000);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        try
        {
            for (int b; (b = socket.getInputStream().read()) != -1; )
            {
                sent.write(b);
            }
        }
        catch (SocketTimeoutException e) {}
        socket.close();
        listener.close();
        assertTrue(sent.size() > 0);
        // ISO-8859-1 maps each byte to one char, so the search matches the raw bytes.
        assertFalse(sent.toString("ISO-8859-1").contains("secret"));
    }

    @Test
    public void wrongLoginAndWrongPasswordAreShown() throws Exception
    {
        int port = startReceiver();
        // For an empty login, Receiver skips the accounts lookup and replies 2.
        String[][] cases = {{"", "pass", "Wrong login!"}, {"user", "nope", "Wrong password!"}};
        for (String[] c : cases)
        {
            Tracker tracker = launch(port, "55.75 37.5 12.5");
            start(c[0], c[1]);
            assertEquals(c[2], waitForStatus(tracker, c[2]));
            command("Exit");
        }
        // Neither rejected attempt may append a point.
        assertFalse(new File(dir, "points.txt").exists());
    }

    @Test
    public void serverDownShowsTheErrorAndKeepsRunning() throws Exception
    {
        // Binding and then closing yields a port with nothing listening, so the connection is
        // refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        Tracker tracker = launch(socket.getLocalPort(), "55.75 37.5 12.5");
        // Start is pressed with empty fields; the failure happens at connect, before any reply.
        command("Start");
        // The message text is also passed, so a failure shows the actual status.
        assertTrue(waitForStatus(tracker, "refused"), tracker.status.getText().startsWith("Error (IOException): "));
        assertSame(tracker, MIDletBridge.getCurrentMIDlet());
        assertSame(Tracker.mainForm, display().getCurrent());
    }

    @Test
    public void invalidFixSendsNothing() throws Exception
    {
        Tracker tracker = launch(startReceiver(), "no fix");
        start("user", "pass");
        // "no fix" has two tokens, so the provider delivers a fix that is not valid; the wait
        // gives it time to arrive, and the status must stay unchanged.
        Thread.sleep(2500);
        assertEquals("Trying get coordinates...", tracker.status.getText());
        assertFalse(new File(dir, "points.txt").exists());
    }

    @Test
    public void repliesMapToTheirPhrases() throws Exception
    {
        receiver = Receiver.https(0);
        receiver.createContext("/", exchange -> {
            byte[] body = reply.getBytes();
            // A length of -1 tells HttpExchange there is no body, which gives the empty-reply
            // case.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        receiver.start();
        // Launched without fixes, so only the direct sendData calls below reach the server.
        Tracker tracker = launch(receiver.getAddress().getPort(), null);
        String[][] cases = {{"0", "Saving error. Try again..."}, {"1", "Sent successfully."}, {"2", "Wrong login!"},
                {"3", "Download new version!"}, {"4", "Authorization error!"}, {"5", "Wrong password!"},
                {"6", "Bad query!"}, {"7", "Unknown reply."}, {"ab", "Wrong reply."}, {"", "Empty reply."}};
        for (String[] c : cases)
        {
            reply = c[0];
            // sendData runs on the test thread and sets the status before it returns, so the
            // status is checked right away.
            tracker.handler.sendData("55.75", "37.5", "12.5");
            assertEquals(c[1], tracker.status.getText());
        }
    }
}
