/*
 * Write modes for one node; under replicate, the node's op attribute decides.
 */
package emds.epi.impl.adapter.ldap;

public enum OperationType
{
	replicate,
	modify,
	add,
	delete,
	rename
}
