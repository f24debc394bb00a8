/*
 * Connector that answers every Palio and SQL operation with a fixed empty result. Lookups,
 * collections, queries and factories return null, 0 or false, and every mutator, transaction and
 * lifecycle call returns without effect. Only the constructor does work, passing the URL and
 * properties up to Connector. No state is kept, so calls may come in any order and repeated calls
 * give the same answers. Any caller that reaches this connector must treat null as an absent or
 * empty result.
 */
package palio.connectors;

import groovy.lang.Closure;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import palio.PalioException;
import palio.compiler.PalioCode;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;

/** Class implementing the functionalities related to a connector based on files
 */
public class FilePalioConnector extends Connector implements PalioConnectable
{
	/**
	 * Passes both arguments to Connector unchanged; this class stores nothing of its own.
	 */
	public FilePalioConnector(String URL, Properties properties)
	{
		super(URL, properties);
	}

	
	/**
	 * Holds no resources, so there is nothing to release and it can be called any number of times.
	 */
	public void close()
	{
		
	}
	
	
	/**
	 * Nothing is cached, so it returns at once and never throws.
	 */
	public void refresh() throws PalioException
	{
	}
	
	
	/**
	 * Returns null for any id, including null, so callers cannot tell a missing object from an
	 * existing one.
	 */
	public PObject getObject(Long id) throws PalioException
	{
		return null;
	}


	public PPage getPage(Long id) throws PalioException
	{
		return null;
	}

	
	public PMedia getMedia(Long id) throws PalioException
	{
		return null;
	}


	/**
	 * Returns null rather than an empty collection, so iterating the result directly throws
	 * NullPointerException.
	 */
	public Collection getAllMedia() throws PalioException
	{
		return null;
	}


	public Collection<PObject> getAllObjects() throws PalioException
	{
		return null;
	}

	
	public Collection getAllPages() throws PalioException
	{
		return null;
	}


	public Collection getAllPrivs() throws PalioException
	{
		return null;
	}


	/**
	 * The palioConn argument is ignored, as in every other overload here that takes one.
	 */
	public Collection getAllRoles(Connector palioConn) throws PalioException
	{
		return null;
	}


	public PMimeType getMimeType(Long mimeTypeId) throws PalioException
	{
		return null;
	}


	public PPriv getPriv(Long id) throws PalioException
	{
		return null;
	}
	

	/**
	 * Same as the id overload: null for any name, including an empty one.
	 */
	public PPriv getPriv(String name) throws PalioException
	{
		return null;
	}		


	/**
	 * Returns null, not an empty LinkedList, like the other list getters below.
	 */
	public LinkedList getPrivsList() throws PalioException
	{
		return null;
	}


	/**
	 * Both getRegion overloads return null whatever id, name or connector is passed.
	 */
	public PRegion getRegion(Long id, Connector palioConn) throws PalioException
	{
		return null;
	}
	
	
	public PRegion getRegion(String name, Connector palioConn) throws PalioException
	{
		return null;
	}
	
	
	public PRole getRole(Long id, Connector palioConn) throws PalioException
	{
		return null;
	}

	
	public PRole getRole(String name, Connector palioConn) throws PalioException
	{
		return null;
	}


	public LinkedList getRolePrivs(Long id) throws PalioException
	{
		return null;
	}


	public LinkedList getRolesList() throws PalioException
	{
		return null;
	}


	/**
	 * Returns null for any user id, so no role or region pairs are ever reported.
	 */
	public LinkedList getRolesRegionsForUser(Long userID) throws PalioException
	{
		return null;
	}
	

	public PTreeType getTreeType(Long id) throws PalioException
	{
		return null;
	}


	/**
	 * Returns null, so any session lookup through this connector yields no session.
	 */
	public PSession getSession(Long id, Connector palioConn) throws PalioException
	{
		return null;
	}


	public PUser getUser(Long id, Connector palioConn) throws PalioException
	{
		return null;
	}
	
	
	public PUser getUser(String nick, Connector palioConn) throws PalioException
	{
		return null;
	}	


	public Collection getUsers(Connector palioConn) throws PalioException
	{
		return null;
	}


	/**
	 * Returns null instead of an id; assigning the result to a primitive long throws
	 * NullPointerException, and the same holds for the other getFree...ID methods below.
	 */
	public Long getFreePrivID() throws PalioException
	{
		return null;
	}


	public Long getFreeRegionID() throws PalioException
	{
		return null;
	}


