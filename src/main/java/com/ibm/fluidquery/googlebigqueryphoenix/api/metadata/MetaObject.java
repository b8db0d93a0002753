package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.FieldRef;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.StructType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.schematool.XmlText;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

/**
 * Describes one table-like schema object: its permission and state bits, its fields kept both in
 * order and by name, and the child and parent links that start from it.
 */
public abstract class MetaObject extends FieldKey implements StructType, MemberContainer {

   
	static String footprint = "$Revision$";
	
   
   /**
    * Pointer to database schema that owns this object.
    */
   protected MetaPackage  schema;
  
   
   /**
    * Table type defaults to TABLE (see {@link TableType#TABLE}
    */
   protected TableType tableType;
  

   /**
    * Flags that indicate bit-mapped attributes of the object including write permissions.
    */
   protected int flags = 0x4F;
   
  
   /**
    * Label associated with the object (a commonly used brief description).
    */
   protected String label;
   
  
   /**
    * Remarks associated with the object
    */
   protected String remark;

   /**
    * Name of the primary table for the object.
    */
   protected String primaryTableName;

   /**
    * Denormalization of the fields.
    */
   private final  ArrayList<MetaItem> fields;
   /**
    * Name index over the same MetaItem instances as the fields list. Every add, remove and replace
    * must update both collections, or name lookups and positional lookups will disagree.
    */
   private final  HashMap<String, MetaItem> fieldsByName;

   
   /**
    * An array containing primary/foreign key pairs for child links originating from this object.
    */
   protected final ArrayList<ChildLink> children;    
 
   
   /**
    * An array containing primary/foreign key pairs for parent links originating from this object.
    */
   protected final ArrayList<MetaParent> parents;   
   

   /**
    * Constructor to instantiate a Phoenix table controller object.
    * 
    * @param pkg - Pointer to the owning schema
    */
   public MetaObject(MetaPackage pkg) {
      schema= pkg;
      parents = new ArrayList<MetaParent>();
      children = new ArrayList<ChildLink>();
      fields = new ArrayList<MetaItem>();
      fieldsByName= new HashMap<String, MetaItem>();
      primaryTableName = null;
      tableType = TableType.TABLE;  //default to Table
   }
   
   /**
    * Get the enclosing/owning adapter
    */
   public AbstractMetaDatabase getDatabase() {
      return schema.getDatabase();
   }
   
   /**
    * Get the enclosing/owning schema
    * @return schema
    */
   public MetaPackage getPackage() {
      return schema;
   }

   /**
    * Gets this object as a table.
    * 
    * @return This object.
    */
   @Override
   public MetaObject getTable() {
      return this;
   }

   /**
    * Sets {@code modified} status to {@code true} or {@code false}.
    */
   public void setModified(boolean value) {
      // Clears bit 0x40 and then ORs it back in only when value is true, so the other bits are
      // kept. All the bit setters in this class follow the same pattern.
      flags = (flags & ~0x40) | (value ? 0x40 : 0);
   }

   /**
    * Indicates whether the table has been modified or not.
    * @return {@code true} if the table has been modified, {@code false} otherwise.
    */
   public boolean isModified() {
      return (flags & 0x40) != 0;
   }

   /**
    * Set "optimize-in" attribute status.
    */
   public void setOptimizeIn(boolean value) {
      flags = (flags & ~0x80) | (value ? 0x80 : 0);
   }

   /**
    * Indicates whether or not "optimize-in" is enabled on this object.
    *
    * @return {@code true} if optimizeIn is enabled.
    */
   public boolean isOptimizeIn() {
      return (flags & 0x80) != 0;
   }

   /**
    * Lock/unlock the object.
    */
   public void setLocked(boolean value) {
      flags = (flags & ~0x400) | (value ? 0x400 : 0);
   }

   /**
    * Test lock status.
    */
   public boolean isLocked() {
      return (flags & 0x400) != 0;
   }

   /**
    * Indicates this object is not locked.
    * @return {@code true} if it is unlocked.
    */
   public boolean isUnlocked() {
      return (flags & 0x400) == 0;
   }

   public void setMustReplace(boolean value) {
      flags = (flags & ~0x100) | (value ? 0x100 : 0);
   }

   public boolean isMustReplace() {
      return (flags & 0x100) != 0;
   }
    
   public boolean isDataPage() {
      return (flags & 0x200) != 0;
   }
    
   public void setDataPage(boolean value) {
      flags = (flags & ~0x200) | (value ? 0x200 : 0);
   }

