package bratenia.ccma.application;

import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.commands.parsing.CommandParser;
import bratenia.ccma.application.modules.commands.LauncherModule;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one running instance: the first one listens on a port of the loopback interface (noted in
 * the profile's lock file), and later starts hand their command-line arguments to it and quit.
 */
public final class ArgumentPortService {
    private static final String ACK = "OK";
    private static final int TIMEOUT_MS = 5000;
    private static ServerSocket server = null;

    private ArgumentPortService() {}

    /** Hands the arguments to a running instance; true if one took them. */
    public static boolean forwardArguments(String[] args) {
        int port = readPort();
        if (port <= 0)
            return false;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            for (String arg : args)
                out.write(absolute(arg).replace('\n', ' ') + "\n");
            out.write("\n");
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            return ACK.equals(in.readLine());
        } catch (IOException e) {
            return false;
        }
    }

    /** A file argument as a path the running instance finds from its own working directory. */
    private static String absolute(String arg) {
        try {
            Path path = Paths.get(arg);
            return Files.exists(path) ? path.toAbsolutePath().toString() : arg;
        } catch (InvalidPathException e) {
            return arg;
        }
    }

    private static int readPort() {
        Path lock = ProfilePaths.lockFilePath();
        try {
            return Files.isRegularFile(lock) ? Integer.parseInt(new String(Files.readAllBytes(lock), StandardCharsets.UTF_8).trim()) : -1;
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    /** Starts listening and notes the port in the lock file; false if that is not possible. */
    public static synchronized boolean startServer() {
        try {
            server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            Files.write(ProfilePaths.lockFilePath(), Integer.toString(server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
            Log.log("Argument port service listening on port " + server.getLocalPort());
            return true;
        } catch (IOException e) {
            Log.logWithCause("Cannot start the argument port service", e);
            stopServer();
            return false;
        }
    }

    /** Starts taking arguments from later starts: their files open, with none the launcher comes up. */
    public static synchronized void startDispatching(boolean autoSavesRestored) {
        if (server == null)
            return;
        final ServerSocket listening = server;
        new NamedThread("argument-port-service", () -> {
            while (!listening.isClosed()) {
                try (Socket client = listening.accept()) {
                    client.setSoTimeout(TIMEOUT_MS);
                    dispatch(client);
                } catch (IOException e) {
                    if (!listening.isClosed())
                        Log.logWithCause("Argument port service error", e);
                }
            }
        }).start();
    }

    private static void dispatch(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        List<String> args = new ArrayList<>();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
            args.add(line);
        Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
        out.write(ACK + "\n");
        out.flush();
        Log.log("[forwarded commandline: '" + String.join(" ", args) + "']");
        List<Command> commands = CommandParser.parse(args);
        if (commands == null) // a file of unknown kind: the usage, as on a fresh start
            FxThreads.runOnFxThread(() -> MessageDialog.showOk(null, CommandParser.usage(),
                Messages.printf(Messages.startupWrongCMDLineTitle$, BuildInfo.getMarketingName()), MessageDialog.WARNING_ICON, false));
        else if (commands.isEmpty())
            FxThreads.runOnFxThread(() -> new LauncherModule().execute());
        else
            for (Command command : commands)
                command.execute();
    }

    /** Stops listening and removes the lock file. */
    public static synchronized void stopServer() {
        try {
            if (server != null)
                server.close();
            Files.deleteIfExists(ProfilePaths.lockFilePath());
        } catch (IOException e) {
            Log.logWithCause("Cannot stop the argument port service", e);
        }
        server = null;
    }
}
