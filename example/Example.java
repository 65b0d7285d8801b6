/*
 * Demonstrates SqlHandler against MariaDB: one handler runs DDL, a parameterized insert and
 * queries. After each query the getters read that query's results from the handler, so they have
 * to be called before the next execute replaces them.
 */
import java.sql.SQLException;
import java.util.Arrays;

import org.mariadb.jdbc.MariaDbDataSource;

import pd.sqlframe.SqlHandler;

public class Example {
    public static void main(String[] args) throws SQLException {
        // SQLFRAME_URL, when set, replaces the local default connection string.
        String url = System.getenv("SQLFRAME_URL");
        if (url == null) {
            url = "jdbc:mariadb://localhost:3306/test?user=root";
        }
        SqlHandler sql = new SqlHandler(new MariaDbDataSource(url));

        sql.execute("DROP TABLE IF EXISTS sqlframe_example");
        sql.execute("CREATE TABLE sqlframe_example (id INT, name VARCHAR(20))");
        // The six arguments fill the placeholders in order, and null stores row 2's name as SQL
        // NULL.
        sql.execute("INSERT INTO sqlframe_example VALUES (?, ?), (?, ?), (?, ?)", 1, "ann", 2, null, 3, "cy");

        sql.execute("SELECT id, name FROM sqlframe_example ORDER BY id");
        System.out.println("columns: " + Arrays.toString(sql.getColNames()));
        String[][] rows = sql.grabStringResults();
        for (int i = 0; i < rows.length; i++) {
            System.out.println("row: " + Arrays.toString(rows[i]));
        }
        System.out.println("row count: " + sql.getNumRows());
        System.out.println("id column: " + Arrays.toString(sql.grabColumn1DInt(0)));

        sql.execute("SELECT name FROM sqlframe_example WHERE id = ?", 3);
        System.out.println("name of id 3: " + sql.topValueString());

        // One placeholder gets two arguments here; the printed boolean shows whether execute
        // accepts the call.
        System.out.println("two arguments for one '?': " + sql.execute("SELECT name FROM sqlframe_example WHERE id = ?", 1, 2));
    }
}