   /**
    * Factory method for creating simple field.
    *  
    * @return A new instantiation of the field object.
    */
   public abstract AbstractField createSimpleField(MemberContainer parent, String nativeType);   

   /**
    * Factory method for creating complex field.
    *  
    * @return A new instantiation of the complex field object.
    */
   public abstract ComplexField createComplexField(MemberContainer parent, ComplexKind kind, int arraySize);   
   
   /**
    * Factory method for create parent object reference.
    * 
    * @return A new instance of the parent reference object.
    */
   protected MetaParent createParent(int keyParts) {
      return new MetaParent(this, keyParts);
   }

   /**
    * Factory method for create child object reference.
    * 
    * @return A new instance of the child reference object.
    */
   protected ChildLink createChild(int keyParts) {
      return new ChildLink(this, keyParts);
   }

   /**
    * Copy the core metadata attributes of the source object into this object.
    *  
    * @param obj - Source object from which attributes are copied.
    */
   @Override
   protected void copyNameFrom(FieldKey obj) {
      super.copyNameFrom(obj);
      MetaObject source = (MetaObject) obj;
      // Copies the whole flag word, so the modified and locked bits come along with the
      // permissions.
      flags = source.flags;
      tableType = source.tableType;
      label= source.label;
      remark= source.remark;
   }

   /**
    * Read metadata attributes, fields and links for this object.
    */
   protected void readXml(XMLStreamReader xs) throws XMLStreamException {


      // The object is being loaded from XML and has not been edited, so the modified bit is
      // cleared before anything else is read.
      flags = (flags & ~0x40); // mark as not modified

      // Read in common properties
      String tableName = xs.getAttributeValue(null, "name");
      this.name= tableName;
      primaryTableName= xs.getAttributeValue(null, "PrimaryTableName");

      // Read common attributes
      MetaObject factory= schema.database.factory;
        
      setCanQuery(readBooleanAttribute(xs, null, "canQuery", factory.isQueryable()));
      setInsertable(readBooleanAttribute(xs, null, "canInsert", factory.isInsertable()));
      setUpdatable(readBooleanAttribute(xs, null, "canUpdate", factory.isUpdatable()));
      setDeletable(readBooleanAttribute(xs, null, "canDelete", factory.isDeletable()));
      setQueryDeleted(readBooleanAttribute(xs, null, "canQueryDeleted", factory.isQueryDeleted()));
      setOptimizeIn(readBooleanAttribute(xs, null, "optimizeIN", factory.isOptimizeIn()));
      setMustReplace(readBooleanAttribute(xs, null, "mustReplace", factory.isMustReplace()));
      setDataPage(readBooleanAttribute(xs, null, "dataPage", factory.isDataPage()));

      // get the table type
      String tableTypeString = xs.getAttributeValue(null, "tableType");
      // The tableType attribute may be absent. In that case the value passed here is null.
      tableType = TableType.parse(tableTypeString);

      label= XmlText.normalize(xs.getAttributeValue(null, "label"));
      remark= XmlText.normalize(xs.getAttributeValue(null, "remark"));

      // Loops until the END_ELEMENT of this object. Each nested reader consumes its own element up
      // to its end tag, so the END_ELEMENT seen here belongs to this object.
      for (int event= xs.next(); event != XMLEvent.END_ELEMENT; event= xs.next()) {
         switch (event) {
            case XMLEvent.START_ELEMENT:
               String name= xs.getLocalName();
               if (name.compareTo("Fields")==0)
                  readFields(xs, this);
               else if (name.compareTo("Children")==0)
                  readChildren(xs);
               else {
                  // Any child element other than Fields or Children must be Parents.
                  // requireElement is expected to reject every other name.
                  requireElement(xs, "Parents");
                  readParents(xs);
               }

         }//end-switch
      }//end-for
   }//end readXml(XMLStreamReader)   

