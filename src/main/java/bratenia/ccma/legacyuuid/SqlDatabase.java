/*
 * Stores the compound library and its compound sets in two tables of an embedded Derby database,
 * opened or created at construction. Auto-commit is off, so every insert and delete stays pending
 * until commit() or rollback(). Compound rows are found by UUID and version, set rows by UUID.
 * loadCompounds rebuilds BaseCompound objects from the columns only, while readCompound parses the
 * stored compound file. shutdown() ends the connection and the engine's hold on this database.
 */
package bratenia.ccma.legacyuuid;

import bratenia.ccma.a.a.h.compoundset.CompoundSetSerializer;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.range.Range;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The library database, kept by the embedded Apache Derby engine in a folder of the library
 * directory; Derby's own messages go to the library log file. Each compound row holds the fields
 * of its BaseCompound for a fast start and the compound file itself; each set row its XML.
 */
final class SqlDatabase implements DatabaseBackend {
    /**
     * The shared column order of the compound reads and inserts; the positional indexes in
     * loadCompounds and insertCompound depend on it, so a change here must be made in both.
     */
    private static final String COLUMNS =
        "NAME, LABEL, UUID, VERSION, METHOD, SCORE, DESCRIPTION, PH_LOW, PH_HIGH, TAG, EXPIRY, RNK, CCID";

    private final Connection connection;
    private final String url;

    SqlDatabase(Path directory, Path logPath) throws SQLException {
        // The property is set before the first connection, because Derby reads it when the engine
        // starts.
        System.setProperty("derby.stream.error.file", logPath.toAbsolutePath().toString());
        url = "jdbc:derby:" + directory.resolve("library").toAbsolutePath();
        // With create=true Derby creates the database folder if it is absent and otherwise opens
        // it.
        connection = DriverManager.getConnection(url + ";create=true");
        // With auto-commit off, each change waits for commit(), which lets TransactionLog group
        // several changes into one transaction.
        connection.setAutoCommit(false);
        createTables();
    }

    private void createTables() throws SQLException {
        // Only COMPOUNDS is looked for. If it exists, both tables are taken to exist and nothing
        // is created. Derby stores unquoted names in upper case, so the upper-case name matches.
        try (ResultSet rs = connection.getMetaData().getTables(null, null, "COMPOUNDS", null)) {
            if (rs.next()) {
                return;
            }
        }
        try (Statement st = connection.createStatement()) {
            // UNIQUE (UUID, VERSION) makes inserting a second row with the same key throw an
            // SQLException. IDX is generated by Derby and is never written.
            st.executeUpdate("CREATE TABLE COMPOUNDS (IDX INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,"
                + " NAME VARCHAR(1000) NOT NULL, LABEL VARCHAR(1000) NOT NULL, UUID CHAR(36) NOT NULL,"
                + " VERSION BIGINT NOT NULL, METHOD VARCHAR(32) NOT NULL, SCORE DOUBLE NOT NULL,"
                + " DESCRIPTION LONG VARCHAR NOT NULL, PH_LOW DOUBLE, PH_HIGH DOUBLE, TAG VARCHAR(1000) NOT NULL,"
                + " EXPIRY BIGINT NOT NULL, RNK INT NOT NULL, CCID BIGINT NOT NULL, DATA BLOB NOT NULL,"
                + " UNIQUE (UUID, VERSION))");
            st.executeUpdate("CREATE TABLE COMPOUNDSETS (UUID CHAR(36) PRIMARY KEY, DATA BLOB NOT NULL)");
        }
        // The new tables are committed at once, since auto-commit is off.
        connection.commit();
    }

