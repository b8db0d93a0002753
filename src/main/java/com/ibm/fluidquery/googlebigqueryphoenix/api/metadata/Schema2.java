/*
 * Schema under a MetaPackage catalog that holds its tables and object definitions, each as an
 * array plus a name map. Tables must be supplied through setTables before any table getter is
 * used. Object definitions load lazily: every object getter calls loadObjects while the array is
 * null, and that runs the Runnable from setLoader at most once. The enabled and stale flags are
 * plain state that callers set and read.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A schema within a catalog, holding its tables and lazily loaded object
 * definitions.
 */
public class Schema2 extends FieldKey
{
	static String footprint="$Revision$";
	final DatabaseMetadata database;
	final MetaPackage catalog;
	private TableMetadata[] tables;
	private HashMap<String, TableMetadata> tablesByName;
    private ObjectDef[] objects;
    private HashMap<String,ObjectDef> objectsByName;
    boolean enabled;
	boolean stale;
	private Runnable loader;
	
	public Schema2(DatabaseMetadata database, MetaPackage catalog, 
			boolean enabled)
	{
		this.database = database;
		this.catalog = catalog;
		this.enabled = enabled;
	}
	
	public void setStale(boolean stale)
	{
		this.stale = stale;
	}
	
	public boolean isStale()
	{
		return stale;
	}
	
	public void setTables(ArrayList<TableMetadata> list)
	{
		int count=list.size();
		// The map is sized 30 above the table count. If two tables share a name, the later one
		// replaces the earlier one in the map.
		this.tablesByName = new HashMap<String, TableMetadata>(count+30);
		this.tables = new TableMetadata[count];
		// toArray fills the preallocated array in list order, so getTable(i) returns the list's
		// element i.
		list.toArray(this.tables);
		for (int i=0; i<count; i++)
		{
			TableMetadata table = tables[i];
			this.tablesByName.put(table.getName(), table);
		}
	}
	
	public DatabaseMetadata getDatabase()
	{
		return database;
	}
	
	public int getTableCount()
	{
		return tables.length;
	}
	
	public TableMetadata getTable(int row)
	{
		return tables[row];
	}

	public TableMetadata getTableByName(String name)
	{
		return tablesByName.get(name);
	}

	public TableMetadata[] getTables()
	{
		return tables;
	}

	public void setObjects(List<ObjectDef> list)
	{
		int count=list.size();
		this.objectsByName = new HashMap<String, ObjectDef>(count+30);
		this.objects = new ObjectDef[count];
		list.toArray(this.objects);
		for (int i=0; i<count; i++)
		{
			ObjectDef object = objects[i];
			this.objectsByName.put(object.getName(), object);
		}
	}
	
	public int getObjectCount()
	{
		if (objects==null)
			loadObjects();
		return objects.length;
	}
	
	public ObjectDef getObject(int row)
	{
		if (objects==null)
			loadObjects();
		return objects[row];
	}

	public ObjectDef getObjectByName(String name)
	{
		if (objects==null)
			loadObjects();
		return objectsByName.get(name);
	}

	public void setLoader(Runnable loader)
	{
		this.loader = loader;
	}
	
	private void loadObjects()
	{
		if (loader!=null)
		{
			// The field is cleared before the loader runs. So a loader that reads objects itself
			// re-enters loadObjects, finds no loader, and gets the empty fallback instead of
			// recursing.
			Runnable load = loader;
			loader = null;
			load.run();
		}
		// If the loader never calls setObjects, an empty array and an empty map stop later
		// calls from loading again.
		if (objects==null)
		{
			objects = new ObjectDef[0];
			objectsByName = new HashMap<String, ObjectDef>();
		}
	}
	
	public MetaPackage getCatalog()
	{
		return catalog;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean on)
	{
		enabled = on;
	}

	@Override
	public String toString() 
	{
		// The result is the schema name followed by its catalog's name in parentheses, for example
		// "sales (main)".
		return name+" ("+catalog.name+')';
	}
}
