/*
 * Stand-in for the old sun.jdbc.rowset.RowSetMetaDataImpl, which no registry serves: the JDK's
 * javax.sql.rowset.RowSetMetaDataImpl does the work. A column's label falls back to its name,
 * since IDCachedRowSet finds columns by label and its XML loader sets names only.
 */
package sun.jdbc.rowset;

import java.sql.SQLException;

public class RowSetMetaDataImpl extends javax.sql.rowset.RowSetMetaDataImpl
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getColumnLabel(int columnIndex) throws SQLException {
		String label = super.getColumnLabel(columnIndex);
		return label == null || label.length() == 0 ? getColumnName(columnIndex) : label;
	}
}
