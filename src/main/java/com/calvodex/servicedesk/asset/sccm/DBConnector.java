/*
 * Builds one SQL Server JDBC connection from a seven-element argument array when the object is
 * constructed. init reads the array, defaults the port and splits a host\instance server name, and
 * only then calls setConnection. setConnection checks each value against isValidConfiguration's
 * patterns before building a URL, then opens the connection through either the Microsoft driver
 * with integrated security or the jTDS driver with user name and password. The resulting
 * Connection is kept in conn for getConnection and closeConnection.
 */
package com.calvodex.servicedesk.asset.sccm;

import com.adventnet.servicedesk.security.Encoder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DBConnector connects to SQL Server, using the Microsoft driver with integrated
 * Windows authentication or the jTDS driver with user name and password.
 */
public class DBConnector {

    private String dbServerName, dbName, dbDomainName, dbUserName, dbPassword, dbPort;
    private boolean dbServerNameValid, dbNameValid, dbDomainNameValid;
    private String dbAuth;
    private String instanceName = null;
    private boolean instanceNameValid;
    /**
     * Stays null when init returns early or setConnection throws, so getConnection can return
     * null.
     */
    private Connection conn = null;
    private static Logger logger = Logger.getLogger(DBConnector.class.getName());

    /**
     * DBConnector constructor
     *
     * @param args - dbDomainName, dbPort, dbName, dbServerName, dbUserName, dbPassword, dbAuth
     */
    DBConnector(String[] args) throws Exception {
        init(args);
    }

    /**
     * Array positions: 0 domain, 1 port, 2 database, 3 server, 4 user, 5 password, 6 auth flag;
     * the array must hold at least seven elements or indexing throws.
     */
    private void init(String[] arg) throws ClassNotFoundException, SQLException, Exception {
        dbServerName = arg[3];
        dbName = arg[2];
        dbPort = arg[1];
        dbAuth = arg[6];

        // Both a null and an empty port fall back to 1433.
        if ((dbPort == null) || (dbPort.equals(""))) {
            dbPort = "1433";
        }

        // Credentials are read only for a non-null flag other than "true"; with a null flag they
        // stay null, yet setConnection still takes the jTDS branch.
        if ((dbAuth != null) && !("true".equals(dbAuth))) {
            dbDomainName = arg[0];
            dbUserName = arg[4];
            dbPassword = arg[5];
            if (dbPassword != null) {
                try {
                    // If decoding throws, the warning is logged and dbPassword keeps the value
                    // read from the array.
                    dbPassword = Encoder.convertFromBase(dbPassword);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "DataBase DBPassword cannot decode");
                }
            }
            // Returning here, and at the next check, skips setConnection, so no exception reaches
            // the caller and conn stays null.
            if (dbUserName == null || dbPassword == null) {
                logger.log(Level.WARNING, "DBUserName,DBpass cannot be null");
                return;
            }
        }
        if (dbServerName == null || dbName == null) {
            logger.log(Level.WARNING, "DBServerName,DBName cannot be null");
            return;
        }

