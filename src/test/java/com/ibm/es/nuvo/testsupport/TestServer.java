package com.ibm.es.nuvo.testsupport;

import com.ibm.es.nuvo.launcher.Launcher;
import com.ibm.es.nuvo.util.AuthUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A search server install in a temporary folder, for end-to-end tests: resource/ and config/
 * come from the install template on the class path (com/ibm/es/nuvo/install), the server
 * listens on a free port of this machine and has an API token. The server is started by the
 * real Launcher in a JVM of its own, with the test class path.
 * <pre>
 * try (TestServer server = TestServer.create()) {
 *     assertEquals(0, server.launch().exitCode);   // Launcher &lt;config&gt;: the server runs
 *     TextSearchServer client = new TextSearchServer("localhost", server.getPort(), "en", server.getToken());
 *     ...
 * }                                                // stops a server still running, deletes the install
 * </pre>
 * {@link #run} runs any other main class (a tool) the same way.
 */
public class TestServer implements Closeable
{
    /**
     * Paths.get on this resource needs a plain folder on the class path, not one inside a jar.
     */
    private static final String TEMPLATE = "/com/ibm/es/nuvo/install";
    private static final String DEFAULTS = "/com/ibm/ecmts/common/config/default_configuration.xml";
    private static final long TIMEOUT_SECONDS = 120;

    /** The exit code and the output (standard output and error) of a program run. */
    public static final class Result
    {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output)
        {
            this.exitCode = exitCode;
            this.output = output;
        }

        @Override
        public String toString()
        {
            return "exit code " + exitCode + ":\n" + output;
        }
    }

    private final File installDir;
    private final File configDir;
    private final int port;
    /**
     * Set only by create, after construction. It stays null for installs made by
     * createWithoutToken.
     */
    private String token;

    private TestServer(File installDir, int port)
    {
        this.installDir = installDir;
        this.configDir = new File(installDir, "config");
        this.port = port;
    }

    /**
     * Makes an install on a free port, with an API token.
     */
    public static TestServer create() throws IOException
    {
        TestServer server = createWithoutToken();
        String keyFile = new File(server.configDir, "key.txt").getPath();
        try
        {
            // The key file must exist before generateAuth, which derives authentication.xml and
            // the token from it.
            AuthUtils.generateKeyFile("test", keyFile);
        }
        catch (Exception e)
        {
            // Wrapped so that create throws only IOException.
            throw new IOException(e);
        }
        server.token = AuthUtils.generateAuth("test", keyFile, new File(server.configDir, "authentication.xml").getPath());
        return server;
    }

    /**
     * Makes an install on a free port without an API token (key.txt, authentication.xml).
     */
    public static TestServer createWithoutToken() throws IOException
    {
        Path install = Files.createTempDirectory("search-install");
        try
        {
            Path template = Paths.get(TestServer.class.getResource(TEMPLATE).toURI());
            try (Stream<Path> files = Files.walk(template))
            {
                for (Path file : (Iterable<Path>) files::iterator)
                {
                    Path target = install.resolve(template.relativize(file).toString());
                    if (Files.isDirectory(file))
                    {
                        Files.createDirectories(target);
                    }
                    else
                    {
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        catch (URISyntaxException e)
        {
            throw new IOException(e);
        }
        Files.createDirectories(install.resolve("lib"));
        Path defaults = Files.createDirectories(install.resolve("config/defaults"));
        try (InputStream in = TestServer.class.getResourceAsStream(DEFAULTS))
        {
            Files.copy(in, defaults.resolve("default_configuration.xml"));
        }
        int port;
        // Binding port 0 picks a free port. The socket is closed so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // Backslash is an escape character in properties files, so Windows separators are written
        // as forward slashes.
        String logDir = install.resolve("log").toString().replace('\\', '/');
        for (String name : new String[] { "ecmts_logging.properties", "ecmts_config_logging.properties" })
        {
            replace(install.resolve("config/" + name), "@LOG_DIR@", logDir);
        }
        // The template must hold exactly <port>10000</port>. Otherwise the server stays on 10000
        // while getPort reports the new port.
        replace(install.resolve("config/configuration.xml"), "<port>10000</port>", "<port>" + port + "</port>");
        return new TestServer(install.toFile(), port);
    }

    /**
     * Replaces every occurrence. The file is read and written as UTF-8.
     */
    private static void replace(Path file, String text, String replacement) throws IOException
    {
        String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Files.write(file, content.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
    }

    public File getInstallDir()
    {
        return installDir;
    }

    public File getConfigDir()
    {
        return configDir;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * @return the API token, or null if the install was made without one
     */
    public String getToken()
    {
        return token;
    }

    /**
     * Runs <code>Launcher &lt;configDir&gt; args...</code>; the Launcher returns once the server
     * is up (exit code 0), found running (0) or failed (1).
     */
    public Result launch(String... args) throws IOException, InterruptedException
    {
        List<String> arguments = new ArrayList<String>();
        // The Launcher takes the configuration folder as its first argument.
        arguments.add(configDir.getPath());
        arguments.addAll(Arrays.asList(args));
        return run(Launcher.class.getName(), arguments.toArray(new String[0]));
    }

    /**
     * Runs a main class in a JVM of its own, with the test class path, in the install folder.
     */
    public Result run(String mainClass, String... args) throws IOException, InterruptedException
    {
        List<String> command = new ArrayList<String>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        // The working folder is the install, so relative paths in the arguments resolve there.
        // Standard error goes into the same output.
        Process process = new ProcessBuilder(command).directory(installDir).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream())
        {
            byte[] buffer = new byte[4096];
            // Output is read to the end before waiting, so the child never blocks on a full pipe.
            for (int read; (read = in.read(buffer)) != -1;)
            {
                output.write(buffer, 0, read);
            }
        }
        if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS))
        {
            process.destroyForcibly();
        }
        return new Result(process.exitValue(), output.toString("UTF-8"));
    }

    /**
     * @return whether a server holds the configuration's lock
     */
    public boolean isRunning()
    {
        return Launcher.isRunning(configDir.getPath());
    }

    /**
     * Waits until no server holds the configuration's lock.
     *
     * @return false if one still does after the time given
     */
    public boolean awaitStopped(long millis) throws InterruptedException
    {
        // Polls every 200 ms. The result reflects the state after the last check.
        long end = System.currentTimeMillis() + millis;
        while (isRunning() && System.currentTimeMillis() < end)
        {
            Thread.sleep(200);
        }
        return !isRunning();
    }

    /**
     * Ends the server of this install if it still runs, and deletes the install.
     */
    public void close() throws IOException
    {
        String configPath = configDir.getPath();
        // Only server processes whose command line holds this configuration path are ended, so
        // servers of other installs keep running.
        ProcessHandle.allProcesses()
            .filter(p -> commandLine(p).contains("com.ibm.es.nuvo.Startup") && commandLine(p).contains(configPath))
            .forEach(ProcessHandle::destroyForcibly);
        try
        {
            // Waits up to 10 seconds for the lock to be released before the files are deleted.
            awaitStopped(10000);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag, and the install is deleted anyway.
            Thread.currentThread().interrupt();
        }
        try (Stream<Path> files = Files.walk(installDir.toPath()))
        {
            // Reverse order visits the deepest paths first, so files go before their folders.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * The whole command line of a process: ProcessHandle.Info cuts it after 4096 characters on
     * Linux, before the main class and its arguments when the class path is long.
     */
    private static String commandLine(ProcessHandle process)
    {
        try
        {
            // /proc cmdline separates the arguments with NUL bytes, but contains() still finds the
            // class name and the path.
            return new String(Files.readAllBytes(Paths.get("/proc", String.valueOf(process.pid()), "cmdline")), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            // Without /proc the shortened command line is used. An empty string never matches the
            // filter.
            return process.info().commandLine().orElse("");
        }
    }
}