    @Override
    public List<BaseCompound> loadCompounds() throws SQLException {
        final List<BaseCompound> result = new ArrayList<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT IDX, " + COLUMNS + " FROM COMPOUNDS")) {
            while (rs.next()) {
                // The result columns are numbered from 1 with IDX first, so COLUMNS starts at 2.
                // Here 4 is UUID, 5 is VERSION and 2 is NAME.
                final CompoundKey key = new CompoundKey(UUID.fromString(rs.getString(4)), rs.getLong(5), rs.getString(2));
                final BaseCompound c = new BaseCompound(rs.getString(2), key, AnalysisMethod.valueOf(rs.getString(6)),
                    rs.getDouble(7), rs.getString(8), new Range(rs.getDouble(9), rs.getDouble(10)), rs.getString(11),
                    rs.getLong(12), rs.getString(3), rs.getInt(13));
                c.setCcid(rs.getLong(14));
                // The generated IDX of the row is kept on the compound.
                c.setDbIndex(rs.getInt(1));
                result.add(c);
            }
        }
        return result;
    }

    @Override
    public boolean containsCompound(CompoundKey key) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM COMPOUNDS WHERE UUID = ? AND VERSION = ?")) {
            ps.setString(1, key.getUuid().toString());
            ps.setLong(2, key.getVersion());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    @Override
    public int countCompounds() throws SQLException {
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM COMPOUNDS")) {
            // COUNT(*) always yields exactly one row, so the result is read without checking
            // next().
            rs.next();
            return rs.getInt(1);
        }
    }

    @Override
    public CompoundKey[] listCompoundKeys() throws SQLException {
        final List<CompoundKey> keys = new ArrayList<>();
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT UUID, VERSION, NAME FROM COMPOUNDS")) {
            while (rs.next()) {
                keys.add(new CompoundKey(UUID.fromString(rs.getString(1)), rs.getLong(2), rs.getString(3)));
            }
        }
        return keys.toArray(new CompoundKey[0]);
    }

    @Override
    public void insertCompound(Compound compound) throws SQLException {
        // The compound is written to bytes before the statement is prepared. A failed write throws
        // here and inserts nothing.
        final BaseCompound base = new BaseCompound(compound);
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (!new CompExporter().write(compound, data)) {
            throw new SQLException("can't write compound " + compound.getName());
        }
        final Range ph = base.getPhRange();
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO COMPOUNDS (" + COLUMNS + ", DATA)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            // Parameters 1 to 13 follow the COLUMNS order, and 14 is DATA.
            ps.setString(1, base.getName());
            ps.setString(2, base.getLabel());
            ps.setString(3, base.getUuid().toString());
            ps.setLong(4, base.getVersion());
            ps.setString(5, base.getAnalysisMethod().name());
            ps.setDouble(6, base.getMagnetFrequencyMHz());
            ps.setString(7, base.getPulseSequence());
            ps.setDouble(8, ph.getLeft());
            ps.setDouble(9, ph.getRight());
            ps.setString(10, base.getComment());
            ps.setLong(11, base.getRecordCcid());
            ps.setInt(12, base.getClusterCount());
            ps.setLong(13, base.getCcid());
            ps.setBytes(14, data.toByteArray());
            ps.executeUpdate();
        }
    }

    @Override
    public void deleteCompound(CompoundKey key) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM COMPOUNDS WHERE UUID = ? AND VERSION = ?")) {
            ps.setString(1, key.getUuid().toString());
            ps.setLong(2, key.getVersion());
            ps.executeUpdate();
        }
    }

    @Override
    public Compound readCompound(CompoundKey key) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT DATA FROM COMPOUNDS WHERE UUID = ? AND VERSION = ?")) {
            ps.setString(1, key.getUuid().toString());
            ps.setLong(2, key.getVersion());
            try (ResultSet rs = ps.executeQuery()) {
                // With no row for the key the result is null. Otherwise the stored bytes are
                // parsed back into a full Compound.
                return rs.next() ? (Compound) new CompExporter().read(new ByteArrayInputStream(rs.getBytes(1))) : null;
            }
        }
    }

    @Override
    public void insertCompoundSet(CompoundSet set) throws Exception {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The set is serialized first. If that throws, the existing row has not been deleted yet.
        try (XmlWriter writer = XmlWriter.create(data)) {
            new CompoundSetSerializer().writeCompoundSet(writer, set);
        }
        // Deleting before inserting replaces a stored set with the same UUID, which the primary
        // key would otherwise reject. Both steps stay in the same uncommitted transaction.
        deleteCompoundSet(set.getUuid());
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO COMPOUNDSETS (UUID, DATA) VALUES (?, ?)")) {
            ps.setString(1, set.getUuid().toString());
            ps.setBytes(2, data.toByteArray());
            ps.executeUpdate();
        }
    }

    @Override
    public CompoundSet readCompoundSet(UUID id) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT DATA FROM COMPOUNDSETS WHERE UUID = ?")) {
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // A missing set gives null, and a stored one is parsed from its XML bytes.
                return rs.next() ? new CompoundSetSerializer().readCompoundSet(new ByteArrayInputStream(rs.getBytes(1))) : null;
            }
        }
    }

    @Override
    public void deleteCompoundSet(UUID id) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM COMPOUNDSETS WHERE UUID = ?")) {
            ps.setString(1, id.toString());
            ps.executeUpdate();
        }
    }

    @Override
    public UUID[] listCompoundSetIds() throws SQLException {
        final List<UUID> ids = new ArrayList<>();
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT UUID FROM COMPOUNDSETS")) {
            while (rs.next()) {
                ids.add(UUID.fromString(rs.getString(1)));
            }
        }
        return ids.toArray(new UUID[0]);
    }

    @Override
    public void commit() throws SQLException {
        connection.commit();
    }

    @Override
    public void rollback() throws SQLException {
        connection.rollback();
    }

    /** Closes the connection and shuts this database down, so its folder may be copied or opened again. */
    @Override
    public void shutdown() throws SQLException {
        try {
            // Uncommitted changes are discarded before the connection closes.
            connection.rollback();
            connection.close();
            // Derby answers a shutdown request by throwing, so the close is reached only if no
            // exception comes.
            DriverManager.getConnection(url + ";shutdown=true").close();
        } catch (SQLException e) {
            // Derby reports a clean shutdown of one database with state 08006
            if (!"08006".equals(e.getSQLState())) {
                // Any other failure, including a failed rollback or close, reaches the caller.
                throw e;
            }
        }
    }
}
