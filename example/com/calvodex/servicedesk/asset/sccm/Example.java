// Example: connects with DBConnector from seven command-line arguments
// (domain, port, database, server, user, base-encoded password, auth flag) and closes again.
package com.calvodex.servicedesk.asset.sccm;

import java.sql.Connection;

public class Example {

    public static void main(String[] args) throws Exception {
        DBConnector connector = new DBConnector(args);
        Connection connection = connector.getConnection();
        System.out.println(connection == null ? "Not connected" : "Connected to database " + connection.getCatalog());
        connector.closeConnection();
    }
}