   /**
    * Read field definitions for this object.
    * 
    * @param xs XML reader positioned on the Fields element
    * @param parent Pointer to parent that will contain the list
    * @throws XMLStreamException Thrown by the XML reading layer
    */
   protected void readFields(XMLStreamReader xs, MemberContainer parent) throws XMLStreamException {
      MetaItem field;

      // Read the fields
      ArrayList<MetaItem> addedFields= new ArrayList<MetaItem>();
      // Fields are gathered into a local list first and handed to the container in one call, so
      // the container can drop duplicates in a single pass.
      for (int event = xs.next(); event != XMLEvent.END_ELEMENT; event = xs.next()) {

         if (event != XMLEvent.START_ELEMENT) {
            continue;
         }

         requireElement(xs, "Field");

         String typeName= XmlText.normalize(xs.getAttributeValue(null, "nativeType"));
         // A nativeType beginning with '*' marks a complex field. The rest of the string is a
         // ComplexKind constant name; for example, "*X" gives valueOf("X"). An empty nativeType
         // makes charAt(0) throw.
         if (typeName.charAt(0) == '*') {
           // The new field is created with this object as its parent even when the fields are
           // finally added to a different container.
           field = createComplexField(this, ComplexKind.valueOf(typeName.substring(1)), readIntAttribute(xs, null, "arraySize", 0));
         } else {
           field = createSimpleField(this, typeName);
         }
         field.readXml(xs);
         addedFields.add(field);
      }//end for next
      parent.addMembers(addedFields);
   }   
   
   /**
    * Read child links.
    * @param xs The XMLStreamReader for the underlying stream.
    * 
    * @throws XMLStreamException
    */
   protected void readChildren(XMLStreamReader xs) throws XMLStreamException {
      // Read the child links
      for (int event = xs.next(); event != XMLEvent.END_ELEMENT; event = xs.next()) {

         if (event != XMLEvent.START_ELEMENT) {
            continue;
         }
       
         requireElement(xs, "Child");
  
         // A missing keyParts attribute means a single-part key.
         int keyParts= readIntAttribute(xs, null, "keyParts", 1);
         ChildLink child= createChild(keyParts);
         child.readAttributes(xs);
         children.add(child);
      }
   }
   
   /**
    * Read antecedent links.
    * @param xs The XMLStreamReader for the underlying stream.
    * 
    * @throws XMLStreamException
    */
   protected void readParents(XMLStreamReader xs) throws XMLStreamException {
      // Read the parent links
      for (int event = xs.next(); event != XMLEvent.END_ELEMENT; event = xs.next()) {

         if (event != XMLEvent.START_ELEMENT) {
            continue;
         }

         requireElement(xs, "Parent");

         int keyParts= readIntAttribute(xs, null, "keyParts", 1);
         MetaParent parent= createParent(keyParts);
         parent.readAttributes(xs);
         parents.add(parent);
      }
   }
   
   /**
    * Write this object as an <code>Object</code> element.
    * @param xs The open XmlStreamWriter object.
    * @throws XMLStreamException Thrown by the XML streaming layer.
    */
   void writeXml(XMLStreamWriter xs) throws XMLStreamException {
      // Optional attributes below are written only when they differ from the factory defaults that
      // readXml falls back on, so a round trip gives the same values.
      xs.writeStartElement("Object");

      // Write common properties
      xs.writeAttribute("name", this.name);
      if (primaryTableName != null) {
         xs.writeAttribute("PrimaryTableName", primaryTableName);
      }

      // Write common attributes
      MetaObject factory= schema.database.factory;
            
      // Write query permissions
      if (isQueryable() != factory.isQueryable())
         xs.writeAttribute("canQuery", Boolean.toString(isQueryable()));
      if (isInsertable() != factory.isInsertable())
         xs.writeAttribute("canInsert", Boolean.toString(isInsertable()));
      if (isUpdatable() != factory.isUpdatable())
         xs.writeAttribute("canUpdate", Boolean.toString(isUpdatable()));
      if (isDeletable() != factory.isDeletable())
         xs.writeAttribute("canDelete", Boolean.toString(isDeletable()));
      if (isQueryDeleted() != factory.isQueryDeleted())
         xs.writeAttribute("canQueryDeleted", Boolean.toString(isQueryDeleted()));

      // Only a true optimize-in is written. This differs from the other flags, which are compared
      // with the factory value.
      if (isOptimizeIn())
         xs.writeAttribute("optimizeIN", Boolean.toString(true));

      if (isMustReplace() != factory.isMustReplace())
         xs.writeAttribute("mustReplace", Boolean.toString(isMustReplace()));

      if (isDataPage() != factory.isDataPage())
         xs.writeAttribute("dataPage", Boolean.toString(isDataPage()));

      // determine and write the table type
      if (!tableType.isDefault()) {
         xs.writeAttribute("tableType", tableType.toString());
      }
      
      // Write label and remarks
      if (!TextUtils.isEmpty(label))
         xs.writeAttribute("label", label);
      if (!TextUtils.isEmpty(remark))
         xs.writeAttribute("remark", remark);

      // Subtype-specific writing
      writeExtras(xs);

      // Write the fields
      xs.writeStartElement("Fields");
      for (MetaItem field : fields)
         field.writeXml(xs);
      xs.writeEndElement();

      // Save the child list
      int count = children.size();
      if (count > 0) {
         xs.writeStartElement("Children");
         for (int index= 0; index < count; ++index) {
            ChildLink cp = children.get(index);
            cp.writeXml(xs);
         }
         xs.writeEndElement();
      }

      // Save the parent list
      count= parents.size();
      if (count > 0) {
         xs.writeStartElement("Parents");
         for (int index= 0; index < count; ++index) {
            MetaParent pp = parents.get(index);
            pp.writeXml(xs);
         }
         xs.writeEndElement();
      }

      // Finish the object, view, etc.
      xs.writeEndElement();
   }
   
