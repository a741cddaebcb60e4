package stubs.server;

import com.dorsaza.app.digistatgateway.crypto.CipherHelper;
import com.dorsaza.app.digistatgateway.crypto.NativeCryptoDescFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the hospital server that the gateway talks to; the real one is not in the
 * repository. It listens on this machine, takes the gateway's connection, reads one line a message
 * (Base64 of the encrypted WearableMessage XML, through the app's own CipherHelper with the
 * parameters of the native library's stand-in), prints each message, records the data the gateway
 * sends and answers each request with its _RS message. The answers to ClientAuth_RQ and
 * GetSettings_RQ come from its settings file; KeepAlive_RS returns the request's timestamp, on
 * a message stamped with its clock. A line
 * "waveforms on" or "waveforms off" on its standard input sends WaveformsStatus_RQ to every
 * connected gateway.
 *
 * Usage: HospitalServer [port] [settings file]  (defaults 56001 and stubs/server/settings.xml)
 */
public final class HospitalServer {

    private final ServerSocket serverSocket;
    private final Element settings;
    private final PrintStream out;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** Every message received, in order, as "command: body XML". */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public HospitalServer(int port, File settingsFile, PrintStream out) throws Exception {
        this.settings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(settingsFile)
                .getDocumentElement();
        this.out = out;
        this.serverSocket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts gateways on a thread of its own until close. */
    public HospitalServer start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Session session = new Session(serverSocket.accept());
                    sessions.add(session);
                    new Thread(session, "gateway-" + session.socket.getPort()).start();
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) {
                        out.println("accept failed: " + e);
                    }
                }
            }
        }, "server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        out.println("hospital server stand-in listening on 127.0.0.1:" + getPort());
        return this;
    }

    public void close() throws IOException {
        serverSocket.close();
        for (Session session : sessions) {
            session.socket.close();
        }
    }

    /** Sends WaveformsStatus_RQ to every connected gateway. */
    public void sendWaveformsStatus(boolean enabled) {
        for (Session session : sessions) {
            session.send("WaveformsStatus_RQ", "", "<SendWaveforms enabled='" + enabled + "' />", "OK");
        }
    }

    /** The answer to one request: the reply's command and body, or null for none. */
    String[] answer(String command, Element request) throws Exception {
        long now = System.currentTimeMillis();
        switch (command) {
            case "ClientAuth_RQ":
                return new String[] {"ClientAuth_RS", children(child(settings, "ClientAuth"))};
            case "GetSettings_RQ":
                return new String[] {"GetSettings_RS", children(child(settings, "GetSettings"))
                        + "<RequestTimestamp>" + request.getAttribute("timestamp") + "</RequestTimestamp>"
                        + "<ServerTimestamp>" + now + "</ServerTimestamp>"};
            case "KeepAlive_RQ":
                // the request's own send time back: the gateway measures the round trip with it
                return new String[] {"KeepAlive_RS", "<Timestamp>"
                        + request.getElementsByTagName("Timestamp").item(0).getTextContent() + "</Timestamp>"};
            case "SendDataset_RQ":
            case "SendCachedDataset_RQ":
                return new String[] {"SendDataset_RS", ""};
            case "CachedDatasetCommit_RQ":
            case "SendEvent_RQ":
            case "SendStatus_RQ":
            case "UserAlert_RQ":
                return new String[] {command.replace("_RQ", "_RS"), ""};
            default:
                // Replies (such as to WaveformsStatus_RQ) and unknown commands get no answer.
                return null;
        }
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                return (Element) node;
            }
        }
        throw new IllegalArgumentException("no " + name + " in " + parent.getNodeName());
    }

    /** The XML of an element's child elements, without the element itself. */
    private static String children(Element parent) throws Exception {
        StringWriter writer = new StringWriter();
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                transformer.transform(new DOMSource(node), new StreamResult(writer));
            }
        }
        return writer.toString();
    }

    /** One gateway's connection. */
    private final class Session implements Runnable {
        final Socket socket;
        final CipherHelper cipher = new CipherHelper();
        Writer writer;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            cipher.applyConfig(new NativeCryptoDescFactory().getParams());
            writer = new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        @Override
        public void run() {
            out.println("gateway connected from " + socket.getRemoteSocketAddress());
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        handle(line);
                    }
                }
            } catch (IOException e) {
                out.println("connection error: " + e);
            } finally {
                sessions.remove(this);
                out.println("gateway disconnected");
            }
        }

        void handle(String line) {
            String xml = cipher.decrypt(line);
            if (xml == null) {
                out.println("<- undecipherable line: " + line);
                return;
            }
            try {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml)));
                Element message = document.getDocumentElement();
                String command = message.getAttribute("command");
                String body = children(child(message, "Body"));
                received.add(command + ": " + body);
                out.println("<- " + command + " serial=" + message.getAttribute("serial")
                        + " status=" + message.getAttribute("status") + " " + body);
                String[] reply = answer(command, message);
                if (reply != null) {
                    send(reply[0], message.getAttribute("guid"), reply[1], "OK");
                }
            } catch (Exception e) {
                out.println("<- invalid message " + xml + ": " + e);
            }
        }

        synchronized void send(String command, String guid, String body, String status) {
            String xml = "<WearableMessage" + (guid.isEmpty() ? "" : " guid='" + guid + "'")
                    + " command='" + command + "' timestamp='" + System.currentTimeMillis() + "'"
                    + (status == null ? "" : " status='" + status + "'") + "><Body>" + body
                    + "</Body></WearableMessage>";
            try {
                writer.write(cipher.encrypt(xml) + "\r\n");
                writer.flush();
                out.println("-> " + command + " " + body);
            } catch (IOException e) {
                out.println("cannot send " + command + ": " + e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 56001;
        File settingsFile = new File(args.length > 1 ? args[1] : "stubs/server/settings.xml");
        HospitalServer server = new HospitalServer(port, settingsFile, System.out).start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String command;
        while ((command = console.readLine()) != null) {
            if (command.trim().startsWith("waveforms ")) {
                server.sendWaveformsStatus(command.trim().endsWith("on"));
            }
        }
        // Without a console (started in the background) it serves until it is killed.
        Thread.currentThread().join();
    }
}
