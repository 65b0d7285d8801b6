/*
 * Integration tests for SqlHandler and QueryHandler against a live MariaDB database. Before each
 * test the table is dropped, recreated and filled with ids 1 to 3, so no test depends on changes
 * made by another. Most tests run a statement through execute and then read the stored result,
 * pinning what the getters return for empty, single-row and multi-row results.
 */
package pd.sqlframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;
import org.mariadb.jdbc.MariaDbPoolDataSource;

public class SqlHandlerTest {
    /**
     * Kept so refusedCalls can build a pool URL with extra options.
     */
    private String url;
    private DataSource ds;
    private SqlHandler sql;

    @Before
    public void createTable() throws SQLException {
        String url = System.getenv("SQLFRAME_URL");
        this.url = url != null ? url : "jdbc:mariadb://localhost:3306/test?user=root";
        this.ds = new MariaDbDataSource(this.url);
        this.sql = new SqlHandler(this.ds);
        assertTrue(this.sql.execute("DROP TABLE IF EXISTS sqlframe_test"));
        assertTrue(this.sql.execute("CREATE TABLE sqlframe_test (id INT, name VARCHAR(20), active BOOLEAN, score FLOAT, ratio DOUBLE)"));
        // Row 1's name carries trailing spaces, which queryWithParameter expects back trimmed as
        // "ann"; the other columns stay NULL.
        assertTrue(this.sql.execute("INSERT INTO sqlframe_test (id, name) VALUES (?, ?), (?, ?), (?, ?)",
                1, "ann  ", 2, null, 3, "cy"));
    }

    @Test
    public void queryWithParameter() {
        assertTrue(this.sql.execute("SELECT id, name FROM sqlframe_test WHERE id < ? ORDER BY id", 3));
        assertArrayEquals(new String[] {"id", "name"}, this.sql.getColNames());
        assertEquals(2, this.sql.getNumRows());
        // Row 2's NULL name stays null in the string grid, and grabFirstColumn is expected to give
        // the first row, not the first column.
        assertArrayEquals(new String[][] {{"1", "ann"}, {"2", null}}, this.sql.grabStringResults());
        assertArrayEquals(new String[] {"1", "ann"}, this.sql.grabFirstColumn());

        assertTrue(this.sql.execute("SELECT id FROM sqlframe_test WHERE id > ?", 9));
        assertNull(this.sql.grabStringResults());
    }

    @Test
    public void singleValue() {
        assertTrue(this.sql.execute("SELECT id, name FROM sqlframe_test WHERE id = ?", 3));
        // The top value is the first cell of a one-row result, here the id of row (3, cy).
        assertEquals("3", this.sql.topValueString());
        assertEquals(3, this.sql.topValueInt());

        this.sql.execute("SELECT id FROM sqlframe_test WHERE id > ?", 9);
        assertNull(this.sql.topValueString());
        assertEquals(-1, this.sql.topValueInt());

        this.sql.execute("SELECT id FROM sqlframe_test");
        // Three rows are not a single value, so the same null and -1 come back as for no rows.
        assertNull(this.sql.topValueString());
        assertEquals(-1, this.sql.topValueInt());
    }

    @Test
    public void intColumn() {
        this.sql.execute("SELECT name, id FROM sqlframe_test ORDER BY id DESC");
        // The column index is zero-based, so 1 picks id, read in descending order.
        assertArrayEquals(new int[] {3, 2, 1}, this.sql.grabColumn1DInt(1));

        this.sql.execute("SELECT id FROM sqlframe_test WHERE id > ?", 9);
        assertNull(this.sql.grabColumn1DInt(0));
    }

    @Test
    public void changingRows() throws SQLException {
        QueryHandler query = new QueryHandler(this.ds);
        query.executeStatement("INSERT INTO sqlframe_test VALUES (?, ?, ?, ?, ?)", 4, "dee", true, 1.5f, 2.25);
        assertEquals(1, query.getRowsAffected());
        this.sql.execute("SELECT * FROM sqlframe_test WHERE id = ?", 4);
        assertArrayEquals(new String[] {"4", "dee", "1", "1.5", "2.25"}, this.sql.grabFirstColumn());
        query.executeStatement("UPDATE sqlframe_test SET name = ? WHERE id < ?", null, 3);
        // Ids 1 and 2 match id < 3; the DELETE then removes 3 and the new 4, leaving only the two
        // null-named rows.
        assertEquals(2, query.getRowsAffected());
        query.executeStatement("DELETE FROM sqlframe_test WHERE id > ?", 2);
        assertEquals(2, query.getRowsAffected());

        this.sql.execute("SELECT id, name FROM sqlframe_test WHERE name IS NULL ORDER BY id");
        assertArrayEquals(new int[] {1, 2}, this.sql.grabColumn1DInt(0));
    }

    @Test
    public void severalStatementsInOneCall() {
        // The arguments bind across all three statements in order, and the results read afterwards
        // are those of the final SELECT.
        assertTrue(this.sql.execute("INSERT INTO sqlframe_test (id) VALUES (?); UPDATE sqlframe_test SET name = ? WHERE id = ?;"
                + " SELECT name FROM sqlframe_test WHERE id = ?", 5, "eve", 5, 5));
        assertArrayEquals(new String[][] {{"eve"}}, this.sql.grabStringResults());
    }

    @Test
    public void refusedCalls() throws SQLException {
        // One pooled connection: a call that fails without giving it back leaves none for the next.
        try (MariaDbPoolDataSource pool = new MariaDbPoolDataSource(this.url + (this.url.contains("?") ? "&" : "?") + "maxPoolSize=1&connectTimeout=2000")) {
            SqlHandler pooled = new SqlHandler(pool);
            // Too few arguments, a Long argument and an unknown column are each expected to return
            // false; the count of 3 afterwards shows no row was deleted.
            assertFalse(pooled.execute("DELETE FROM sqlframe_test WHERE id = ? OR id = ?", 1));
            assertFalse(pooled.execute("DELETE FROM sqlframe_test WHERE id = ?", 1L));
            assertFalse(pooled.execute("SELECT nothing FROM sqlframe_test"));
            assertTrue(pooled.execute("SELECT COUNT(*) FROM sqlframe_test"));
            assertEquals(3, pooled.topValueInt());
        }
    }

    @Test
    public void resultsBeforeAnyQuery() throws SQLException {
        QueryHandler query = new QueryHandler(this.ds);
        query.executeStatement("DELETE FROM sqlframe_test WHERE id = ?", 9);
        assertThrows(NegativeArraySizeException.class, query::to2DString);
        // SqlHandler gives null for a statement that produced no result set.
        this.sql.execute("DELETE FROM sqlframe_test WHERE id = ?", 9);
        assertNull(this.sql.grabStringResults());
    }

    @Test
    public void countOccurrencesSkipsPastEachMatch() {
        // Matches do not overlap: after "??" at index 0 the search resumes at index 2, where only
        // one "?" remains, so the count is 1.
        assertEquals(1, QueryHandler.countOccurrences("???", "??"));
        assertEquals(1, SqlHandler.countOccurrences("???", "??"));
    }
}