   /**
    * Hook called by {@link MetaObject#writeXml(XMLStreamWriter) MetaObject.writeXml()} to write subtype-specific
    * attributes. Does nothing by default.
    * 
    * @param xs Open output stream
    * @throws XMLStreamException Thrown by the stream layers
    */
   protected void writeExtras(XMLStreamWriter xs) throws XMLStreamException {
   }

   /**
    * Append field list to the end of the list and register each field by name.
    * @param fields Collection of fields
    */
   public void appendFields(ArrayList<? extends MetaItem> fields) {
      for (MetaItem field : fields) {
        assignName(field, fieldsByName);
        this.fields.add(field);
      }
   }
   
   /**
    * Add a list of fields to a member container.
    * @param addedFields The list of fields to be added.
    */
   @Override
   public void addMembers(ArrayList<MetaItem> addedFields) {
      // fields is final and set in the constructor, so this branch never runs here. The else
      // branch removes incoming fields whose names are already registered, so duplicates are
      // dropped instead of overwriting the existing entries.
      if (fields == null)
         appendFields(addedFields);
      else {
         Iterator<MetaItem> itr= addedFields.iterator();
         while (itr.hasNext())
            if (fieldsByName.containsKey(itr.next().getName()))
               itr.remove();
      }
      // When the incoming list holds two fields with the same name, neither is removed above. Both
      // get added, and the name map keeps the last one.
      for (MetaItem field : addedFields) {
        assignName(field, fieldsByName);
        fields.add(field);
      }
   }
   
  
   /**
    * Add a single field to a member container.
    * @param member Single member to be added
    */
   @Override
   public void addMember(MetaItem member) {
      assignName(member, fieldsByName);
      fields.add(member);
   }

   /**
    * Remove a field from a schema object.
    *
    * @param field The field to be removed.
    */
   public void removeField(MetaItem field) {
      // The name entry is removed only when the field was actually in the list. This keeps the map
      // from losing an entry that belongs to a different field with the same name.
      if (fields.remove(field))
         fieldsByName.remove(field.getName());
   }
   

   
   /**
    * Replace a member with another at the same position.
    * @param oldMember - member field that needs to be replaced by newMember
    * @param newMember - new member to replace oldMember
    */
   @Override
   public void replaceMember(MetaItem oldMember, MetaItem newMember) {
      // Matches by identity, not equals. If oldMember is not present, nothing changes.
      for (int index = 0; index < fields.size(); index++) {
         if (fields.get(index) == oldMember) {
            fields.set(index, newMember);
            fieldsByName.remove(oldMember.name);
            assignName(newMember, fieldsByName);
            break;
         }
      }
   }

   /**
    * Move a specific field to a desired position within the list
    * 
    * @param field Field to be repositioned
    * @param desiredPosition The position to move the field to
    */
   public void moveFieldTo(AbstractField field, int desiredPosition) {
      // Swaps two positions, not a shift. For example, moving field C from index 2 to index 0 in
      // [A,B,C] gives [C,B,A]. Names are unaffected, so the name map is left alone.
      int index= fields.indexOf(field);
      MetaItem other= fields.get(desiredPosition);
      fields.set(desiredPosition, field);                   // Move this field to requested location
      fields.set(index, other);                             // Shift the replaced field to previous position
   }
 

   public void setCanQuery(boolean value) {
      flags = (flags & ~0x1) | (value ? 0x1 : 0);
   }

   public boolean isQueryable() {
      return  (flags & 0x1) != 0;
   }

   public void setInsertable(boolean value) {
      flags = (flags & ~0x2) | (value ? 0x2 : 0);
   }

   public boolean isInsertable() {
      return (flags & 0x2) != 0;
   }

