package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.FieldRef;

/**
 * Flag bits: 0x01 aggregate, 0x02 indexed, 0x04 nullable, 0x08 synthetic, 0x10 read-only, 0x20
 * deprecated, 0x40 hidden, 1<<7 enabled, 1<<8 visible, 0xc000 a two-bit field, 0x40000 mandatory,
 * 0x800000 cached.
 */
public abstract class MetaItem extends FieldKey implements FieldRef {

    protected final MetaObject parent;
    protected int position = -1; // index of the field relative to the parent
    protected String label;
    protected String alias;
    /**
     * Items start hidden, since 0x40 is the hidden bit.
     */
    protected int flags = 0x0040;
    protected ComplexField scope = null;
    protected MetaPath dataType;

    public MetaItem(MetaObject parent) {
        this.parent = parent;
        // The aggregate bit is fixed at construction from the runtime type; no setter changes it.
        this.flags |= ((this instanceof ComplexField) ? 1 : 0);
    }

    protected abstract void writeXml(XMLStreamWriter xmlOut)
        throws XMLStreamException;

    protected abstract void readXml(XMLStreamReader xmlIn)
        throws XMLStreamException;

    protected abstract void validate(RequestContext rctx);

    protected abstract MetaItem copy(Map<FieldKey, String> expressions, boolean flag, int id);

    protected abstract MetaItem copy(Map<FieldKey, String> expressions, boolean flag, MetaPath dataType);

    public MetaObject getTable() {
        return parent;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * returns the alias. Optional.
     *
     * @return may be null.
     */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    /**
     * determines the scope in which this item is member of.<br/>
     * A scope is a ComplexField.
     *
     * @return the scope this item is in, may be null.
     */
    public ComplexField getScope() {
        return scope;
    }

    /**
     * discloses referencing scope
     *
     * @return the scope, or the parent if there is no scope.
     */
    public MemberContainer getEffectiveScope() {
        return scope != null ? scope : parent;
    }

    /**
     * sets the scope of this item.
     *
     * @param complexField the scope in which this item belongs to - i.e. a container
     */
    public void setScope(ComplexField complexField) {
        this.scope = complexField;
    }

    /**
     * determines if this item <i>accepts/contains</i> the <b>role</b>.
     *
     * @return always false here.
     */
    public boolean accepts(MetaObject dataLocation, ArrayList<MetaItem> roleName, String relationName) {
        return false;
    }

    @Override
    public MetaPath getMetadata() {
        return dataType;
    }

    public void setHidden(boolean _hidden) {
        int m = flags & ~0x40;
        flags = m | ( _hidden ? 0x40 : 0);
    }

    public boolean isHidden() {
        return (flags & 0x40) != 0;
    }

    public void setDeprecated(boolean _dep)
    {
        int m = flags & ~0x20;
        flags = m | ( _dep ? 0x20 : 0);
    }

    public boolean isDeprecated() {
        return (flags & 0x20) != 0;
    }

    public boolean isReadOnly() {
        return (flags & 0x10) != 0;
    }

    public void setReadOnly(final boolean readOnly) {
        int m = flags & ~0x10;
        flags = m | ( readOnly ? 0x10 : 0);
    }

    public boolean isSynthetic() {
        return (flags & 0x08) != 0;
    }

    public void setSynthetic(final boolean synthetic) {
        int m = flags & ~0x08;
        flags = m | ( synthetic ? 0x08 : 0);
    }

    public boolean isIndexed() {
        return (flags & 0x02) != 0;
    }

    public void setIndexed(boolean indexed) {
        int m = flags & ~0x02;
        flags = m | ( indexed ? 2 : 0 );
    }

    public boolean isAggregate() {
        return (flags & 0x01) != 0;
    }

    public boolean isLeaf() {
        return (flags & 0x01) == 0;
    }

    public boolean isNullable() {
        return (flags & 0x04) != 0;
    }
    public void setNullable(final boolean nullable) {
        int m = flags & ~0x04;
        flags = m | (nullable ? 4 : 0);
    }

    /**
     * Bits 0xc000 form a single two-bit field, so setJsonified and setRawData overwrite each
     * other; 0x8000 reads as varchar and 0x4000 as binary.
     */
    public boolean isVarChar() { return (flags & 0xc000) == 0x8000; }

    public void setJsonified(final boolean jsonified) {
        int m = flags & ~0xc000;
        flags = m | (jsonified ? 0x8000 : 0);
    }

    public boolean isBinary() { return (flags & 0xc000) == 0x4000; }

    public void setRawData(final boolean rawData) {
        int m = flags & ~0xc000;
        flags = m | (rawData ? 0x4000 : 0);
    }

    public void setMandatory(final boolean mandatory) {
        // 0xfffbffff is ~0x40000, which clears only the mandatory bit.
        int m = flags & 0xfffbffff;
        flags = m | (mandatory ? 0x40000 : 0);
    }

    public boolean isMandatory() { return (flags & 0x40000) != 0x00; }

    public void setCached(final boolean cached) {
        // 0xff7fffff is ~0x800000, which clears only the cached bit.
        int m = flags & 0xff7fffff;
        flags = m | (cached ? 0x800000 : 0);
    }

    public boolean isCached() { return (flags & 0x800000) != 0; }

    public void setVisible(boolean visible) {
        int m = flags & ~(1<<8);
        flags = m | (visible ? (1<<8) : 0);
    }

    public boolean isVisible() { return (flags & (1<<8)) != 0; }

    public void setEnabled(final boolean enabled) {
        int m = flags & ~(1<<7);
        flags = m | ( enabled ? 1<<7 : 0);
    }

    public boolean isEnabled() { return (flags &(1<<7)) != 0; }

    public boolean needsQuoting() {
        return FieldKey.isGeneratedName(name);
    }

    @Override protected void copyNameFrom(FieldKey item) {
        super.copyNameFrom(item);
        // Copies every flag bit from the source, including the aggregate bit set in the
        // constructor.
        flags = ((MetaItem) item).flags;
    }

    //## Path logic
    /**
     * computes the path of this item.
     *
     * @return the path.
     */
    public abstract String getPath();

    /**
     * computes the fully qualified path including the data container.
     *
     * @return dot separated full path.
     */
    public String getFullPath() {
        // For example schema s, object t, scope a and item b give "s.t.a.b".
        StringBuilder sb = new StringBuilder();
        sb.append(parent.schema.name).append('.').append(parent.name).append('.');
        StringBuilder tmp = new StringBuilder();
        appendName(this, tmp);
        // Names are prepended while walking outwards, so the outermost scope ends up first.
        for (ComplexField scope = this.scope; scope != null; scope = scope.scope) {
            tmp.insert(0, '.');
            appendName(scope, tmp);
        }
        sb.append(tmp);
        return sb.toString();
    }

    private void appendName(MetaItem item, StringBuilder tmp) {
        // Empty or generated names are shown as <kind> for aggregates or <nativeType> for leaves,
        // such as "<INT64>".
        if(item.name.isEmpty() ||  FieldKey.isGeneratedName(item.name)) {
            tmp.insert(0, '<');
            if(item.isAggregate()) {
                ComplexField cf = (ComplexField) item;
                tmp.insert(1, cf.kind.toString()).insert(cf.kind.toString().length()+1, '>');
            } else
            {
                AbstractField af = (AbstractField) item;
                tmp.insert(1, af.nativeType).insert(af.nativeType.length()+1, '>');
            }
        } else {
            tmp.insert(0, item.name);
        }
    }
}