        // A server name of the form host\instance carries a named instance
        if (dbServerName != null && dbServerName.contains("\\")) {
            // For "db01\SQLEXPRESS" this gives server "db01" and instance "SQLEXPRESS"; any parts
            // after a second backslash are dropped.
            String[] serverNameArray = dbServerName.split("\\\\");
            dbServerName = serverNameArray[0];
            instanceName = serverNameArray[1];
            logger.log(Level.WARNING, "Instance in host detected: {0}", new Object[]{instanceName});
        } else {
            logger.log(Level.WARNING, "No host detected: ");
        }
        setConnection();
    }
    /**
     * method validates Server,DBName,DBDomain,Instance Configurations
     *
     * @param name - parameter name
     * @param value value
     * @return true if successful. false if not.
     */

    public static boolean isValidConfiguration(String name, String value) {
        // matches() tests the whole value, so "sales_db" passes while "sales-db" and "" fail; a
        // null value throws from the matcher.
        if ("DBName".equalsIgnoreCase(name)) {
            String regex = "[A-Za-z0-9_]+";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(value);
            return m.matches();
        } else if ("Server".equalsIgnoreCase(name) || "DBDomain".equalsIgnoreCase(name) || "Instance".equalsIgnoreCase(name)) {
            // The {0,255} bound lets an empty string pass, which is what lets the empty domain set
            // in setConnection through.
            String regex = "^[a-zA-Z0-9-.]{0,255}$";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(value);
            return m.matches();
        }
        // Any other name is rejected.
        return false;
    }


    /**
     * method set database connection
     */
    private void setConnection() throws Exception {
        String url = null;

        // Checks run in a fixed order (server, port, database, instance, then domain on the jTDS
        // path) and the first failure throws before any driver is loaded.
        dbServerNameValid = isValidConfiguration("Server", dbServerName);
        if (!dbServerNameValid) {
            logger.log(Level.INFO, "Invalid dbServerName");
            throw new Exception("Invalid DBServerName");
        }

        try {
            // The parsed number is discarded; the call only proves the string is numeric, and the
            // original string goes into the URL.
            Long.parseLong(dbPort);
        } catch (Exception e) {
            logger.log(Level.INFO, "Invalid dbPort");
            e.printStackTrace();
            throw new Exception("Invalid DBServerPort");
        }

        dbNameValid = isValidConfiguration("DBName", dbName);
        if (!dbNameValid) {
            logger.log(Level.INFO, "Invalid dbName");
            throw new Exception("Invalid dbName");
        }

        // The instance is checked only when init found a backslash in the server name.
        if (instanceName != null) {
            instanceNameValid = isValidConfiguration("Instance", instanceName);
            if (!instanceNameValid) {
                logger.log(Level.INFO, "Invalid instanceName");
                throw new Exception("Invalid instanceName");
            }
        }

        if (dbAuth != null && "true".equals(dbAuth)) {
        	logger.log(Level.INFO, "True-WinAuth");
            if (instanceName == null) {
                url = "jdbc:sqlserver://" + dbServerName + ":" + dbPort + ";databaseName=" + dbName + ";integratedSecurity=true";
            } else {
            	url = "jdbc:sqlserver://" + dbServerName + ":" + dbPort + ";instance=" + instanceName + ";databaseName=" + dbName + ";integratedSecurity=true";
            }
            logger.log(Level.INFO, "DBConnector : url : ");
            // Loading the driver class registers it with DriverManager before getConnection looks
            // up a driver for the URL.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            conn = DriverManager.getConnection(url);
            logger.log(Level.INFO, "DataBase connected successfully-WinAuth");
        } else {
            // A null domain becomes empty so it passes validation and the URL ends with "domain=".
            if (dbDomainName == null) {
                dbDomainName = "";
            }
            dbDomainNameValid = isValidConfiguration("DBDomain", dbDomainName);
            if (!dbDomainNameValid) {
                logger.log(Level.INFO, "Invalid dbDomainName");
                throw new Exception("Invalid dbDomainName");
            }
            if (instanceName == null) {
                url = "jdbc:jtds:sqlserver://" + dbServerName + ":" + dbPort + ";databaseName=" + dbName + ";domain=" + dbDomainName;
            } else {
                url = "jdbc:jtds:sqlserver://" + dbServerName + ":" + dbPort + ";instance=" + instanceName + ";databaseName=" + dbName + ";domain=" + dbDomainName;
            }
            logger.log(Level.INFO, "DBConnector : url : ");
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            // Here the user name and password go to the driver as separate arguments, not inside
            // the URL.
            conn = DriverManager.getConnection(url, dbUserName, dbPassword);
            logger.log(Level.INFO, "DataBase connected successfully");
        }
    }

    /**
     * method to get the connection
     */
    public Connection getConnection() throws ClassNotFoundException, Exception {
        // Returns the connection opened during construction; no new connection is made here.
        return conn;
    }

    /**
     * method to close the connection
     */
    public void closeConnection() {
        // Close failures are printed, not rethrown, and conn keeps its reference after closing.
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException serr) {
            serr.printStackTrace();
        }
    }

}