   public void setDeletable(boolean value) {
      flags = (flags & ~0x8) | (value ? 0x8 : 0);
   }

   public boolean isDeletable() {
      return (flags & 0x8) != 0;
   }

   public void setUpdatable(boolean value) {
      flags = (flags & ~0x4) | (value ? 0x4 : 0);
   }

   public boolean isUpdatable() {
      return (flags & 0x4) != 0;
   }

   public void setQueryDeleted(boolean value) {
      flags = (flags & ~0x10) | (value ? 0x10 : 0);
   }

   public boolean isQueryDeleted() {
      return (flags & 0x10) != 0;
   }

   /**
    * Returns the live list. Changing it directly bypasses the name map.
    */
   public ArrayList<MetaItem> getFields() {
      return fields;
   }

   @Override
   public int getFieldCount() {
      return fields.size();
   }

   @Override
   public List<MetaItem> getMembers() {
      return fields;
   }

   public MetaItem getFieldAt(int index) {
      return fields.get(index);
   }
   
   @Override
   public MetaItem getMember(int index) {
        return fields.get(index);
    }
    
   @Override
   public MetaItem getMemberByName(String memberName) {
        return fieldsByName.get(memberName);
    }
 
   public int getChildCount() {
      return children.size();
   }

   public ChildLink getChild(int index) {
      return children.get(index);
   }

   public List<ChildLink> getChildren() {
      return children;
   }

   public int getParentCount() {
      return parents.size();
   }
   
   /**
    * Returns the first match in list order. parentName must not be null.
    */
   public MetaParent findParentByName(String parentName) {
     MetaParent parent;
     int count= parents.size();
     for (int i= 0; i < count; ++i) {
        parent= parents.get(i);
        if (parentName.compareTo(parent.getName()) == 0)
           return parent;
     }
     return null;
  }

   public ChildLink findChildByName(String childName) {
      ChildLink child;
      int count= children.size();
      for (int i= 0; i < count; ++i) {
         child= children.get(i);
         if (childName.compareTo(child.getName()) == 0)
            return child;
      }
      return null;
   }

   public MetaParent getParent(int index) {
      return parents.get(index);
   }

   /**
    * Find the first parent reference that uses the named field as a key.
    * 
    * @param field Field descriptor that is a key in one or more parent links.
    */
   public MetaParent findParentByKeyField(AbstractField field) {
      int count= parents.size();
      for (int i= 0; i < count; ++i) {
         MetaParent parent= parents.get(i);
         // Compares only the first key part, by identity.
         if (parent.getFirstPart() == field)
            return parent;
      }
      return null;
   }
   
   public void addChild(ChildLink child) {
      children.add(child);
   }
   
   public void addParent(MetaParent parent) {
      parents.add(parent);
   }
   
   /**
    * Remove child links from this object.
    * 
    * @param removals - List of doomed links.
    */
   void removeChildren(ArrayList<ChildLink> removals) {
      children.removeAll(removals);
   }
   
   /**
    * Locate child link definition.
    * 
    * @param field - the field referenced at the first part-number of the child link.
    * @param parentObject - the antecedent object of the child-link
    * @param keyField - the key-field referenced in the antecedent object part-number
    */
   public ChildLink findChild(AbstractField field, MetaObject parentObject, AbstractField keyField) {
      int count= children.size();
      for (int i= 0; i < count; ++i) {
         ChildLink child= children.get(i);
         // Compares the first part, the linked object and the first key part by identity. Links
         // that differ only in later parts are treated as equal.
         if (child.getFirstPart() == field && child.getChildObject() == parentObject && child.getFirstKeyPart() == keyField)
            return child;
      }
      return null;
   }

   /**
    * Locates a parent object corresponding to the given relationship.
    *
    * @param child A pointer to a child link for which a parent is being searched.
    * @return A pointer to the parent containing an inverse relationship if one is located, otherwise {@code null}.
    */
   public MetaParent findMatchingParent(ChildLink child) {
      // A parent matches when it points back at the child's table with the same number of parts,
      // and each part pairs crosswise: the child's key part equals the parent's part, and the
      // child's part equals the parent's key field.
      int partCount= child.getPartCount();
      MetaObject parentObject = child.getSchema();
      for (int link= 0, count= parents.size(); link < count; ++link) {

         MetaParent parent= parents.get(link);
         if (parent.getParentObject() == parentObject && parent.getPartCount() == partCount) {

            boolean match= true;
            for (int part= 0; part < partCount; ++part) {

               // Parts must be present on both sides of the reference
               boolean first= child.getKeyPart(part) == parent.getPart(part);
               boolean other= child.getPart(part) == parent.getKeyFieldAt(part);
               // The loop keeps running after the first mismatch, but the result is the same
               // because match is never set back to true.
               if (!first || !other)
                  match= false;
            }
            if (match)
               return parent;
         }
      }
      return null;
   }
   
