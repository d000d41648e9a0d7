/*
 * Extends PersistableModel with getId, the key for locating stored records.
 */
package com.selravan.plus360admin.model;

public interface UpdatableModel extends PersistableModel {
	
	public Object getId();

}
