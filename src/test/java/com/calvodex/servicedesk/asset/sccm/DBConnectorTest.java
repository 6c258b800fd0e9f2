/*
 * Tests DBConnector against a SqlServerStandIn process that is started once for the class, with
 * login sa and instance SQLEXP on port 1433, and destroyed after all tests. Each test passes
 * DBConnector a seven-element settings array ordered domain, port, database, server, user, Base64
 * password and auth flag. Each test then checks one of four results: a live connection, a refused
 * login, an invalid setting, or a null connection.
 */
package com.calvodex.servicedesk.asset.sccm;

import static com.calvodex.servicedesk.asset.sccm.DBConnector.isValidConfiguration;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.SQLException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DBConnectorTest {

    // The stand-in's password "pa$$word" is not Base64; "cGEkJHdvcmQ=" encodes it.
    private static Process standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "sqlserver.SqlServerStandIn", "1433", "sa", "pa$$word", "SQLEXP")
                .redirectErrorStream(true).start();
        // Waits for the process's first output line, which it prints only after binding its port,
        // so no test connects too early; merging stderr into that output means a startup failure
        // also unblocks this read.
        new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
    }

    private static Connection connect(String... settings) throws Exception {
        return new DBConnector(settings).getConnection();
    }

    @Test
    public void sqlLoginOnDefaultPortConnectsToItsDatabaseAndCloses() throws Exception {
        // With an empty port, the connection must still reach the process on 1433 and open the
        // named database.
        DBConnector connector = new DBConnector(new String[]{null, "", "inventory", "localhost", "sa", "cGEkJHdvcmQ=", "false"});
        Connection connection = connector.getConnection();
        assertEquals("inventory", connection.getCatalog());
        connector.closeConnection();
        assertTrue(connection.isClosed());
    }

    @Test
    public void otherLoginsConnect() throws Exception {
        assertFalse(connect(null, "1433", "master", "localhost", "sa", "pa$$word", "false").isClosed());
        // Port 1 is wrong, so this passes only because the SQLEXP instance lookup on UDP 1434
        // returns port 1433.
        assertFalse(connect("", "1", "master", "localhost\\SQLEXP", "sa", "cGEkJHdvcmQ=", "false").isClosed());
        // The stand-in checks no NTLM password, so with a domain this wrong one only passes through NTLM.
        assertFalse(connect("CORP", "1433", "master", "localhost", "sa", "d3Jvbmc=", "false").isClosed());
    }

    @Test
    public void wrongPasswordIsRefused() {
        // Uses a Base64 password that differs from cGEkJHdvcmQ=, so the SQL login is refused with
        // error text 18456.
        assertRefused("Login failed for user 'sa'.", null, "1433", "master", "localhost", "sa", "d3Jvbmc=", "false");
    }

    @Test
    public void integratedAuthenticationReachesTheMicrosoftDriver() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing listens there and the connect
        // attempt must fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        try {
            connect(null, "" + port, "master", "localhost", null, null, "true");
            fail();
        } catch (SQLException e) {
            // The exception class and the port in its message show that integrated authentication
            // went through the Microsoft driver to the requested port.
            assertTrue(e.getClass().getName().startsWith("com.microsoft.sqlserver.jdbc"));
            assertTrue(e.getMessage().contains("" + port));
        }
    }

    @Test
    public void isValidConfigurationChecksEachName() {
        // Names match case-insensitively, empty values pass, and values containing ';' or '='
        // fail; "Port" is rejected even with a numeric value.
        assertTrue(isValidConfiguration("dbname", "inventory_01"));
        assertFalse(isValidConfiguration("DBName", "my-db"));
        assertTrue(isValidConfiguration("SERVER", "db01.corp-net.local"));
        assertTrue(isValidConfiguration("Server", ""));
        assertTrue(isValidConfiguration("dbdomain", ""));
        assertFalse(isValidConfiguration("Instance", "SQLEXP;user=sa"));
        assertFalse(isValidConfiguration("DBDomain", "CORP=x"));
        assertFalse(isValidConfiguration("Port", "1433"));
    }

    @Test
    public void invalidSettingsThrowBeforeConnecting() {
        assertRefused("Invalid DBServerName", null, "1433", "master", "db;01", "sa", "c2VjcmV0", "false");
        assertRefused("Invalid DBServerPort", null, "14x3", "master", "localhost", "sa", "c2VjcmV0", "false");
        assertRefused("Invalid dbName", null, "1433", "my-db", "localhost", "sa", "c2VjcmV0", "false");
        // The instance part after the backslash is validated on its own.
        assertRefused("Invalid instanceName", null, "1433", "master", "host\\bad;inst", "sa", "c2VjcmV0", "false");
        assertRefused("Invalid dbDomainName", "CORP;x", "1433", "master", "localhost", "sa", "c2VjcmV0", "false");
    }

    /**
     * Only the message is compared, whatever the exception type; fail() throws an AssertionError,
     * which catch (Exception) does not swallow.
     */
    private static void assertRefused(String message, String... settings) {
        try {
            connect(settings);
            fail();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void missingSettingsLeaveNoConnection() throws Exception {
        // A SQL login without a user or password, or an integrated one without a server or
        // database, returns null instead of throwing.
        assertNull(connect(null, "1433", "master", "localhost", null, "c2VjcmV0", "false"));
        assertNull(connect(null, "1433", "master", "localhost", "sa", null, "false"));
        assertNull(connect(null, "1433", "master", null, "sa", "c2VjcmV0", "true"));
        assertNull(connect(null, "1433", null, "localhost", "sa", "c2VjcmV0", "true"));
    }
}