	public Long getFreeRoleID() throws PalioException
	{
		return null;
	}


	public Long getFreeSessionID() throws PalioException
	{
		return null;
	}


	public Long getFreeUserID() throws PalioException
	{
		return null;
	}


	/**
	 * The session id and timestamp are discarded; a later getSession still returns null.
	 */
	public void activateSession(Long id, Date lastActive) throws PalioException
	{
		
	}


	public void addPrivToRole(Long roleID, Long privID) throws PalioException
	{
		
	}


	/**
	 * All four arguments are discarded and no exception is thrown, so the caller cannot tell the
	 * grant had no effect.
	 */
	public void addRoleToUser(Long userID, Long roleID, Long regionID, Date expires) throws PalioException
	{
		
	}


	public void addAccessPrivToPage(Long privID, Long pageID) throws PalioException
	{
		
	}


	public void delAccessPrivFromPage(Long privID, Long pageID) throws PalioException
	{
		
	}


	/**
	 * None of the arguments, including the passwd array, are read or retained; getUser afterwards
	 * still returns null.
	 */
	public void addUser(Long Id, String nick, byte[] passwd, Date created, Date validTo, Long validSessions, Long sessionTimeout) throws PalioException
	{
		
	}


	public void closeSession(PSession s) throws PalioException
	{
		
	}


	/**
	 * Discards its arguments, so getPriv for the same id or name still returns null.
	 */
	public void createPriv(Long id, Long privClassID, String name, String code, String dp) throws PalioException
	{
		
	}
	

	public void createRegion(Long id, String name, String displayName, Long parentID) throws PalioException
	{
		
	}


	/**
	 * Both createRole overloads, with or without parentID, discard their arguments.
	 */
	public void createRole(Long id, String name, String displayName, String description, Long parentID) throws PalioException
	{
		
	}
	

	public void createRole(Long id, String name, String displayName, String description) throws PalioException
	{
		
	}


	public void updateRole(Long roleID, String name, String displayName, String description, Long parentID) throws PalioException
	{
		
	}
	

	/**
	 * Like the other delete methods, succeeds silently whether or not the id exists.
	 */
	public void deletePriv(Long privID) throws PalioException
	{
		
	}
	
	
	public void deleteRegion(Long regionID) throws PalioException
	{
		
	}
	

	public void deleteRole(Long roleID) throws PalioException
	{
		
	}
	

	public void lockUser(Long userID) throws PalioException
	{
		
	}

	
	/**
	 * The media is not stored; getMedia and getAllMedia keep returning null.
	 */
	public void putMedia(PMedia newMedia) throws PalioException
	{
		
	}


	public void putObject(PObject obj) throws PalioException
	{
		
	}
	
	
	public void updateObjectMD5(Long id, String md5) throws PalioException
	{
		
	}


	/**
	 * The session and its parameters are dropped; add and update of a parameter behave the same.
	 */
	public void putSession(PSession s) throws PalioException
	{
		
	}


	public void addSessionParam(PSession s, String name, Object value) throws PalioException
	{
		
	}


	public void updateSessionParam(PSession s, String name, Object value) throws PalioException
	{
		
	}


	public void remPrivFromRole(Long roleID, Long privID) throws PalioException
	{
		
	}


	public void removeRoleFromUser(Long userID, Long roleID, Long regionID) throws PalioException
	{
		
	}


	public void removeUser(Long userID) throws PalioException
	{
		
	}
	
	
	public void setUserSession(PSession s) throws PalioException
	{
		
	}


	public void setSessionRegion(PSession s) throws PalioException
	{
		
	}


	public void unlockUser(Long userID) throws PalioException
	{
		
	}


	public void updateUser(Long userID, String nick, Object nickValue) throws PalioException
	{
		
	}


	public void visitingPage(Long pageID, Long regionID, Date lastVisit) throws PalioException
	{
		
	}


	/**
	 * Returns null instead of a Properties object, so reading a key from the result throws
	 * NullPointerException.
	 */
	public Properties loadConfig() throws PalioException
	{
		return null;
	}


	/**
	 * Both maps are left exactly as passed; no connectors are added to either.
	 */
	public void loadConnectors(Map<String, Connector> map1, Map<String, Connector> map2) throws PalioException
	{
		
	}


	/**
	 * Returns null for any name, and setConfig below keeps nothing, so a value just set is never
	 * read back.
	 */
	public String getConfig(String configName) throws PalioException
	{
		return null;
	}


