// Stand-in replacing the absent ri.core library: ri.core.dbase.DbaseUtil.
package ri.core.dbase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Database connections. */
public class DbaseUtil {

	/** Opens the SQLite file (created when missing). The flag is not used. */
	public static Connection doConnectToSqlite(String file, boolean b) throws SQLException {
		return DriverManager.getConnection("jdbc:sqlite:" + file);
	}
}
