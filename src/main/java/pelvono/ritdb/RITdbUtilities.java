package pelvono.ritdb;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import pelvono.portal.PelvonoAppPortal;

/**
 * Access to ritdb and sqlite object bodies held in local SQLite files.
 */
public class RITdbUtilities {

	/**
	 * Opens the SQLite file f; a failure is logged through the portal (when given) and thrown.
	 */
	public static Connection openDb(File f, PelvonoAppPortal portal) throws SQLException {
		try {
			return DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
		} catch (SQLException e) {
			if (portal != null) portal.logError("Cannot open database " + f + ": " + e.getMessage());
			throw e;
		}
	}

	/**
	 * The user tables of the database, in creation order.
	 */
	public static ArrayList<String> getTableNames(Connection conn) throws SQLException {
		ArrayList<String> names = new ArrayList<String>();
		try (Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
				+ " AND name NOT LIKE 'sqlite%' ORDER BY rowid")) {
			while (rs.next()) names.add(rs.getString(1));
		}
		return names;
	}
}
