/*
 * Runs one or more semicolon-separated SQL statements against connections taken from a DataSource
 * and keeps the outcome of the last one as trimmed strings. executeStatement splits the text,
 * binds the shared argument list to the placeholders of each statement in turn, and decides from
 * the first six characters whether to run an update or a query. Updates leave an affected-row
 * count. Queries leave column names and a list of String rows, which the getters and to2DString
 * read afterwards. Result state is overwritten by each later statement and each later call, so
 * results are read only after execution.
 */
package pd.sqlframe;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.StringTokenizer;

import javax.sql.DataSource;

public class QueryHandler {
    private DatabaseMetaData connectionMetaData;
    private String productVersion;
    private String productName;
    private ResultSetMetaData resultsMetaData;
    private int columnCount = -1;
    private int rowCount = -1;
    private int rowsAffected = -1;
    private String[] columnNames;
    private ArrayList<String[]> queryResults = new ArrayList<String[]>();
    private String updateResults = null;
    private String sqlStatement = null;
    private DataSource ds = null;

    public QueryHandler(DataSource dataSource) {
        ds = dataSource;
    }

    public int getRowsAffected() {
        return rowsAffected;
    }

    /**
     * Counts non-overlapping matches by resuming the search just past each hit, so "a=? AND b=?"
     * with needle "?" gives 2.
     */
    public static int countOccurrences(String hay, String needle) {
        int previous = 0;
        int count = 0;
        while (true) {
            previous = hay.indexOf(needle, previous);
            if (previous != -1) {
                count++;
                previous += needle.length();
            } else {
                return count;
            }
        }
    }

    /**
     * Opens one connection for the whole batch and closes it in the finally block, even when a
     * statement fails part-way. Only the last non-blank statement's rows or update count remain
     * afterwards. A statement shorter than six characters throws StringIndexOutOfBoundsException
     * at the keyword check.
     */
    public void executeStatement (String sql, Object... args) throws SQLException, InputMismatchException, NullPointerException {
        Connection connection = ds.getConnection();
        // One-based cursor into args that carries across statements, so "UPDATE t SET a=?; SELECT
        // * FROM t WHERE b=?" with args (1, "x") binds 1 to the first and "x" to the second.
        int argsIterator = 1;
        try {
            for (StringTokenizer st = new StringTokenizer(sql, ";"); st.hasMoreElements(); ) {
                String singleStatement = (String) st.nextElement();
                singleStatement = singleStatement.trim();
                if ("".equals(singleStatement)) {
                    continue;
                }
                if (!singleStatement.endsWith(";")) {
                    singleStatement = singleStatement.concat(";");
                }
                // Reset per statement so rows from an earlier SELECT in the same batch are
                // discarded. columnCount and columnNames are not reset, so after an update they
                // still describe the last query.
                queryResults = new ArrayList<String[]>();
                rowsAffected = -1;
                this.sqlStatement = singleStatement;

                PreparedStatement preparedStatement = connection.prepareStatement(sqlStatement);

                try {
                    // Placeholders are counted in the raw text, so a '?' inside a string literal
                    // still consumes an argument.
                    int argsCount = countOccurrences(sqlStatement, "?");
                    int parameterIndex = 1;
                    for (int i = argsIterator; i < argsIterator + argsCount; i++) {
                        Object argument = args[i - 1];
                        if (argument != null) {
                            if (argument instanceof String) {
                                preparedStatement.setString(parameterIndex, (String) argument);
                            } else if (argument instanceof Integer) {
                                preparedStatement.setInt(parameterIndex, ((Integer) argument).intValue());
                            } else if (argument instanceof Boolean) {
                                preparedStatement.setBoolean(parameterIndex, ((Boolean) argument).booleanValue());
                            } else if (argument instanceof Float) {
                                preparedStatement.setFloat(parameterIndex, ((Float) argument).floatValue());
                            } else if (argument instanceof Double) {
                                preparedStatement.setDouble(parameterIndex, ((Double) argument).doubleValue());
                            } else {
                                // Only String, Integer, Boolean, Float and Double are bound; any
                                // other type aborts the batch, and earlier statements in it have
                                // already run.
                                throw new InputMismatchException();
                            }
                        } else {
                            preparedStatement.setNull(parameterIndex, Types.NULL);
                        }
                        parameterIndex++;
                    }
                    // the next statement takes its parameters after the ones used here
                    argsIterator += argsCount;

                    boolean update = false;
                    // INSERT, DELETE and UPDATE go through executeUpdate. Every other keyword, not
                    // just SELECT, falls through with update false and is run with executeQuery.
                    switch (sqlStatement.substring(0, 6).toUpperCase()) {
                        case "SELECT":
                            update = false;
                            break;
                        case "INSERT":
                            update = true;
                            break;
                        case "DELETE":
                            update = true;
                            break;
                        case "UPDATE":
                            update = true;
                            break;
                    }
                    if (update) {
                        preparedStatement.executeUpdate();
                        rowsAffected = preparedStatement.getUpdateCount();
                    } else {
                        ResultSet resultSet = preparedStatement.executeQuery();
                        ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                        columnCount = resultSetMetaData.getColumnCount();
                        columnNames = new String[columnCount];
                        for (int i = 1; i < columnCount + 1; i++) {
                            columnNames[i - 1] = resultSetMetaData.getColumnName(i).trim();
                        }

                        while (resultSet.next()) {
                            String[] row = new String[columnCount];
                            for (int i = 1; i < columnCount + 1; i++) {
                                // SQL NULL stays null in the row rather than becoming an empty
                                // string.
                                String value = resultSet.getString(i);
                                if (value != null) {
                                    value = value.trim();
                                }
                                row[i - 1] = value;
                            }
                            this.addRow(row);
                        }
                        resultSet.close();
                    }
                } finally {
                    preparedStatement.close();
                }
            }
        } finally {
            connection.close();
        }
    }

    /**
     * Stays -1 until a query has run on this instance.
     */
    public int getColumnCount() {
        return this.columnCount;
    }

    /**
     * Returns the stored array itself, so changes by the caller show in later reads.
     */
    public String[] getColumnNames() {
        return this.columnNames;
    }

    /**
     * Derived from the list size, so it is 0 after an update or before any query.
     */
    public int getRowCount() {
        return this.queryResults.size();
    }

    public String[] getRow(int index) {
        return this.queryResults.get(index);
    }

    public String getValue(int rowIndex, int columnIndex) {
        return this.queryResults.get(rowIndex)[columnIndex];
    }

    public void addRow(String[] row) {
        this.queryResults.add(row);
    }

    /**
     * Builds a rows-by-columns copy with the outer and row arrays newly allocated, while the value
     * strings are shared. If no query has run, columnCount is -1 and the allocation throws. The
     * exception is logged with the statement text, and a new NegativeArraySizeException is thrown
     * in its place.
     */
    public String[][] to2DString() throws NegativeArraySizeException {
        int rows = this.getRowCount();
        int cols = this.getColumnCount();
        try {
            String[][] results = new String[rows][cols];
            for (int i = 0; i < rows; i++) {
                System.arraycopy(this.getRow(i), 0, results[i], 0, cols);
            }
            return results;
        } catch (NegativeArraySizeException e) {
            System.out.println("(202) Negative array size exception - meaning problem with sql statement!" + sqlStatement+" r = "+rows+" c = "+cols);
            e.printStackTrace();
            throw new NegativeArraySizeException();
        }
    }
}
