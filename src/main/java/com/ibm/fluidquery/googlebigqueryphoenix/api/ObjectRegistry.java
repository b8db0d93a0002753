package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaItem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPackage;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ZephyrDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ZephyrTable;

import java.util.Iterator;
import java.util.Map;

/**
 * A package of tables whose concrete table class depends on the kind of driver.
 */
public class ObjectRegistry extends MetaPackage {

	protected final AbstractSqlDriver connection;
	
	public ObjectRegistry(XmlConnectionMetadata metadata) {
		super(metadata);
		connection = metadata.getDriver();
	}

	public ColumnFactory createFactory() {
		// A ZephyrDriver connection gets ZephyrTable instances and any other driver gets plain
		// ColumnFactory instances.
		if(connection instanceof ZephyrDriver)
			return new ZephyrTable(this);
		else
			return new ColumnFactory(this);
	}

	@Override
	public MetaObject createObject() { return createFactory(); }

	@Override
	public MetaObject copyObject(MetaObject table, MetaItem parent) {
		// The source table is not used; the copy is a fresh, empty table of the kind that suits
		// the driver.
		if(connection instanceof ZephyrDriver)
			return new ZephyrTable(this);
		else
			return new ColumnFactory(this);
	}
	
	public AbstractSqlDriver getConnection() { return connection; }
	
	/**
	 * Removes the object with exactly the given name from the package.
	 * @param name name
	 * @return removed object, if any
	 */
	public Object removeByName(String name) {
		return takeByName(name, false);
	}
	
	/**
	 * Removes the first object with a matching name from the package. If ignoreCase is true, names are matched ignoring case.
	 * @param name name
	 * @param ignoreCase if true, perform case-insensitive match
	 * @return removed object, if any
	 */
	public Object takeByName(String name, boolean ignoreCase) {
		MetaObject v = null;
		if(!ignoreCase) {
			// An exact match is looked up directly; when the name is absent, v stays null and
			// nothing is removed.
			v = objectsByName.get(name);
			objectsByName.remove(name);
		} else {
			Iterator<Map.Entry<String,MetaObject>> i = objectsByName.entrySet().iterator();
			// Case-insensitive matching scans the entries and stops at the first match, so if
			// names differ only by case, which one is taken depends on map iteration order.
			while(v==null && i.hasNext()) {
				Map.Entry<String,MetaObject> p = i.next();
				if(p.getKey().equalsIgnoreCase(name)) {
					v = p.getValue();
					i.remove();
				}
			}
		}
		// The object is also removed from the ordered object list so that the two collections stay
		// consistent.
		if(v!=null) objects.remove(v);
		return v;
	}
	
	public boolean containsIgnoreCase(String name) {
		for(String s : objectsByName.keySet())
			if(s.equalsIgnoreCase(name)) return true;
		return false;
	}
	
}
