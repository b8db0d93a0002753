/*
 * Parses a connector expression of the form [IDENTITY|method] uri [extra] into an HTTP method, a
 * path template and an extra argument, and expands the {placeholder} segments of that template
 * into concrete request paths. parseSpec does the text parsing into ZephyrSettings, and the public
 * constructors copy their fields from those settings. expandSpecs then substitutes bound values
 * one binding at a time through expandSpecList, building a SpecVariant per candidate path. It
 * finally wraps each variant in a new ExpressionSpec that keeps this spec's method, extra,
 * identity and empty flags; only specs made by expansion get a bindings map.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.HttpMethod;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a parsed Zephyr REST API or IDENTITY configuration expression.
 */
public class ExpressionSpec
{
   private final HttpMethod method;
   private final String path;
   /**
    * Column values substituted into the path; null on specs built by the public constructors, and
    * on expanded specs whose path needed no substitution.
    */
   private Map<ColumnMetadata, Object> bindings;
   private final String extra;
   private final boolean identity;
   private final boolean empty;

   /**
    * Marker key set returned by parseSpec for a URI with no '{' when resolve is false.
    */
   private static final Set<String> EMPTY_SET = Collections.<String>emptySet();
   /**
    * "IDENTITY" followed by every HttpMethod name in ordinal order, so segment position 0 is the
    * IDENTITY keyword and position k > 0 maps to ordinal k - 1.
    */
   private static final String METHOD_NAMES;
   /**
    * Ordinal of HttpMethod.GET, used as the method of IDENTITY specs and to leave GET out of
    * toString.
    */
   private static final int GET_INDEX;

   static {
      StringBuilder sb = new StringBuilder("IDENTITY");
      int getix = -1;

      for(HttpMethod mm : HttpMethod.values()) {
         sb.append(',').append(mm.name());
         if(mm == HttpMethod.GET) {
            getix = mm.ordinal();
         }
      }

      METHOD_NAMES = sb.toString();
      GET_INDEX = getix;
   }

   /**
    * Expression spec is built from the text of a connector context expression.
    *
    * @param drv      the driver that is loading the query handler (for defaults)
    * @param spec     the URI text with an optional method prefix
    */
   public ExpressionSpec(AbstractSqlDriver drv, String spec, boolean assumeIdentity)
   {
      // Parsed without resolve, so the settings only tell whether the URI has placeholders, not
      // which ones.
      ZephyrSettings ds = parseSpec(drv, spec, false);

      this.method = ds.config;
      this.path = ds.baseUrl;
      this.extra = ds.oauthUrl;
      // assumeIdentity forces identity mode even without the IDENTITY keyword; identity from
      // either source also rules out the empty flag below.
      this.identity = assumeIdentity || ds.readOnly;

      // empty holds only for a non-identity spec whose settings carry a non-null, empty modifiable
      // set.
      this.empty = (!assumeIdentity && !ds.readOnly && ds.modifiable != null && ds.modifiable.isEmpty());
   }

   /**
    * Same field mapping as the parsing constructor, but identity comes from readOnly alone.
    */
   public ExpressionSpec(ZephyrSettings ds)
   {
      this.method = ds.config;
      this.path = ds.baseUrl;
      this.extra = ds.oauthUrl;
      this.identity = ds.readOnly;

      this.empty = (!ds.readOnly && ds.modifiable != null && ds.modifiable.isEmpty());
   }

