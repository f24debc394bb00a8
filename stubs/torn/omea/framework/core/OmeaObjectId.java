/*
 * Stand-in for the designer server framework (outside code that cannot be had): the id of an
 * object in a pool of the designer's metadata.
 */
package torn.omea.framework.core;

import torn.omea.framework.core.std.SimplePool;

public interface OmeaObjectId {

	SimplePool getPool();
}
