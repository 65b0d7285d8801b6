/*
 * Wraps QueryHandler behind calls that report success as a boolean and print failures to the
 * console. Each execute replaces the held QueryHandler with a fresh one. The grab and top helpers
 * then read that last result as single values, integer columns or a string grid. They return null
 * or -1 instead of throwing for empty results.
 */
package pd.sqlframe;

import java.sql.SQLException;
import java.util.InputMismatchException;

import javax.sql.DataSource;

public class SqlHandler {
    private QueryHandler currentResult = null;
    private String sqlStatement = null;
    private DataSource ds = null;

    public SqlHandler(DataSource dataSource) {
        ds = dataSource;
        System.out.println(dataSource);
    }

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
     * The placeholder count covers the whole text, all statements together, and is compared with
     * args only when it is non-zero. For example, two '?' with one argument returns false without
     * touching the database. The result is replaced before this check, so a rejected call leaves
     * an empty result. Only SQLException, InputMismatchException and NullPointerException are
     * turned into false. Other runtime exceptions propagate.
     */
    public boolean execute(String sql, Object... args) {
        this.currentResult = new QueryHandler(ds);
        this.sqlStatement = sql;
        int count = countOccurrences(sql, "?");
        if (count > 0 && (args == null || count != args.length)) {
            return false;
        }
        try {
            this.currentResult.executeStatement(this.sqlStatement, args);
            return true;
        } catch (SQLException e) {
            System.out.println("SQLException occurred on SqlHandler.execute(): " + e.getLocalizedMessage());
            return false;
        } catch (InputMismatchException e2) {
            System.out.println("InputMismatchException occurred on SqlHandler.execute(): " + e2.getLocalizedMessage());
            return false;
        } catch (NullPointerException e3) {
            System.out.println("NullPointerException occurred on SqlHandler.execute(): " + e3.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Returns the first column only when exactly one row came back. It returns null for zero or
     * several rows.
     */
    public String topValueString() {
        return this.currentResult.getRowCount() == 1 ? this.currentResult.getValue(0, 0) : null;
    }

    /**
     * Returns -1 for several rows (which is also logged), for no rows, or for a null value. A
     * non-numeric value throws NumberFormatException.
     */
    public int topValueInt() {
        if (this.currentResult.getRowCount() > 1) {
            System.out.println("MULITPLE WHEN SHOULD BE SOLO: " + this.sqlStatement);
            return -1;
        } else if (this.currentResult.getRowCount() != 1 || this.currentResult.getValue(0, 0) == null) {
            return -1;
        } else {
            return Integer.parseInt(this.currentResult.getValue(0, 0));
        }
    }

    public int[] grabColumn1DInt(int columnIndex) {
        int rowCount = this.currentResult.getRowCount();
        // A single null row yields null. A null in a multi-row result reaches Integer.parseInt and
        // throws NumberFormatException.
        if (rowCount == 0 || (rowCount == 1 && this.currentResult.getValue(0, columnIndex) == null)) {
            return null;
        }
        int[] column = new int[rowCount];
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            column[rowIndex] = Integer.parseInt(this.currentResult.getValue(rowIndex, columnIndex));
        }
        return column;
    }

    public int getNumRows() {
        return this.currentResult.getRowCount();
    }

    public String[] getColNames() {
        return this.currentResult.getColumnNames();
    }

    /**
     * Returns null both when the grid could not be built and when there are no rows, even if
     * to2DString succeeded.
     */
    public String[][] grabStringResults() {
        String[][] results;
        try {
            results = this.currentResult.to2DString();
        } catch (NegativeArraySizeException e) {
            System.out.println("(57) Error with sqlStatement --> " + this.sqlStatement);
            e.printStackTrace();
            results = null;
        }
        if (getNumRows() > 0) {
            return results;
        }
        return null;
    }

    public String[] grabFirstColumn() {
        String[][] results = grabStringResults();
        if (results != null) {
            // Index 0 of the grid is the first row, so this returns every column of the first row.
            return results[0];
        }
        return null;
    }
}