   /**
    * Returns settings built from the method, URI, extra argument, placeholder key set and identity
    * flag; with resolve false the key set is only a marker: the empty set when the URI has no '{',
    * otherwise null.
    */
   public static ZephyrSettings parseSpec(AbstractSqlDriver drv,
      String spec, boolean resolve)
   {
      String[] args = TextUtils.split(spec.trim(), 0, ' ', 3, true);

      int index = 0;
      boolean identity = false;
      int method = -1;

      // A method keyword is looked for, case-insensitively, only when there is more than one
      // token, so a lone token is always the URI even if it spells a method name.
      if(args.length > 1) {
         method = TextUtils.indexOfSegment(METHOD_NAMES, args[index].toUpperCase(), ',');
         if(method > -1) index += 1;
      }

      // Position 0 is IDENTITY, which reads with GET, e.g. "IDENTITY /users" gives GET with
      // identity true; other positions shift down by one to the enum ordinal, and an unmatched
      // first token leaves -1 and is read as the URI.
      if(method == 0) {
         method = GET_INDEX;
         identity = true;
      }
      else if(method > 0) method -= 1;

      String uri = args[index++];
      String extra = null;

      // A token after the URI wins over the driver's results URL, which is used only when drv is a
      // ZephyrDriver.
      if(index < args.length) {
         // extra arguments
         extra = args[index];
      }
      else if(drv instanceof ZephyrDriver) {
         // grab from the parent driver default
         extra = ((ZephyrDriver)drv).getResultsUrl();
      }

      Set<String> bindKeys = null;
      int bx = uri.indexOf('{');

      // Collects the text between each '{' and the next '}', e.g. "/a/{x}/b/{y}" gives {x, y}; a
      // '{' with no later '}' ends the scan.
      if(resolve) {
         bindKeys = new HashSet<String>();
         int ex = (bx == -1? -1 : uri.indexOf('}', bx + 1));

         while(ex > -1) {
            bindKeys.add(uri.substring(bx + 1, ex));
            bx = uri.indexOf('{', ex + 1);
            ex = (bx == -1? -1 : uri.indexOf('}', bx + 1));
         }
      }
      else if( bx == -1 ) {
         bindKeys = EMPTY_SET;
      }

      // No recognized method means GET.
      return new ZephyrSettings(method == -1? HttpMethod.GET : HttpMethod.values()[method], uri, extra, bindKeys, identity);
   }

   /**
    * Builds an expanded spec: path and bindings from the variant, everything else from the
    * template spec.
    */
   private ExpressionSpec(SpecVariant props, ExpressionSpec diff)
   {
      this.method = diff.method;
      this.path = props.path;
      this.bindings = props.bindings;
      this.extra = diff.extra;
      this.identity = diff.identity;
      this.empty = diff.empty;
   }

   @Override
   public String toString()
   {
      StringBuilder todo = new StringBuilder();

      // IDENTITY takes precedence over the method name and GET is left implicit, so parseSpec
      // reads this text back to the same method.
      if(this.identity) {
         todo.append("IDENTITY ");
      } else if (method.ordinal() != GET_INDEX) {
         todo.append(this.method).append(' ');
      }

      todo.append(this.path.replace("/*}", "}"));
      if( this.extra != null ) {
         todo.append(' ').append(this.extra);
      }

      return todo.toString();
   }

   public HttpMethod getMethod() {
      return this.method;
   }

   public String getPath() {
      return this.path;
   }

   public String getExtra() {
      return this.extra;
   }

   public boolean isIdentity() {
      return this.identity;
   }

   public boolean isEmpty() {
      return this.empty;
   }

   /**
    * Returns one spec per combination of bound values, or null when placeholders remain once every
    * binding is used; empty maps become null so the recursion can tell when bindings run out.
    */
   public ExpressionSpec[] expandSpecs(RequestContext con, TableMetadata md,
      Map<ColumnMetadata, String[]> colBinds, Map<String, String> nameBinds)
   {
      List<SpecVariant> exp = new LinkedList<SpecVariant>();
      exp.add(new SpecVariant(path));

      if(colBinds == null || colBinds.size() == 0) colBinds = null;
      if(nameBinds == null || nameBinds.size() == 0) nameBinds = null;

      return expandSpecList(con, md, exp, colBinds, nameBinds);
   }

   public Map<ColumnMetadata, Object> getBindings() {
      return this.bindings;
   }

