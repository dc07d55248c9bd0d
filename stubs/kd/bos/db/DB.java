package kd.bos.db;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Stand-in of the host platform's database access: JDBC to one H2 database for every route, at
 * the URL of the setting kd.db.url (in memory by default). When it starts, and when it is reset,
 * it runs every db/*.sql script on the class path, in name order.
 */
public final class DB {
    private static Connection connection;

    private DB() {
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                Map<String, Object> columns = new LinkedHashMap<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    columns.put(result.getMetaData().getColumnLabel(i), result.getObject(i));
                }
                rows.add(new Row(columns));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return new DataSet(rows);
    }

    /** Drops every table and runs the scripts again. */
    public static synchronized void reset() {
        try (Statement statement = connection().createStatement()) {
            statement.execute("DROP ALL OBJECTS");
            runScripts();
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1"));
            try {
                runScripts();
            } catch (IOException e) {
                throw new SQLException(e.getMessage(), e);
            }
        }
        return connection;
    }

    private static void runScripts() throws SQLException, IOException {
        List<Path> scripts = new ArrayList<>();
        for (URL folder : Collections.list(DB.class.getClassLoader().getResources("db"))) {
            try (var files = Files.list(Path.of(folder.toURI()))) {
                files.filter(file -> file.toString().endsWith(".sql")).forEach(scripts::add);
            } catch (URISyntaxException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        scripts.sort((left, right) -> left.getFileName().compareTo(right.getFileName()));
        try (Statement statement = connection.createStatement()) {
            for (Path script : scripts) {
                for (String sql : Files.readString(script).split(";")) {
                    if (!sql.isBlank()) {
                        statement.execute(sql);
                    }
                }
            }
        }
    }
}