	public void setConfig(String key, String value) throws PalioException
	{
		
	}


	/**
	 * The given properties are not read.
	 */
	public void updateDatabase(Properties properties) throws PalioException
	{
		
	}
	
	
	/**
	 * Every read overload that returns a LinkedList returns null, whatever the query text,
	 * parameters or paging values.
	 */
	public LinkedList read(String selectQuery) throws PalioException
	{
		return null;
	}
	
	
	public LinkedList read(String selectQuery, Object[] params) throws PalioException
	{
		return null;
	}


	public LinkedList read(String selectQuery, Object[] params, Object[] inTypeParams) throws PalioException
	{
		return null;
	}


	public LinkedList read(String selectQuery, Long startRow, Integer rowSpan, String rowCountParamName) throws PalioException
	{
		return null;
	}


	public LinkedList read(String selectQuery, Object[] params, Long startRow, Integer rowSpan, String rowCountParamName) throws PalioException
	{
		return null;
	}


	public LinkedList read(String selectQuery, Object[] params, Object[] inTypeParams, Long startRow, Long rowSpan, String rowCountParamName) throws PalioException
	{
		return null;
	}


	public LinkedList read(String selectQuery, Object[] params, Object[] inTypeParams, Long startRow, Integer rowSpan, String rowCountParamName) throws PalioException
	{
		return null;
	}


	/**
	 * This overload takes primitive startRow and rowSpan, so it is picked for unboxed arguments;
	 * it still returns null.
	 */
	public LinkedList read(String selectQuery, Object[] params, Object[] inTypeParams, long startRow, int rowSpan, String rowCountParamName) throws PalioException
	{
		return null;
	}
	
	
	/**
	 * Every readAsMaps overload returns null rather than a list of row maps.
	 */
	public LinkedList readAsMaps(String selectQuery) throws PalioException
	{
		return null;
	}
	
	
	public LinkedList readAsMaps(String selectQuery, Object[] params) throws PalioException
	{
		return null;
	}


	public LinkedList readAsMaps(String selectQuery, Object[] params, Object[] inTypeParams) throws PalioException
	{
		return null;
	}


	public LinkedList readAsMaps(String selectQuery, Long startRow, Integer rowSpan, String rowCountParamName) throws PalioException
	{
		return null;
	}


	public LinkedList readAsMaps(String selectQuery, Object[] params, Long startRow, Integer rowSpan, String rowCountParamName) throws PalioException
	{
		return null;
	}


	public LinkedList readAsMaps(String selectQuery, Object[] params, Object[] inTypeParams, Long startRow, Long rowSpan, String rowCountParamName) throws PalioException
	{
		return null;
	}


	public LinkedList readAsMaps(String selectQuery, Object[] params, Object[] inTypeParams, Long startRow, Integer rowSpan, String rowCountParamName) throws PalioException
	{
		return null;
	}


	/**
	 * The PalioCode is never executed, because no rows are produced; the same holds for each
	 * PalioCode overload below.
	 */
	public void read(String rowItem, String selectQuery, PalioCode code) throws PalioException
	{
		
	}


	public void read(String rowItem, String selectQuery, Object[] params, PalioCode code) throws PalioException
	{
		
	}


	public void read(String rowItem, String selectQuery, Object[] params, Object[] inTypeParams, PalioCode code) throws PalioException
	{
		
	}


	public void read(String rowItem, String selectQuery, Long startRow, Integer rowSpan, PalioCode code) throws PalioException
	{
		
	}


	public void read(String rowItem, String selectQuery, Object[] params, Long startRow, Integer rowSpan, PalioCode code) throws PalioException
	{
		
	}


	public void read(String rowItem, String selectQuery, Object[] params, Object[] inTypeParams, Long startRow, Long rowSpan, PalioCode code) throws PalioException
	{
		
	}


	/**
	 * The closure is never called; each Closure overload below behaves the same.
	 */
	public void read(String selectQuery, Closure code) throws PalioException
	{
		
	}


	public void read(String selectQuery, Object[] inParams, Closure code) throws PalioException
	{
		
	}


	public void read(String selectQuery, Object[] inParams, Object[] inTypeParams, Closure code) throws PalioException
	{
		
	}


	public void read(String selectQuery, Long startRow, Integer rowSpan, Closure code) throws PalioException
	{
		
	}


	public void read(String selectQuery, Object[] inParams, Long startRow, Integer rowSpan, Closure code) throws PalioException
	{
		
	}