   /**
    * Consumes one binding per call, column bindings before name bindings, and recurses on the
    * rest; only the first variant's path is checked for a remaining '{'.
    */
   private ExpressionSpec[] expandSpecList(RequestContext con, TableMetadata md,
      List<SpecVariant> exp, Map<ColumnMetadata, String[]> colBinds, Map<String, String> nameBinds)
   {
      if(exp == null) {
         // early exit
         return null;
      }

      if(exp.get(0).path.indexOf('{') == -1) {
         // fix the binding values
         ExpressionSpec[] es = new ExpressionSpec[exp.size()];

         int ii = 0;
         for(SpecVariant path : exp) {
            es[ii++] = new ExpressionSpec(path, this);
         }

         return es;
      }

      // Placeholders remain but nothing is left to bind, so no specs are returned.
      if(colBinds == null && nameBinds == null) return null;

      ColumnMetadata cb;
      String cn, hh;
      String[] colbindvals;

      // A non-null map is never empty here: expandSpecs nulls empty maps and a single-entry map
      // becomes null rather than an empty copy.
      if(colBinds != null) {
         Iterator<Map.Entry<ColumnMetadata, String[]>> eit = colBinds.entrySet().iterator();
         Map.Entry<ColumnMetadata, String[]> ee = eit.next();
         cb = ee.getKey();
         cn = cb.getMetadata().toDisplayString('.');
         colbindvals = ee.getValue();

         if(colBinds.size() == 1) {
            colBinds = null;
         }
         else {
            // The remaining entries go into a fresh map, so the caller's map is never changed.
            colBinds = new HashMap<ColumnMetadata, String[]>();

            while(eit.hasNext())
            {
               ee = eit.next();
               colBinds.put(ee.getKey(), ee.getValue());
            }
         }
      }
      else {
         Iterator<Map.Entry<String, String>> eit = nameBinds.entrySet().iterator();
         Map.Entry<String, String> ee = eit.next();
         cn = ee.getKey();
         // A name binding is tied to a column through findColumnKey and may match none.
         cb = findColumnKey(md, cn);
         colbindvals = new String[] { ee.getValue() };

         if(nameBinds.size() == 1) {
            nameBinds = null;
         }
         else {
            nameBinds = new HashMap<String, String>();

            while(eit.hasNext())
            {
               ee = eit.next();
               nameBinds.put(ee.getKey(), ee.getValue());
            }
         }
      }

      // Two placeholder spellings are tried, the binding's name and the column's display name; hh
      // is dropped when both are the same.
      cn = '{' + cn + '}';
      hh = (cb == null)? null :'{' + cb.getMetadata().toDisplayString('.') + '}';
      if(cn.equals(hh)) hh = null;

      boolean cni = exp.get(0).path.contains(cn);
      boolean hhi = ((hh == null)? false : exp.get(0).path.contains(hh));

      // Cross product: each current variant times each value, e.g. "/u/{id}" with values 1 and 2
      // becomes "/u/1" and "/u/2". A binding with no column or no placeholder in the path is
      // skipped.
      if(cb != null && (cni || hhi)) {
         List<SpecVariant> exp0 = new LinkedList<SpecVariant>();

         for( SpecVariant act : exp )
         {
            for( String dk : colbindvals )
            {
               // When both spellings occur, only the binding-name form is replaced.
               exp0.add(new SpecVariant(con, act, cb, (cni)? cn : hh, dk));
            }
         }

         return expandSpecList(con, md, exp0, colBinds, nameBinds);
      }

      return expandSpecList(con, md, exp, colBinds, nameBinds);
   }

   private ColumnMetadata findColumnKey(TableMetadata md, String name) {
      String name2 = name;

      if( name.endsWith("/*") ) {
         name = name.substring(0, name.length() - 2);
      }
      else {
         name2 = name + "/*";
      }

      ColumnMetadata cfix = null;

      for(ColumnMetadata cm : md.getAllColumns()) {
         if( cm.getName().equalsIgnoreCase(name)) {
            return cm;
         }

         String cn = cm.getMetadata().toDisplayString('.');

         if( cfix == null && (cn.equals(name) || cn.equals(name2)) ) {
            cfix = cm;
         }
      }

      return cfix;
   }

   /**
    * Candidate path plus the column values substituted into it so far.
    */
   private static class SpecVariant
   {
      String path;
      Map<ColumnMetadata, Object> bindings;

      public SpecVariant(String path) {
         this.path = path;
      }

      public SpecVariant(RequestContext con, SpecVariant src, ColumnMetadata cb, String cn, String dk)
      {
         // Every occurrence of the placeholder is replaced; ident is true when the placeholder was
         // absent.
         this.path = src.path.replace(cn, dk);
         boolean ident = (this.path.equals(src.path));

         // The map is copied so sibling variants made from the same source never share bindings.
         if(src.bindings != null) {
            // clone the existing bindings
            this.bindings = new HashMap<ColumnMetadata, Object>(src.bindings);
         }
         else if(!ident) {
            this.bindings = new HashMap<ColumnMetadata, Object>();
         }

         // The value text is turned into the column's own value through readValue and recorded
         // against that column.
         if(!ident) {
            DataValue dv = ValueFactory.INSTANCE.stringValue(cb.getName(), dk);
            Object ov = cb.readValue(con, dv);
            this.bindings.put(cb, ov);
         }
      }

   }

}
