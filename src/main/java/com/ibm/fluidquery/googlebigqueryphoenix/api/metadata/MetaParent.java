package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

/**
 * A link from this object to a parent container. keyParts (inherited) holds the local fields, and
 * keyFields holds the matching key fields in the parent, which are filled in by resolve.
 */
public class MetaParent extends KeyedItem {
   
   static String footprint = "$Revision$";
   
   
   /**
    * Container (object or complex field) that is the target of this parent reference.
    */
   private MemberContainer owner;
   
   /**
    * Pointer to the parent key field. This may point to a primary key field of any table that contains
    * this reference.
    */
   private final AbstractField[] keyFields;
   
   /**
    * This flag is not set anywhere in this class.
    */
   protected boolean resolved;
   

   /**
    * Complex-type parent reference path name.
    */
   protected MetaPath parentComplexPath;

   /**
    * Name of the parent object.
    */
   protected String parentObjectName;

   /**
    * Name of the parent relation parent package.
    */
   protected String parentPackageName;
   
   
   /**
    * Path name describing the parent key of this reference.
    */
   protected final MetaPath parentKeyPaths[];


   /**
    * Create a parent reference from the specified child object.
    *
    * @param child   - The child object that is the origin of this parent reference structure.
    * @param keyParts - The number of key parts.
    */
   public MetaParent(MetaObject child, int keyParts) {
      
      // keyParts sets the length of both arrays. KeyPart elements beyond that count overflow the
      // arrays.
      super(child, keyParts);
      
      // Initialize the path reference
      parentKeyPaths= new MetaPath[keyParts];
      
      // Initialize the array objects associated with this parent field.
      keyFields= new AbstractField[keyParts];
   }

   /**
    * Reads the parent attributes from the input stream.
    *
    * @param xs - The input xml stream positioned on this parent object.
    */
   
   @Override
   protected void readAttributes(XMLStreamReader xs) throws XMLStreamException {
      
      // Read common attributes
      super.readAttributes(xs);

      // read the attributes from the parent
      parentComplexPath = MetaPath.fromString(xs.getAttributeValue(null, "parentComplex"));
      // An attribute that is absent gives null. A null package name later means the child's own
      // package.
      parentObjectName = MetaPath.unescape(xs.getAttributeValue(null, "parentObject"));
      parentPackageName = MetaPath.unescape(xs.getAttributeValue(null, "parentPackage"));
     
      int i= 0;
      for (int event= xs.next(); event != XMLEvent.END_ELEMENT; event = xs.next()) {
         switch (event) {
            case XMLEvent.START_ELEMENT:
               // Each KeyPart fills the next slot in order, so the order of the elements is the
               // order of the key parts.
               xs.require(XMLEvent.START_ELEMENT, null, "KeyPart");
               
               readKeyPart(xs, i);
               ++i;
         }
      }
   }
   
   protected void readKeyPart(XMLStreamReader xs, int index) throws XMLStreamException {
      MetaPath field = MetaPath.fromString(xs.getAttributeValue(null, "path"));
      MetaPath parent= MetaPath.fromString(xs.getAttributeValue(null, "parentKeyPath"));
      // The local field path is resolved at once against the child table. The parent key path is
      // only stored here, because the parent object may not be loaded yet.
      keyParts[index]= (AbstractField) field.resolve(this.parent.getTable(), false);
      parentKeyPaths[index]= parent;
      
      // Pop to the end of this node
      for (int code= xs.getEventType(); code != XMLStreamConstants.END_ELEMENT; code = xs.next());
   }

   /**
    * Write this parent relationship to the passed stream object.
    * 
    * @param xs The XML stream writer object
    * @throws XMLStreamException Thrown by the writing methods
    */
   @Override
   void writeXml(XMLStreamWriter xs) throws XMLStreamException {
      
      // Set the element name
      xs.writeStartElement("Parent");
      
      // Write the name attribute
      super.writeXml(xs);
      
      // Write the relation-target (parent) object name
      xs.writeAttribute("parentObject", MetaPath.escape(owner.getTable().name));
      
      // If we are in a complex, write the full path of the parent complex, not just the container
      // object
      if (owner instanceof ComplexField)
         xs.writeAttribute("parentComplex", ((ComplexField) owner).dataType.toPlainString());
      
      // Write the package name for the target
      xs.writeAttribute("parentPackage", MetaPath.escape(owner.getTable().getPackage().name));
      
      // Write the referent fields
      for (int index = 0; index < keyParts.length; ++index) {
         
         // First write out the name of the key field
         xs.writeEmptyElement("KeyPart");       // We write each parent reference as an empty element
         
         // Write the path for this source field
         xs.writeAttribute("path", keyParts[index].dataType.toPlainString());
         
         // Write the the path for the parent field
         xs.writeAttribute("parentKeyPath", parentKeyPaths[index].toPlainString());
      }
      // Closes the Parent element. Each KeyPart was written as an empty element and needs no end
      // tag.
      xs.writeEndElement();
   }
   