	public void read(String selectQuery, Object[] inParams, Object[] inTypeParams, Long startRow, Long rowSpan, Closure code) throws PalioException
	{
		
	}


	/**
	 * The handler is never invoked and 0 is returned for any query and parameters.
	 */
	public int fastRead(SQLConnectable.QueryReader handler, String selectQuery, Object... inParams) throws PalioException
	{
		return 0;
	}


	/**
	 * Same as fastRead: the handler gets no rows and the result is 0.
	 */
	public int read(SQLConnectable.QueryReader handler, String selectQuery, Object... inParams) throws PalioException
	{
		return 0;
	}

	
	/**
	 * Returns null, not an empty array, for any query.
	 */
	public Object[] readLine(String selectQuery) throws PalioException
	{
		return null;
	}
	
	
	public Object[] readLine(String selectQuery, Object[] params) throws PalioException
	{
		return null;
	}

	
	public Object[] readLine(String selectQuery, Object[] params, Object[] inTypeParams) throws PalioException
	{
		return null;
	}
	
	
	/**
	 * Returns null for any query, so reading a column from the result throws NullPointerException.
	 */
	public HashMap readLineAsMap(String selectQuery) throws PalioException
	{
		return null;
	}

	
	public HashMap readLineAsMap(String selectQuery, Object[] params) throws PalioException
	{
		return null;
	}
	
	
	public HashMap readLineAsMap(String selectQuery, Object[] params, Object[] inTypeParams) throws PalioException
	{
		return null;
	}
	
	
	/**
	 * Returns null instead of a count; unboxing it to int throws NullPointerException.
	 */
	public Integer write(String writeQuery) throws PalioException
	{
		return null;
	}
	
	
	public Integer write(String writeQuery, Object[] params) throws PalioException
	{
		return null;
	}


	/**
	 * Returns null rather than one count per query in the array.
	 */
	public Integer[] write(Object[] writeQueries) throws PalioException
	{
		return null;
	}


	/**
	 * Returns null; the statement and both parameter arrays are not read.
	 */
	public Object[] executePL_SQL(String plsql, Object[] params, Object[] inTypeParams) throws PalioException
	{
		return null;
	}
	
	
	/**
	 * Returns null whatever function name or resultType is given.
	 */
	public Object executeFunction(String functionName, Object[] params, String resultType) throws PalioException
	{
		return null;
	}


	public Object[] executeProcedure(String procedureName, Object[] params, Object[] resultTypes) throws PalioException
	{
		return null;
	}


	/**
	 * Transaction calls change nothing, so commit and rollback have no effect on earlier writes.
	 */
	public void transactionStart() throws PalioException
	{
		
	}


	public void transactionStop() throws PalioException
	{
		
	}


	public void commit() throws PalioException
	{
		
	}


	public void rollback() throws PalioException
	{
		
	}


	/**
	 * Always false.
	 */
	public boolean isTransaction()
	{
		return false;
	}


	/**
	 * Also always false, so this and isTransaction are never true together or complementary.
	 */
	public boolean isNoTransaction()
	{
		return false;
	}


	/**
	 * The value is discarded; both writeLob overloads behave the same.
	 */
	public void writeLob(String updateQuery, Object value) throws PalioException
	{
		
	}


	public void writeLob(String updateQuery, Object[] params, Object value) throws PalioException
	{
		
	}


	/**
	 * Returns null for any sequence name rather than a next value.
	 */
	public Long getSequence(String sequenceName) throws PalioException
	{
		return null;
	}


	/**
	 * Returns null; there is no JDBC connection to take metadata from.
	 */
	public DatabaseMetaData getMetaData() throws PalioException
	{
		return null;
	}


	public ResultSet getResultSet() throws PalioException
	{
		return null;
	}


	/**
	 * Returns null, as getResultSet does above.
	 */
	public ResultSetMetaData getResultSetMetaData() throws PalioException
	{
		return null;
	}


	/**
	 * Reports type code 0; HibernateConnector in this document reports 6.
	 */
	public int getType()
	{
		return 0;
	}


	/**
	 * Always false.
	 */
	public boolean needWriteLob() throws PalioException
	{
		return false;
	}


	/**
	 * Nothing is created or installed, and since no exception is declared the caller always sees
	 * success.
	 */
	public void createOrUpdateDatabaseForModule(boolean needModuleInstall,
			String moduleName, String moduleVersion,
			AutomaticScriptFactory asf)
	{
	}
}
