/*
 * Declares what a connector holding the server's own tables must offer: reading rows as a list, as
 * one row or as a stream to a handler, writing, and getting sequence values.
 */
package palio.connectors;

import java.util.LinkedList;

import palio.PalioException;

/**
 * A connector that holds the server's own tables.
 */
public interface PalioConnectable {

	LinkedList read(String selectQuery) throws PalioException;

	LinkedList read(String selectQuery, Object[] params) throws PalioException;

	Object[] readLine(String selectQuery, Object[] params, Object[] inTypeParams) throws PalioException;

	int fastRead(SQLConnectable.QueryReader handler, String selectQuery, Object... inParams) throws PalioException;

	Integer write(String writeQuery, Object[] params) throws PalioException;

	Long getSequence(String sequenceName) throws PalioException;
}
