/*
 * Stand-in for the old sun.jdbc.rowset.SerialBlob, which no registry serves: the JDK's
 * javax.sql.rowset.serial.SerialBlob does the work.
 */
package sun.jdbc.rowset;

import java.sql.Blob;
import java.sql.SQLException;

public class SerialBlob extends javax.sql.rowset.serial.SerialBlob
{
	private static final long serialVersionUID = 1L;

	public SerialBlob(byte[] b) throws SQLException { super(b); }

	public SerialBlob(Blob blob) throws SQLException { super(blob); }
}
