/*
 * Reads and changes file records through Hibernate: named queries look up, rename, update, trash
 * and list files, and native SQL copies, moves and appends content. getInstance wires in the
 * connector, the current session and the Sql module, and each method then works on that session.
 * The connector picks the database-specific branch in appendFileContent and getCalculatedFileSize.
 * The size and icon lookups share executeQueryWithUniqueResult, which returns null unless the
 * query yields exactly one row.
 */
package palio.modules.wmd.dao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

import palio.Logger;
import palio.PalioException;
import palio.connectors.hibernate.GenericHibernateDAO;
import palio.connectors.hibernate.HibernateConnector;
import palio.modules.Hibernate;
import palio.modules.Sql;
import palio.modules.wmd.ConnectorUtils;
import palio.modules.wmd.exception.ModuleQueryException;
import palio.modules.wmd.model.File;
import palio.modules.wmd.model.RecordStatus;

/**
 * DAO class providing access to files
 */
public class FileDAO extends GenericHibernateDAO<File, Long> {

    /**
     * Kept so appendFileContent and getCalculatedFileSize can test whether the database is
     * PostgreSQL or Oracle and choose native SQL over loading the entity.
     */
    private HibernateConnector connector;
	/**
	 * Used only by copyFile to draw the new row id from the file sequence.
	 */
	private Sql sql;

    /**
     * get instance of the DAO class
     */
    public static FileDAO getInstance(HibernateConnector connector) {
    	FileDAO dao = new FileDAO();
    	// Assigned before the try block, so the connector is set even when a module lookup fails.
    	dao.connector = connector;
    	try {
			Hibernate hibernate = (Hibernate)connector.getInstance().getModule("hibernate");
			dao.setSession(hibernate.getCurrentSession(connector.getName()));
			dao.sql = (Sql) connector.getInstance().getModule("sql");
		} catch (PalioException e) {
			Logger.error("DirectoryDAO@getInstance", e);
		}
    	return dao;
    }

    /**
     * Private so instances are only built through getInstance, which attaches the session.
     */
    private FileDAO() {
    }

	/**
     * Find files by name
     * @param fileName file name
     * @param dirId directory
     * @return collection of files (with content)
     * @throws ModuleQueryException
     */
    public Collection<File> getFile(String fileName, Long dirId) throws ModuleQueryException {
        Session session = getSession();
        List<File> filesList = null;
        Query query = session.getNamedQuery("File.getFile");
        query.setParameter("fileName", fileName);
        query.setParameter("directoryId", dirId);
        // Returns every file matching both the name and the directory; the list is empty when none
        // match.
        filesList = query.list();
        return filesList;
    }

    /**
     * Rename file without touching its content
     * @param fileId file id
     * @param name new file name
     * @return true if modification succeeded, false otherwise
     * @throws ModuleQueryException
     */
    public boolean renameFile(Long fileId, String name) throws ModuleQueryException {
        Session session = getSession();
        int result = 0;
        Query query = session.getNamedQuery("File.rename");
        query.setParameter("fileName", name);
        query.setParameter("fileId", fileId);
        query.setParameter("updateDate", new Date());
        result = query.executeUpdate();
        // True only when exactly one row changed; an unknown id changes zero rows and gives false.
        return result == 1;
    }

    /**
     * Update file content for the file id
     * @param fileId
     * @param content
     * @return true if modification succeeded, false otherwise
     * @throws ModuleQueryException
     */
    public boolean updateFileContent(Long fileId, byte[] content) throws ModuleQueryException {
        Session session = getSession();
        int result = 0;
        Query query = session.getNamedQuery("File.updateContent");
        query.setParameter("fileContent", content);
        query.setParameter("fileId", fileId);
        // The update date is refreshed together with the content, so readers of update_date see
        // when the bytes last changed.
        query.setParameter("updateDate", new Date());
        result = query.executeUpdate();
        return result == 1;
    }

    /**
     * Delete file (move to trash) for file id
     * @param fileId
     * @return true if modification succeeded, false otherwise
     * @throws ModuleQueryException
     */
    public boolean deleteFile(Long fileId) throws ModuleQueryException {
        Session session = getSession();
        int result = 0;
        Query query = session.getNamedQuery("File.delete");
        query.setParameter("fileId", fileId);
        // Unlike rename and content updates, no date is bound here; the named query alone decides
        // what marks the file as trashed.
        result = query.executeUpdate();
        return result == 1;
    }

    /**
     * Sets the status through a named bulk update and ignores the row count, so a missing id
     * passes silently.
     */
    public void updateFileStatus(Long fileId, RecordStatus status) throws ModuleQueryException {
        Session session = getSession();
        Query query = session.getNamedQuery("File.updateStatus");
        query.setParameter("fileId", fileId);
        query.setParameter("status", status);
        query.executeUpdate();
    }

