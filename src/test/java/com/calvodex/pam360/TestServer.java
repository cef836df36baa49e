/*
 * Starts the server under test once, on first use, and gives tests three ways to reach it: HTTP
 * requests with Basic login and form bodies, SQL on the server's own PostgreSQL database, and an
 * insert that answers the generated key. request and sql both call port() first, so whichever
 * helper a test calls first recreates the database and starts the server. Later calls reuse the
 * stored port. Because the database is dropped and created anew on each run, rows never carry over
 * between runs, but they do stay between the tests of one run.
 */
package com.calvodex.pam360;

import com.adventnet.mfw.Starter;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Starts the server once per test run as Starter does (free port, its own database, pam360_test or $PAM360_TEST_DB) and makes the requests a client makes. */
public final class TestServer {
    /**
     * Base URL only; callers append either the test database name or the postgres maintenance
     * database.
     */
    static final String DB = "jdbc:postgresql://localhost:5432/";
    static final String NAME = System.getenv().getOrDefault("PAM360_TEST_DB", "pam360_test");
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Zero until the server has started, which is also how port() knows whether to start it.
     */
    private static int port;

    private TestServer() {
    }

    /**
     * Synchronized so that two first calls from different threads cannot both recreate the
     * database and start a second server.
     */
    public static synchronized int port() throws Exception {
        if (port == 0) {
            // Set before Starter.start, so the value is in place when the server starts.
            System.setProperty("PAM360_DB_URL", DB + NAME);
            // The drop runs from the postgres database, because PostgreSQL cannot drop a database
            // from a connection to that same database. WITH (FORCE) ends any sessions still open
            // on it.
            try (Connection c = DriverManager.getConnection(DB + "postgres", "postgres", "")) {
                // The name is concatenated into the SQL because identifiers cannot be bind
                // parameters.
                c.createStatement().execute("DROP DATABASE IF EXISTS " + NAME + " WITH (FORCE)");
                c.createStatement().execute("CREATE DATABASE " + NAME);
            }
            System.setProperty("server.home", "target/pam360-home");
            // The port Starter.start answers is stored, and every request URL uses it.
            port = Starter.start(0);
        }
        return port;
    }

    /** Sends a request as user:password (null for none) with form parameters name, value, ...; answers the status and the body. */
    public static String[] request(String method, String path, String user, String password, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // Arguments are read in name/value pairs. An odd last name has no value and is dropped, so
        // ("a", "1", "b") sends a=1. Both halves are URL-encoded.
        for (int i = 0; i + 1 < form.length; i += 2) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(form[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        boolean get = "GET".equals(method);
        // A GET carries the form in the query string, with no '?' when the form is empty; other
        // methods send it as the body.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + path + (get && body.length() > 0 ? "?" + body : "")));
        if (user != null) {
            // Basic login of user:password in Base64. With a null user no header is sent, which is
            // how tests provoke 401.
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        b.header("Content-Type", "application/x-www-form-urlencoded").method(method, get ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        // The status is answered as text, so tests compare it with strings such as "401".
        return new String[] {String.valueOf(r.statusCode()), r.body()};
    }

    /** A POST as admin; answers the body. */
    public static String post(String path, String... form) throws Exception {
        // The status is dropped here, so callers judge success by the body alone.
        return request("POST", path, "admin", "admin", form)[1];
    }

    /** Runs SQL with parameters on the test database; answers the rows of a query (column names upper case), or an empty list. */
    public static List<Map<String, Object>> sql(String sql, Object... params) throws Exception {
        port();
        // Each call opens its own connection, which is in auto-commit mode by JDBC default, so the
        // server sees the rows as soon as this returns.
        try (Connection c = DriverManager.getConnection(DB + NAME, "postgres", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            // execute is true only when a result set comes back, so an INSERT without RETURNING
            // answers an empty list.
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            // PostgreSQL folds unquoted names to lower case; upper-casing the
                            // labels lets tests look columns up as they write them.
                            row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                        }
                        rows.add(row);
                    }
                }
            }
            return rows;
        }
    }

    /** Inserts a row and answers the named generated key. */
    public static long insert(String table, String key, Object... columnsAndValues) throws Exception {
        StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
        // Half the arguments become values; as in request, an odd last column name is ignored.
        Object[] values = new Object[columnsAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            cols.append(i == 0 ? "" : ", ").append(columnsAndValues[2 * i]);
            marks.append(i == 0 ? "?" : ", ?");
            values[i] = columnsAndValues[2 * i + 1];
        }
        // RETURNING hands the key back as a one-row result. It is looked up upper-cased to match
        // sql and read through Number, so int and bigint keys both work. Table and column names
        // are concatenated into the SQL.
        return ((Number) sql("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ") RETURNING " + key, values).get(0).get(key.toUpperCase())).longValue();
    }
}
