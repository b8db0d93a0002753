package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;

/**
 * A schema package that owns a list of objects plus a name index built on first use. It reads and
 * writes its objects as XML and resolves their links.
 */
public abstract class MetaPackage extends FieldKey {


   /**
    * Pointer to the native database defined on the root schema.
    */
   protected AbstractMetaDatabase database;

   /**
    * List of native objects defined in this package.
    */
   protected ArrayList<MetaObject> objects;

   /**
    * Map of native objects by name.
    */
   protected HashMap<String, MetaObject> objectsByName;

   /**
    * Flags that indicate bit-mapped attributes of the object including write permissions.
    */
   private int flags= 0x60;

   
   /**
    * Construct a schema node.
    *
    * @param database Database context
    */
   protected MetaPackage(AbstractMetaDatabase database) {
     
      this.database = database;
      // objectsByName is left null until the first add. The code that reads it must handle null,
      // as findObject does. renameObject does not, so it assumes at least one object has already
      // been added.
      objects = new ArrayList<MetaObject>();
   }

   /**
    * Get the enclosing/owning adapter
    */
   public AbstractMetaDatabase getDatabase() {
      return database;
   }

   /**
    * Indicate that this package is the default package for the enclosing native context.
    */
   public boolean isDefault() {
      return (flags & 0x20) != 0;
   }

   /**
    * Set the default indication on this object.
    *
    * @param value - True to mark this object as the database default object, false ro clear the
    *        indication.
    */
   public void setDefault(boolean value) {
      flags = (flags & ~0x20) | (value ? 0x20 : 0);
   }

   /**
    * Set the modified status of the object to modified or not modified.
    */
   public void setModified(boolean value) {
      flags = (flags & ~0x40) | (value ? 0x40 : 0);
   }

   /**
    * Probe to determine whether this object was modified. It is reset to false whenever the package is read from XML.
    */
   public boolean isModified() {
      return (flags & 0x40) != 0;
   }

   /**
    * Factory method for creating an object instance.
    *
    * @return A new instantiation of the object.
    */
   public abstract MetaObject createObject();

   /**
    * Create a new object by cloning an existing object.
    *
    * @param object
    *           The source object that is being cloned to a duplicate into this schema instance.
    * @param owner The field that will own the cloned object (for complex-typed fields) or null to specify this package
    *          as the owner schema
    * @return A pointer to the newly cloned object.
    */
   public abstract MetaObject copyObject(MetaObject object, MetaItem owner);

   /**
    * Read metadata attributes for packages schema nodes.
    *
    */
   protected void readXml(XMLStreamReader xs) throws XMLStreamException {

      // Mark this package as not modified
      flags = (flags & ~0x40);

      this.name = xs.getAttributeValue(null, "name");

      // The default for isDefault comes from the database's current package, which writeXml also
      // compares against. Reading this package's own value would depend on that package having
      // been set before this one.
      setDefault(readBooleanAttribute(xs, null, "isDefault", database.currentPackage.isDefault()));

      ArrayList<MetaObject> addedObjects = new ArrayList<MetaObject>();
      for (int event = xs.next(); event != XMLEvent.END_ELEMENT; event = xs.next()) {

         switch (event) {
            case XMLEvent.START_ELEMENT:

               // Only Object elements are allowed inside a Package.
               requireElement(xs, "Object");

               MetaObject object = createObject();
               object.readXml(xs);
               addedObjects.add(object);
         }
      }
      // Objects are registered only after the whole package has been read. A name that appears
      // twice keeps both entries in the list, but the map holds only the last one.
      addObjects(addedObjects);
   }

   /**
    * Write out the package schema node.
    *
    * @param xs The XML stream writer.
    * @throws XMLStreamException
    */
   void writeXml(XMLStreamWriter xs) throws XMLStreamException {
      xs.writeStartElement("Package");
      xs.writeAttribute("name", name);
      if (isDefault() != database.currentPackage.isDefault())
         xs.writeAttribute("isDefault", Boolean.toString(isDefault()));

      // Write package subtype attributes
      writeExtras(xs);

      // Write all objects.
      for (MetaObject object : objects)
         object.writeXml(xs);

      xs.writeEndElement();
   }

   /**
    * Hook called by {@link MetaPackage#writeXml(XMLStreamWriter) MetaPackage.writeXml()} to write subtype-specific
    * attributes. Does nothing by default.
    * 
    * @param xs Open output stream
    * @throws XMLStreamException Thrown by the stream layers
    */
   protected void writeExtras(XMLStreamWriter xs) throws XMLStreamException {
   }

   public int getObjectCount() {
      return objects.size();
   }

   public List<MetaObject> getObjectList() {
      return objects;
   }

   public MetaObject getObject(int index) {
      return objects.get(index);
   }

   /**
    * Add a list of objects to the package.
    *
    * @param list List of objects
    */
   public void addObjects(List<? extends MetaObject> list) {
      MetaObject object;
      if (null == objectsByName) {
         objectsByName = new HashMap<String, MetaObject>();
      }

      for (MetaObject element : list) {
         object = element;
         objects.add(object);
         objectsByName.put(object.getName(), object);
      }
   }

   /**
    * Add an object to the list.
    *
    * @param object Object to add.
    */
   public void addObject(MetaObject object) {

      if (objectsByName == null) {
         objectsByName = new HashMap<String, MetaObject>();
      }
      objects.add(object);
      objectsByName.put(object.getName(), object);
   }

   public MetaObject findObject(String objectName) {

      if (objectsByName == null) {
         return null;
      }

      return objectsByName.get(objectName);
   }

   public void renameObject(MetaObject object, String newName) {
      // The old name is removed before the rename and the new name added after, so the map key
      // always matches the object's current name.
      objectsByName.remove(object.name);
      object.setName(newName);
      objectsByName.put(object.name, object);

   }

   /**
    * Initialize a list of schema objects by invoking each objects post initialize method.
    *
    * @param context Request context that controls this operation
    * @throws PhoenixException Thrown by the objects
    */
   void initialize(RequestContext context) {

      // Every object must resolve its own links before the cross-check below. A child link can
      // only be checked against a parent link that has already survived resolution on the other
      // object.
      int count= objects.size();
      for (int i = 0; i < count; ++i) {
         objects.get(i).initialize(context);
      }

      // Children are parented from the opposite end, so we need to prune
      // orphan objects after we know all of the relationships have been processed.
      AsyncLogBuilder l = getDatabase().nativeContext.getLogger();
      for (int i = 0; i < count; ++i) {
         MetaObject object= objects.get(i);
         int childCount = object.getChildCount();
         ArrayList<ChildLink> removals= null;
         for (int j= 0; j < childCount; ++j) {
            ChildLink child = object.getChild(j);
            // The child's key part and part are passed in swapped order, because the matching
            // parent on the other object describes the same relationship from the opposite side.
            MetaParent parent= child.getChildObject().findParent(child.getFirstKeyPart(), object, child.getFirstPart());
            if (parent == null) {
               if (removals == null) {
                  removals= new ArrayList<ChildLink>();
               }
               removals.add(child);
               if (l.isTraceEnabled()) {
                  l.withName("Ignoring relationship");
                  l.withPair("childRelationship", child.getName());
                  l.withPair("parentObject", object.getName());
                  l.log(Level.FINEST, "MetaNative.initialize");
               }
            }
         }
         if (removals != null) {
            // Removal happens after the loop, so childCount and the indices stay valid while it
            // runs.
            object.removeChildren(removals);
         }
      }
   }

   @Override
   public String toString() {
     return isDefault() ? name + " (default)" : name;
   }
}