   /**
    * Locate parent link definition.
    * 
    * @param field - the field referenced at the first part-number of the parent link.
    * @param parentObject - the antecedent object of the parent-link
    * @param keyField - the key-field referenced in the antecedent part-number
    */
   public MetaParent findParent(AbstractField field, MetaObject parentObject, AbstractField keyField) {
      int count= parents.size();
      for (int i= 0; i < count; ++i) {
         MetaParent parent= parents.get(i);
         if (parent.getFirstPart() == field && parent.getParentObject() == parentObject && parent.getKeyField() == keyField)
            return parent;
      }
      return null;
   }

   /**
    * Perform schema object initialization.
    * 
    * @param context The request context.
    * @throws PhoenixException Thrown by field validation.
    */
   public void initialize(RequestContext context) throws PhoenixException {
     
      // Fields with no data type get a path equal to their own name. Simple fields use the simple
      // ordinal, and other fields are assumed to be ComplexField, so the cast fails for any other
      // MetaItem subtype.
      for (MetaItem field : fields) {
         if (field.dataType == null) {
            if (field instanceof AbstractField)
              field.dataType= new MetaPath(field.name, SqlType.simpleOrdinal);
            else {
               ComplexField complex= (ComplexField) field;
               field.dataType= new MetaPath(field.name, complex.kind.getValueOrdinal());
            }
         }
         field.validate(context);
      }
   
      int count = parents.size();
      AsyncLogBuilder l= getDatabase().nativeContext.getLogger();
      // Links that fail to resolve are collected and removed after the loop, because removing
      // inside the indexed loop would shift the indices being walked.
      ArrayList<MetaParent> removals= null;
      for (int i= 0; i < count; ++i) {
         MetaParent parent = parents.get(i);
         if (!parent.resolve(context)) {
            if (removals == null) {
              removals= new ArrayList<MetaParent>();
            }
            if (l.isTraceEnabled()) {
               l.withName("Ignoring relationship");
               l.withPair("ParentRelationship", parent.getName());
               l.withPair("ObjectName", this.getName());
               l.log(Level.FINEST, "MetaNativeObject.PostInitialize");
            }
            removals.add(parent);
         }
      }
      if (removals != null) {
         parents.removeAll(removals);
      }

      // Child links are pruned in the same way. MetaPackage.initialize also drops any child that
      // has no matching parent on the other side.
      count= children.size();
      ArrayList<ChildLink> childRemovals= null;
      for (int i= 0; i < count; ++i) {
         ChildLink child = children.get(i);
         if (!child.resolveReferences(context)) {
            if (childRemovals == null) {
              childRemovals= new ArrayList<ChildLink>();
            }
            if (l.isTraceEnabled()) {
               l.withName("Ignoring relationship");
               l.withPair("childRelationship", child.getName());
               l.withPair("ObjectName", this.getName());
               l.log(Level.FINEST, "MetaNativeObject.postInitialize");
            }
            childRemovals.add(child);
         }
      }
      if (childRemovals != null) {
         children.removeAll(childRemovals);
      }
   }

   public String getLabel() {
      return label;
   }

   public void setLabel(String p) {
      label = p;
   }

   public String getRemark() {
      return remark;
   }

   public void setRemark(String p) {
      remark = p;
   }

   public String getPrimaryTableName() {
      return primaryTableName;
   }

   public void setPrimaryTableName(String name) {
      this.primaryTableName = name;
   }

   @Override
   public MemberContainer getParent() {
      // An object is a top-level container, so it has no enclosing member container.
      return null;
   }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Sets the table type according to the provided input 
   * @param tableType
   */
  public void setTableType(TableType tableType) {
    this.tableType = tableType;
  }

  /**
   * Gets the table type
   * @return table type
   */
  public TableType getTableType() {
    return tableType;
  }

   @Override
   public String getPath() {
      return name;
   }

   /**
    * Returns no groups by default.
    */
   public List<List<MetaItem>> getFieldGroups(AbstractSqlDriver dbc) {
      return Collections.<List<MetaItem>>emptyList();
   }

   @Override
   public FieldRef getField(int index) {
      return getFieldAt(index);
   }
}//EOC  MetaObject
