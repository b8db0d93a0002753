package com.ibm.fluidquery.jdbc.googlebigquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

/**
 * Loading the driver registers it with DriverManager; connect signs in with a service
 * account key, a refresh token or an access token and opens a session on the stand-in (the session
 * reads the project's datasets and tables); a key the service does not know, an expired token and
 * a sign-in method the driver does not offer are refused.
 */
public class GoogleBigQueryDriverTest
{
    @Test
    public void registersAndConnectsWithEachSignInMethod() throws Exception
    {
        StandInServer.get().addOAuthClient("driver-test-client", "driver-test-secret", "driver-test-refresh");
        assertEquals(GoogleBigQueryDriver.class, DriverManager.getDriver("jdbc:ibm:googlebigquery:").getClass());
        for (String url : new String[] { StandInServer.url(""),
                server("refresh-map") + ";authenticationMethod=OAuth2;ClientID=driver-test-client;ClientSecret=driver-test-secret"
                        + ";RefreshToken=driver-test-refresh",
                server("token-map") + ";authenticationMethod=OAuth2;ClientID=driver-test-client;ClientSecret=driver-test-secret"
                        + ";AccessToken=" + StandInServer.get().issueAccessToken(3600) })
        {
            try (Connection c = DriverManager.getConnection(url))
            {
                assertFalse(url, c.isClosed());
            }
            catch (SQLException e)
            {
                throw new AssertionError(url, e);
            }
        }
    }

    @Test
    public void refusesAnUnknownKeyAndAnExpiredToken() throws Exception
    {
        StandInServer.get().addOAuthClient("driver-test-client", "driver-test-secret", "driver-test-refresh");
        Path key = StandInServer.file("unknown-key.json");
        StandInServer.get().writeUnknownKey(key, StandInServer.EMAIL);
        String unknownKey = StandInServer.url("").replace(StandInServer.keyFile().toString(), key.toString());
        assertThrows(SQLException.class, () -> DriverManager.getConnection(unknownKey).close());
        String expired = server("expired-map") + ";authenticationMethod=OAuth2;ClientID=driver-test-client"
                + ";ClientSecret=driver-test-secret;AccessToken=" + StandInServer.get().issueAccessToken(0);
        assertThrows(SQLException.class, () -> DriverManager.getConnection(expired).close());
        // a sign-in method the driver does not offer
        SQLException invalid = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(server("invalid-map") + ";authenticationMethod=Password").close());
        assertEquals(invalid.getMessage(), "08001", invalid.getSQLState());
    }

    @Test
    public void connectsWithAnEmptyConfigOptions() throws Exception
    {
        String url = server("empty-options-map") + ";authenticationMethod=ServiceAccount;ServiceAccountEmail="
                + StandInServer.EMAIL + ";ServiceAccountPrivateKey=" + StandInServer.keyFile();
        Properties info = new Properties();
        info.setProperty("ConfigOptions", "");
        try (Connection c = DriverManager.getConnection(url, info))
        {
            assertFalse(c.isClosed());
        }
    }

    @Test
    public void keepsTheSchemaMapOfTheGivenUser() throws Exception
    {
        Properties info = new Properties();
        info.setProperty("user", "mapuser");
        DriverManager.getConnection(StandInServer.url(""), info).close();
        assertTrue(Files.exists(StandInServer.file("schemamap").resolve("MAPUSER.config")));
    }

    /** The stand-in's URL without sign-in options, with a schema map file of its own. */
    private static String server(String map) throws Exception
    {
        return "jdbc:ibm:googlebigquery:http://127.0.0.1:" + StandInServer.get().getPort() + ";Project=" + StandInServer.PROJECT
                + ";Dataset=shop;SchemaMap=" + StandInServer.file(map);
    }
}
