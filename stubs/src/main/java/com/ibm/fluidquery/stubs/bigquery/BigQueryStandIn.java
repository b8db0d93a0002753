/*
 * Stand-in for the BigQuery service, which can't be had here: its REST API, its token endpoint
 * and its Storage Read API (gRPC), on one loopback port, with the data of one project held in an
 * in-memory H2 database that an SQL script fills at start. Requests whose first byte opens a TLS
 * handshake go to the gRPC server (TLS with a self-signed certificate for localhost and
 * 127.0.0.1, kept in a PKCS12 key store that the client JVM takes as its trust store), all others
 * to the HTTP server of the REST API and the token endpoint.
 *
 * Run: BigQueryStandIn [--port 9050] [--data script.sql] [--project standin-project]
 *          [--key-file key.json] [--oauth-client id:secret:refreshToken]... [--token-lifetime s]
 *          [--keystore file.p12]
 */
package com.ibm.fluidquery.stubs.bigquery;

import com.sun.net.httpserver.HttpServer;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;

import javax.net.ssl.KeyManagerFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class BigQueryStandIn implements AutoCloseable
{
    /** Password of the key store of the gRPC server's certificate. */
    public static final String KEYSTORE_PASSWORD = "changeit";

    /** The sample data, used when no script is given. */
    public static final String SAMPLE_DATA = "classpath:/com/ibm/fluidquery/stubs/bigquery/sample.sql";

    private final QueryRunner runner;
    private final TokenService tokens = new TokenService();
    private final ReadService reads;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bigquery-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final ServerSocket front;
    private final HttpServer http;
    private final Server grpc;
    private final Path keystore;

    /**
     * Starts the stand-in.
     *
     * @param port loopback port to listen on, 0 for any free one
     * @param project id of the project that holds the data
     * @param dataScript the SQL script (H2) that makes the datasets (schemas) and their tables, a
     *        file name or classpath:/resource
     * @param keystore PKCS12 key store of the TLS certificate, made when it does not exist
     */
    public BigQueryStandIn(int port, String project, String dataScript, Path keystore) throws Exception
    {
        this.keystore = keystore;
        runner = new QueryRunner(project);
        runner.load(dataScript);
        reads = new ReadService(runner);
        InetAddress loopback = InetAddress.getLoopbackAddress();

        http = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
        http.createContext("/", new RestService(runner, tokens));
        http.setExecutor(threads);
        http.start();

        char[] password = KEYSTORE_PASSWORD.toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(makeKeystore(keystore)))
        {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        grpc = NettyServerBuilder.forAddress(new InetSocketAddress(loopback, 0))
                .sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(keyManagers)).build())
                .addService(ServerInterceptors.intercept(reads, ReadService.authorization(tokens))).build().start();

        front = new ServerSocket(port, 50, loopback);
        tokens.setOwnUrl(url() + "/token");
        threads.execute(this::accept);
    }

    /** Makes a key store with a self-signed certificate for localhost and 127.0.0.1 if there is none. */
    private static Path makeKeystore(Path file) throws IOException, InterruptedException
    {
        if (Files.isRegularFile(file))
            return file;
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "bigquery-stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", file.toString(),
                "-storetype", "PKCS12", "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0)
            throw new IOException("keytool could not make " + file + ": " + output);
        return file;
    }

    /** Sends each connection to the gRPC server (TLS) or the HTTP server by its first byte. */
    private void accept()
    {
        while (!front.isClosed())
        {
            try
            {
                Socket client = front.accept();
                threads.execute(() -> route(client));
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    private void route(Socket client)
    {
        try (Socket c = client)
        {
            InputStream in = c.getInputStream();
            int first = in.read();
            if (first < 0)
                return;
            int port = first == 0x16 ? ((InetSocketAddress) grpc.getListenSockets().get(0)).getPort() : http.getAddress().getPort();
            try (Socket target = new Socket(InetAddress.getLoopbackAddress(), port))
            {
                c.setTcpNoDelay(true);
                target.setTcpNoDelay(true);
                target.getOutputStream().write(first);
                Future<?> back = threads.submit(() -> pump(target, c));
                pump(c, target);
                back.get();
            }
        }
        catch (Exception e)
        {
            // the connection ends
        }
    }

    private static void pump(Socket from, Socket to)
    {
        byte[] buffer = new byte[16384];
        try
        {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
            {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        }
        catch (IOException e)
        {
            try
            {
                to.close();
            }
            catch (IOException ignored)
            {
                // already closed
            }
        }
    }

    public int getPort()
    {
        return front.getLocalPort();
    }

    /** http://127.0.0.1:port, the address of the REST API and the token endpoint. */
    public String url()
    {
        // Plain HTTP, unlike the BigQuery service, whose REST API and token endpoint are served
        // over HTTPS.
        return "http://127.0.0.1:" + getPort();
    }

    public String getProject()
    {
        return runner.project;
    }

    /** The key store of the gRPC server's certificate, for the client's trust store. */
    public Path getKeystore()
    {
        return keystore;
    }

    /** How long the access tokens handed out from now on stay valid. */
    public void setTokenLifetime(long seconds)
    {
        tokens.setLifetime(seconds);
    }

    /** Makes a new service account: writes its key file (JSON) and accepts its key. */
    public void createServiceAccount(Path keyFile, String email) throws IOException, GeneralSecurityException
    {
        KeyPair keys = newKeyPair();
        TokenService.writeKeyFile(keyFile, email, runner.project, keys, url() + "/token");
        tokens.addAccount(email, keys.getPublic());
    }

    /** Writes a key file whose key the stand-in does not know (a wrong key for the account). */
    public void writeUnknownKey(Path keyFile, String email) throws IOException, GeneralSecurityException
    {
        TokenService.writeKeyFile(keyFile, email, runner.project, newKeyPair(), url() + "/token");
    }

    /** Accepts the account of an existing key file; returns its email. */
    public String addServiceAccount(Path keyFile) throws IOException, GeneralSecurityException
    {
        return tokens.addAccount(keyFile);
    }

    /** Accepts an OAuth client and one refresh token of it. */
    public void addOAuthClient(String clientId, String clientSecret, String refreshToken)
    {
        tokens.addClient(clientId, clientSecret, refreshToken);
    }

    /** A new access token, valid for the given seconds. */
    public String issueAccessToken(long seconds)
    {
        return tokens.issue(seconds);
    }

    /** Rows the Storage Read API has sent so far. */
    public long getStorageRowsSent()
    {
        return reads.rowsSent();
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    @Override
    public void close()
    {
        try
        {
            front.close();
        }
        catch (IOException e)
        {
            // closed
        }
        grpc.shutdownNow();
        http.stop(0);
        threads.shutdownNow();
        runner.shutdown();
    }

    public static void main(String[] args) throws Exception
    {
        int port = 9050;
        String project = "standin-project";
        String data = SAMPLE_DATA;
        Path tmp = Paths.get(System.getProperty("java.io.tmpdir"));
        Path keyFile = tmp.resolve("bigquery-standin-key.json");
        Path keystore = tmp.resolve("bigquery-standin.p12");
        Long lifetime = null;
        List<String[]> clients = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            switch (args[i])
            {
                case "--port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "--project":
                    project = args[i + 1];
                    break;
                case "--data":
                    data = args[i + 1];
                    break;
                case "--key-file":
                    keyFile = Paths.get(args[i + 1]);
                    break;
                case "--keystore":
                    keystore = Paths.get(args[i + 1]);
                    break;
                case "--token-lifetime":
                    lifetime = Long.valueOf(args[i + 1]);
                    break;
                case "--oauth-client":
                    clients.add(args[i + 1].split(":", 3));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        BigQueryStandIn standIn = new BigQueryStandIn(port, project, data, keystore.toAbsolutePath());
        if (lifetime != null)
            standIn.setTokenLifetime(lifetime);
        for (String[] c : clients)
            standIn.addOAuthClient(c[0], c[1], c[2]);
        String email;
        if (Files.isRegularFile(keyFile))
            email = standIn.addServiceAccount(keyFile);
        else
        {
            email = "standin@" + project + ".iam.gserviceaccount.com";
            standIn.createServiceAccount(keyFile, email);
        }
        System.out.println("BigQuery stand-in for project " + project + " at " + standIn.url()
                + " (REST API, tokens at /token, Storage Read API over TLS)");
        System.out.println("service account " + email + ", key file " + keyFile.toAbsolutePath());
        System.out.println("TLS trust store " + standIn.getKeystore() + " (password " + KEYSTORE_PASSWORD + ")");
        Thread.currentThread().join();
    }
}