    /**
     * Get file attributes without file content
     * @param fileId
     * @return array with attribute values, or null if not found
     * @throws ModuleQueryException
     */
    public Object[] getFileNoContent(Long fileId) throws ModuleQueryException {
        Session session = getSession();
        List<Object[]> resultList = new ArrayList<Object[]>(1);
        Query query = session.getNamedQuery("File.getFileNoContent");
        query.setParameter("fileId", fileId);
        resultList = query.list();
        Object[] attributes = null;
        // Zero rows, or more than one, leave attributes null.
        if(resultList.size() == 1) {
            attributes = resultList.get(0);
        }
        return attributes;
    }

    /**
     * Get total size of saved files for the user 
     * @param userId
     * @return total size of all files for the user
     */
    public Long getFilesSize(Long userId) throws ModuleQueryException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);

        Long size = (Long)executeQueryWithUniqueResult("File.filesSize", params);
        // The named aggregate can give no value when the user has no files, which is turned into 0
        // so callers always get a number.
        if(size == null) {
            size = 0L;
        }
        return size;
    }

    /**
     * Get total size of saved files in directory 
     * @param dirId
     * @return total size of all files in a directory
     */
    public Long getDirFilesSize(Long dirId) throws ModuleQueryException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("dirId", dirId);

        Long size = (Long)executeQueryWithUniqueResult("File.filesSizeInDirectory", params);
        // Same null-to-zero rule as getFilesSize, here for a single directory.
        if(size == null) {
            size = 0L;
        }
        return size;
    }

    /**
     * Find files for the list of parameters
     * @param fileName
     * @param fileSize
     * @param ownerId
     * @param mimeType
     * @return list of objects with file attributes
     * @throws ModuleQueryException
     */
    public List<Object[]> findFile(String fileName, Long fileSize, Long ownerId, String mimeType) throws ModuleQueryException {
        Session session = getSession();
        List<Object[]> filesList = null;
        Query query = session.getNamedQuery("File.findNoContent");
        // All four values are bound on every call; how the named query treats each one is defined
        // by that query.
        query.setParameter("name", fileName);
        query.setParameter("ownerId", ownerId);
        query.setParameter("mimeType", mimeType);
        query.setParameter("size", fileSize);
        filesList = query.list();
        return filesList;
    }

    /**
     * Get list of deleted files for user
     * @param userId
     * @return list of objects with file attributes
     * @throws ModuleQueryException
     */
    public List<Object[]> listUserDeletedFiles(Long userId) throws ModuleQueryException {
        Session session = getSession();
        List<Object[]> filesList = null;
        Query query = session.getNamedQuery("File.listUserDeleted");
        query.setParameter("ownerId", userId);
        filesList = query.list();
        return filesList;
    }

    /**
     * Get list of deleted files in parent directory
     * @param dirId
     * @return list of objects with file attributes
     * @throws ModuleQueryException
     */
    public List<Object[]> listDeletedFiles(Long dirId) throws ModuleQueryException {
        Session session = getSession();
        List<Object[]> filesList = null;
        // Reads through a named query registered under the Directory prefix, not the File prefix.
        Query query = session.getNamedQuery("Directory.listDeletedFiles");
        query.setParameter("dirId", dirId);
        filesList = query.list();
        return filesList;
    }

    public void removeById(long id) {
		Session session = getSession();
		// HQL bulk delete that removes the row outright instead of moving it to trash.
		Query query = session.createQuery("delete from File where id = :idParam");
		query.setParameter("idParam", id);
		query.executeUpdate();
	}

	public Long getDirectoryIconId() throws ModuleQueryException  {
        // Each icon lookup returns null unless the named query finds exactly one row.
        return (Long)executeQueryWithUniqueResult("File.directoryIconId", null);
    }

    public Long getUnknownExtensionIconId() throws ModuleQueryException  {
        return (Long)executeQueryWithUniqueResult("File.unknownExtensionIconId", null);
    }

    public Long getNoExtensionIconId() throws ModuleQueryException  {
        return (Long)executeQueryWithUniqueResult("File.noExtensionIconId", null);
    }

    public Long getExtensionIconId(String extension) throws ModuleQueryException  {
        Map<String, Object> params = new HashMap<String, Object>();
        // The icon name is the extension plus ".gif", e.g. "pdf" becomes "pdf.gif".
        params.put("iconName", extension + ".gif");
        return (Long)executeQueryWithUniqueResult("File.getExtensionIconId", params);
    }
    
    public void appendFileContent(Long fileId, byte[] contentPart) {
    	// On PostgreSQL the bytes are joined inside the database with the || operator, so the
    	// stored content is never loaded into memory; other databases load the entity and rebuild
    	// the array.
    	if (ConnectorUtils.isPostgresqlConnector(connector)) {
			SQLQuery query = getSession().createSQLQuery("update hib_wmd_file set content = content || :partParam where id = :idParam");
			query.setParameter("idParam", fileId);
			query.setParameter("partParam", contentPart);
			query.executeUpdate();
    	} else {
    		File file = getById(fileId, false);
    		byte[] content = file.getContent();
    		// A file with no content yet is treated as an empty array so the copy below works on
    		// the first chunk.
    		if (content == null) {
    			content = new byte[0];
    		}
    		// E.g. 10 stored bytes plus a 4-byte part give a 14-byte array: old bytes fill 0 to 9,
    		// the part fills 10 to 13.
    		byte[] newContent = new byte[content.length + contentPart.length];
    		System.arraycopy(content, 0, newContent, 0, content.length);
    		System.arraycopy(contentPart, 0, newContent, content.length, contentPart.length);
    		file.setContent(newContent);
    		file.setUpdateDate(new Date());
			// The updated entity is saved back through persist, with the new update date.
			persist(file);
		}
    }
    
    public long getCalculatedFileSize(Long fileId) {
    	String statement = null;
    	boolean isPostgres = ConnectorUtils.isPostgresqlConnector(connector);
    	boolean isOracle = ConnectorUtils.isOracleConnector(connector);
    	// PostgreSQL and Oracle measure the content length in SQL without fetching the bytes;
    	// other databases load the entity and count the array.
    	if (isPostgres || isOracle) {
    		if (isPostgres) {
    			statement = "select octet_length(content) from hib_wmd_file where id = :idParam";
    		} else {
    			statement = "select DBMS_LOB.GETLENGTH(content) from hib_wmd_file where id = :idParam";
    		}
    		SQLQuery query = getSession().createSQLQuery(statement);
    		query.setParameter("idParam", fileId);
    		List<Object> result = query.list();
    		// The id must exist; an empty result makes get(0) throw an IndexOutOfBoundsException.
    		Object lenResult = result.get(0);
    		Integer data = null;
    		// Oracle returns the length as BigDecimal
    		if (lenResult instanceof BigDecimal) {
    			data = ((BigDecimal)lenResult).intValue();
    		} else {
    			// Other drivers are expected to return the length as an Integer; null content
    			// yields a null length.
    			data = (Integer)lenResult;
    		}
    		// A null length, from null content, is reported as size 0.
    		if (data != null) {
    			return data;
    		}
    		return 0;
    	} else {
    		File file = getById(fileId, false);
    		byte[] content = file.getContent();
    		// Null content counts as 0 bytes, matching the native branch.
    		if (content == null) {
    			content = new byte[0];
    		}
    		Long result = Long.valueOf(content.length);
    		return result;
    	}
    	
    }

    public void copyFile(String connectorName, Long fileId, Long dirId, Long owner) throws PalioException {
		// The id is drawn from the sequence first because the native insert below does not
		// generate one.
		long id = sql.getSequence(connectorName, "hib_wmd_file_s");

		// Insert-select copies content, MIME type, name, size and status from the source row and
		// sets a new id, owner, directory and both dates; if sourceId matches no row, nothing is
		// inserted.
		String statement =  "insert into hib_wmd_file(id, content, create_date, update_date, mime_type, name, owner, fsize, status, directory)"
                         + " select :idParam, f.content, :cdParam, :udParam, f.mime_type, f.name, :ownerParam, f.fsize, f.status, :dirParam FROM hib_wmd_file f where id = :sourceId";
		SQLQuery query = getSession().createSQLQuery(statement);
		query.setParameter("idParam", id);
		query.setParameter("cdParam", new Date());
		query.setParameter("udParam", new Date());
		query.setParameter("ownerParam", owner);
		query.setParameter("dirParam", dirId);
		query.setParameter("sourceId", fileId);
		query.executeUpdate();
	}

	public void moveFile(Long fileId, Long dirId) {
		// Only the directory and update date change; the file keeps its id, owner, status and
		// content.
		SQLQuery query = getSession().createSQLQuery("update hib_wmd_file set directory = :dirParam, update_date = :dateParam where id = :idParam");
		query.setParameter("idParam", fileId);
		query.setParameter("dateParam", new Date());
		query.setParameter("dirParam", dirId);
		query.executeUpdate();
	}

	private Object executeQueryWithUniqueResult(String namedQuery, Map<String, Object> params) throws ModuleQueryException {
        Session session = getSession();
        // This empty list is only a placeholder; query.list() replaces it.
        List<Object[]> filesList = new ArrayList<Object[]>();
        Query query = session.getNamedQuery(namedQuery);
        if(params != null) {
            // Each map entry becomes a named parameter, so keys must match the query's parameter
            // names; null params means the query takes none.
            for (String key : params.keySet()) {
                Object value = params.get(key);
                query.setParameter(key, value);
            }
        }
        filesList = query.list();
        // Exactly one row gives the value; zero or several give null, which the size methods turn
        // into 0.
        if(filesList.size() == 1) {
            return filesList.get(0);
        } else {
            return null;
        }
    }
}