   /**
    * Get the associated complex field for the key of a parent in a nested object.
    * @return complex field, or null if this is top level parent
    */
   public ComplexField getParentComplex() {
      // When the owner is a ComplexField, the link targets a nested structure rather than a
      // top-level object.
      return owner instanceof ComplexField ? (ComplexField) owner : null;
   }
   
   /**
    * Get the target object of a parent relation.
    *
    * @return Target object or {@code null}
    */
   public MetaObject getParentObject() {
      return owner.getTable();
   }

   /**
    * Get the package that contains the parent object.
    */
   public MetaPackage getParentPackage() {
      return owner.getTable().schema;
   }

   /**
    * Get the first key field in the parent that this relationship refers to.
    */
   public AbstractField getKeyField() {
      // Returns null until resolve succeeds.
      return keyFields[0];
   }
   
   /**
    * Get the key field at the specified index.
    */
   public AbstractField getKeyFieldAt(int index) {
      return keyFields[index];
   }

   /**
    * Sets the path name that references the target object for this relationship.
    *
    * @param objectName Name of the target object for the reference
    * @param pathName Path name that references the parent object from the locus defined by {@code objectName}
    */
   public void setParentObjectPath(String objectName, MetaPath pathName) {
      this.parentComplexPath = pathName;
      this.parentObjectName = objectName;
   }
   
   /**
    * Sets the name of the object target for this relationship.
    *
    * @param objectName Name of the target object for the reference
    */
   public void setParentObjectName(String objectName) {
      // Clearing the complex path makes resolve treat the target as a plain object.
      this.parentComplexPath = null;
      this.parentObjectName = objectName;
   }
   
   /**
    * Sets the name of the package that contains the parent object.
    * 
    * @param pkgName The name of the package that contains the parent relationship target.
    */
   public void setParentPackageName(String pkgName) {
      this.parentPackageName = pkgName;
   }
   
   /**
    * Sets the path name that references the parent key for this relationship.
    *
    * @param keyIndex Zero-based index of the parent key in the parents key array.
    * @param refName Path reference to the rype/parent key within the target parent object.
    */
   public void setParentKeyPath(int keyIndex, MetaPath refName) {
      this.parentKeyPaths[keyIndex] = refName;
   }
   
   /**
    * Sets the path name reference that references a key field in the parent that this relationship refers to.
    * 
    * @param keyIndex Zero-based index of the parent key in the parents key array.
    * @param name Name of the key field in the parent object.
    */
   public void setParentKeyPathName(int keyIndex, String name) {
      // A plain name becomes a single-segment path with the simple ordinal.
      parentKeyPaths[keyIndex]= new MetaPath(name, SqlType.simpleOrdinal);
   }
   
   /**
    * Sets the owner (target object or complex parent) of this reference.
    *
    * @param field The container that owns this reference.
    */
   public void setOwner(MemberContainer field) {
      this.owner= field;
   }

   /**
    * Sets the key field in the parent object that this relationship refers to.
    *
    * @param keyIndex Zero-based index of the parent key in the parents key array.
    * @param field Name of the key field in the parent object.
    */
   public void setKeyField(int keyIndex, AbstractField field) {
      this.keyFields[keyIndex] = field;
   }

   /**
    * Resolve the parent relationships, if possible.
    *
    * @return true if the parent was resovled, otherwise false.
    */
   boolean resolve(BaseAdapter stat) {

      AbstractMetaDatabase database= parent.getTable().getDatabase();

      // Locate the parent object package
      MetaPackage schema;
      // With no package name, the parent is looked up in the child's own package.
      if (parentPackageName == null)
         schema= parent.getTable().schema;
      else
         schema= database.findPackage(parentPackageName);
      if (schema == null)
         return false;
      
      // Retrieve the object data fields that define the parent relationship
      MetaObject parentObject;
      
      // Determine whether the parent reference is a simple object or complex parent
      if (parentComplexPath == null) {
         parentObject= schema.findObject(parentObjectName);
         // owner becomes null when the object is not found, and the check below then reports
         // failure.
         owner= parentObject;
      }
      else {
         parentObject= schema.findObject(parentObjectName);
         // The complex path is resolved inside the found object. A missing parentObject is passed
         // to resolve as it stands.
         owner= (MemberContainer) parentComplexPath.resolve(parentObject, false);
      }
      if (owner == null)
         return false;
      
      // Key fields are resolved against the top-level parent object, even when the owner is a
      // complex field. Any key that fails makes the whole link unresolved, and the key fields
      // already filled stay set.
      for (int index= 0; index < parentKeyPaths.length; ++index) {
         keyFields[index] = (AbstractField) parentKeyPaths[index].resolve(parentObject, false);
         if (keyFields[index] == null)
            return false;
      }
      return true;
   }
}
