package palio.modules.wmd.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

import palio.Logger;
import palio.PalioException;
import palio.connectors.hibernate.GenericHibernateDAO;
import palio.connectors.hibernate.HibernateConnector;
import palio.modules.Hibernate;
import palio.modules.Sql;
import palio.modules.wmd.exception.ModuleQueryException;
import palio.modules.wmd.model.Directory;
import palio.modules.wmd.model.File;
import palio.modules.wmd.model.RecordStatus;

/**
 * DAO class providing access to directories and their files.
 */
public class DirectoryDAO extends GenericHibernateDAO<Directory, Long> {

	/**
	 * Used only by copyDirectory, to take the id of the new row from a database sequence before
	 * inserting it.
	 */
	private Sql sql;

    /**
     * get instance of the directory DAO class
     */
    public static DirectoryDAO getInstance(HibernateConnector connector) {
    	// If the module lookup throws PalioException, the error is only logged and the DAO is
    	// still returned, with its session or sql left unset.
    	DirectoryDAO dao = new DirectoryDAO();
    	try {
			Hibernate hibernate = (Hibernate) connector.getInstance().getModule("hibernate");
	    	// The session is fetched once here, from the hibernate module's current session for
	    	// this connector's name. Every later call on this DAO uses that same session.
	    	dao.setSession(hibernate.getCurrentSession(connector.getName()));
		    dao.sql = (Sql) connector.getInstance().getModule("sql");
		} catch (PalioException e) {
			Logger.error("DirectoryDAO@getInstance", e);
		}
    	return dao;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private DirectoryDAO() {
    }
    
    /**
     * get root directory of the repository
     * @return root directory
     * @throws ModuleQueryException
     */
    public Directory getRootDirectory() throws ModuleQueryException {
        Session session = getSession();
        List<Directory> dirsList = new ArrayList<Directory>(1);
        Query query = session.getNamedQuery("Directory.getRootDirectory");
        dirsList = query.list();
        // Zero matches and more than one match both give null. The list created above is always
        // replaced by the query result.
        if(dirsList.size() == 1) {
            return dirsList.get(0);
        } else {
            return null;
        }
    }

    /**
     * get resources directory of the repository
     * @return resources directory
     * @throws ModuleQueryException
     */
    public Directory getResourcesDirectory() throws ModuleQueryException {
        Session session = getSession();
        List<Directory> dirsList = new ArrayList<Directory>(1);
        Query query = session.getNamedQuery("Directory.getResourcesDirectory");
        dirsList = query.list();
        // Same rule as getRootDirectory: null unless exactly one row matches.
        if(dirsList.size() == 1) {
            return dirsList.get(0);
        } else {
            return null;
        }
    }
    
    /**
     * create root directory
     * @return false if directory already exist and was not created right now
     * @throws ModuleQueryException 
     */
    public Boolean createRootDirectory() throws ModuleQueryException {
    	// Returns false when ROOT already exists. Otherwise it returns whether persist handed back
    	// an object equal to the new one.
    	Directory rootDir = getRootDirectory();
    	if (rootDir == null) {
    		rootDir = new Directory();
    		rootDir.setName("ROOT");
    		rootDir.setStatus(RecordStatus.HIDDEN);
    		// Owner 0 is used for all three directories created in this class: ROOT, RESOURCES and
    		// PUBLIC.
    		rootDir.setOwner(0L);
    		Directory newRoot = persist(rootDir);
    		boolean result = rootDir.equals(newRoot);
    		return result;
    	}
    	return false;
    }
    
    /**
     * create resources directory
     * @return false if directory already exist and was not created right now
     * @throws ModuleQueryException 
     */
    public Boolean createResourcesDirectory() throws ModuleQueryException {
    	// ROOT is made first so RESOURCES has a parent. The result of createRootDirectory is
    	// ignored and root is read back from the database.
    	Directory rootDir = getRootDirectory();
    	if (rootDir == null) {
        	createRootDirectory();
        	rootDir = getRootDirectory();
    	}
    	Directory resourcesDir = getResourcesDirectory();
    	if (resourcesDir == null) {
    		resourcesDir = new Directory();
    		resourcesDir.setName("RESOURCES");
    		resourcesDir.setStatus(RecordStatus.HIDDEN);
    		// The parent is whatever the second getRootDirectory call returned.
    		resourcesDir.setParent(rootDir);
    		resourcesDir.setOwner(0L);
    		Directory newResourcesDir = persist(resourcesDir);
    		boolean result = newResourcesDir.equals(resourcesDir);
    		return result;
    	}
    	return false;
    }

    /**
     * get home directory for user
     * @param ownerId user id
     * @return home directory or null if not home was created for user
     * @throws ModuleQueryException
     */
    public Directory getHomeDirectory(Long ownerId) throws ModuleQueryException {
        Session session = getSession();
        List<Directory> dirsList = new ArrayList<Directory>(1);
        Query query = session.getNamedQuery("Directory.getHomeForOwner");
        query.setParameter("ownerId", ownerId);
        dirsList = query.list();
        // Null when the owner has no match, and also when the owner has more than one.
        if(dirsList.size() == 1) {
            return dirsList.get(0);
        } else {
            return null;
        }
    }

    /**
     * find directories in the parent directory
     * @param parentDirId parent directory id
     * @return list of directories in the parent directory
     * @throws ModuleQueryException
     */
    public List<Directory> listAllDirectories(Long parentDirId) throws ModuleQueryException {
        Session session = getSession();
        List<Directory> dirsList = null;
        // This method and listDirectories differ only in the named query they run.
        Query query = session.getNamedQuery("Directory.listAllDirectories");
        query.setParameter("parentDirId", parentDirId);
        dirsList = query.list();
        return dirsList;
    }

    /**
     * find directories in the parent directory
     * @param parentDirId parent directory id
     * @return list of directories in the parent directory
     * @throws ModuleQueryException
     */
    public List<Directory> listDirectories(Long parentDirId) throws ModuleQueryException {
        Session session = getSession();
        List<Directory> dirsList = null;
        Query query = session.getNamedQuery("Directory.listDirectories");
        query.setParameter("parentDirId", parentDirId);
        dirsList = query.list();
        return dirsList;
    }

    /**
     * find files in the directory (with content)
     * @param dirId directory id
     * @return list of files in the directory (with content)
     * @throws ModuleQueryException
     */
    public List<File> listFiles(Long dirId) throws ModuleQueryException {
        Session session = getSession();
        List<File> filesList = null;
        Query query = session.getNamedQuery("Directory.listFiles");
        query.setParameter("dirId", dirId);
        filesList = query.list();
        return filesList;
    }

    /**
     * find files in the directory (without content)
     * @param dirId directory id
     * @return list of files in the directory (without content)
     * @throws ModuleQueryException
     */
    public List<Object[]> listFilesNoContent(Long dirId) throws ModuleQueryException {
        Session session = getSession();
        List<Object[]> filesList = null;
        // Rows are Object[] projections. Their column order is fixed by the named query.
        Query query = session.getNamedQuery("Directory.listFilesNoContent");
        query.setParameter("dirId", dirId);
        filesList = query.list();
        return filesList;
    }

    /**
     * remove all files from the directory (move to trash)
     * @param dirId directory id
     * @return number of modified  records
     * @throws ModuleQueryException
     */
    public int removeAllFiles(Long dirId) throws ModuleQueryException {
        Session session = getSession();
        int result = 0;
        Query query = session.getNamedQuery("Directory.removeAllFiles");
        // The trash date is the time of this call. removeAllFilesPermanently takes no date.
        query.setParameter("deleteDate", new Date());
        query.setParameter("dirId", dirId);
        // A bulk executeUpdate acts on the database directly. File objects already loaded in this
        // session keep their old state.
        result = query.executeUpdate();
        return result;
    }

    /**
     * get size of files inside directory
     * @param dirId directory id
     * @return size of all files in the directory
     * @throws ModuleQueryException
     */
    public long getFilesSize(Long dirId) throws ModuleQueryException {
        Session session = getSession();
        long result = 0;
        Query query = session.getNamedQuery("Directory.filesSize");
        query.setParameter("dirId", dirId);
        List<Object[]> rows = query.list();
        // Anything other than exactly one row gives 0. The first column of that row must be a
        // Long, or the cast fails.
        if (rows.size() == 1) {
            Object[] row = rows.get(0);
            result = (Long)row[0];
        }
        return result;
    }

    /**
     * Find all deleted directories for user
     * @param userId
     * @return list of directories
     * @throws ModuleQueryException
     */
    public List<Directory> listUserDeletedDirectories(Long userId) throws ModuleQueryException {
        Session session = getSession();
        List<Directory> dirs = null;
        Query query = session.getNamedQuery("Directory.listUserDeleted");
        query.setParameter("ownerId", userId);
        dirs = query.list();
        return dirs;
    }

    /**
     * remove all files from the directory (without placing in trash)
     * @param dirId directory id
     * @return number of modified records
     * @throws ModuleQueryException
     */
    public int removeAllFilesPermanently(Long dirId) throws ModuleQueryException {
        Session session = getSession();
        int result = 0;
        Query query = session.getNamedQuery("Directory.removeAllFilesPermanently");
        query.setParameter("dirId", dirId);
        result = query.executeUpdate();
        return result;
    }

    /**
     * find deleted directories in the parent directory
     * @param parentDirId parent directory id
     * @return list of deleted directories in the parent directory
     * @throws ModuleQueryException
     */
    public List<Directory> listDeletedDirectories(Long parentDirId) throws ModuleQueryException {
        Session session = getSession();
        List<Directory> dirsList = null;
        Query query = session.getNamedQuery("Directory.listDeletedDirectories");
        query.setParameter("parentDirId", parentDirId);
        dirsList = query.list();
        return dirsList;
    }

    /**
     * restore files from trash (restore all child files for this directory)
     * @param dirId - directory id
     * @return number of revived files
     * @throws ModuleQueryException
     */
    public int restoreAllFiles(Long dirId) throws ModuleQueryException {
        Session session = getSession();
        int result = 0;
        Query query = session.getNamedQuery("Directory.restoreAllFiles");
        query.setParameter("dirId", dirId);
        // Returns the number of rows the bulk update changed. Loaded entities are not refreshed.
        result = query.executeUpdate();
        return result;
    }

    /**
     * get public directory id or create public directory
     * @return id of public directory
     * @throws ModuleQueryException
     */
    public Long getPublicDirectoryId() throws ModuleQueryException {
        Session session = getSession();
        List<Long> dirsList = null;
        Query query = session.getNamedQuery("Directory.getPublicId");
        dirsList = query.list();
        // If several rows match, the first one wins. No row means PUBLIC is created now.
        if(dirsList.size() > 0) {
            return dirsList.get(0);
        }
        // create public directory
        return createPublicDirectory();
    }

    /**
     * copy source directory into target directory as a new directory owned by owner
     * @return id of the created directory
     * @throws PalioException
     */
    public long copyDirectory(String connectorName, Long sourceId,
			Long targetId, Long owner) throws PalioException {
		// The id is drawn from the sequence before the insert so it can be returned without
		// reading the row back. If sourceId matches no row, nothing is inserted but the id is
		// still returned.
		long id = sql.getSequence(connectorName, "hib_wmd_dir_s");
		// Only this one row is copied: name and status come from the source; parent, owner and
		// create date are new. Files and subdirectories are not copied.
		String statement = "insert into hib_wmd_dir(id, parent, name, owner, status, create_date) select :idParam, :parentParam, name, :ownerParam, status, :dateParam FROM hib_wmd_dir d where id = :sourceId";
		SQLQuery query = getSession().createSQLQuery(statement);
		query.setParameter("idParam", id);
		query.setParameter("dateParam", new Date());
		query.setParameter("ownerParam", owner);
		query.setParameter("parentParam", targetId);
		query.setParameter("sourceId", sourceId);
		query.executeUpdate();
		return id;
	}
    
    private Long createPublicDirectory() throws ModuleQueryException {
        Directory publicDir = new Directory();
        publicDir.setName("PUBLIC");
        // The parent is the root as read at this moment.
        publicDir.setParent(getRootDirectory());
        publicDir.setStatus(RecordStatus.HIDDEN);
        publicDir.setOwner(0L);
        Directory newPublic = persist(publicDir);
        // A null from persist is passed back as a null id.
        if(newPublic != null) {
            return newPublic.getId();
        } else {
            return null;
        }
    }
}
