/*
 * Wraps a configuration repository in a dynamic proxy so that every interface call reaches invoke,
 * which dispatches by method-name prefix. Getters are answered from a static cache shared by all
 * proxies. On a collection repository, getters fall back to the system repository when no value is
 * set. Setters and save methods run the property annotation's validators and the port, editability
 * and scope checks, then call the target and persist it, update its metadata, back up collection
 * changes and clear the whole cache. The list and listDefaults calls merge the system and
 * collection property lists.
 */
package com.ibm.ecmts.common.config.api;

import com.ibm.ecmts.client.infra.ECMTSClientLogger;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.ecmts.common.config.meta.CFGProperty;
import com.ibm.ecmts.common.config.meta.PropertyFactory;
import com.ibm.ecmts.common.config.meta.PropertyMetadata;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.FlushToDiskValidator;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.ecmts.common.config.validation.StateValidator;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.ecmts.common.config.validation.Validator;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class CFGProxy implements InvocationHandler {

    private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(CFGProxy.class.getName());
    /**
     * Shared by every proxy and keyed by the getter name without its get prefix followed by the
     * repository path, so the same property on two repositories has two entries. The synchronized
     * wrapper serializes access from concurrent calls, and any successful set empties it entirely.
     */
    public static final Map<String, Object> cache = Collections.synchronizedMap(new LRUCache<String, Object>(10000));
    /**
     * The real repository that calls are forwarded to; getImpl and the static helpers cast it to
     * CFGRepository.
     */
    private Object obj;

    public static Object newInstance(Object obj) {
        // Only the interfaces declared directly by the target's class are implemented, so only
        // their methods reach invoke.
        return Proxy.newProxyInstance(obj.getClass().getClassLoader(), obj.getClass().getInterfaces(), new CFGProxy(obj));
    }

    /**
     * Private, so handlers are created only through newInstance.
     */
    private CFGProxy(Object obj) {
        this.obj = obj;
    }

    public CFGRepository getImpl() {
        // Throws ClassCastException if the wrapped object is not a CFGRepository; the cache key
        // code in invoke and invokeGet relies on this cast.
        return (CFGRepository) obj;
    }

    /**
     * Joins the current thread's stack frames, top of stack first, each followed by a colon.
     */
    private static String stack() {
        StringBuffer sb = new StringBuffer();
        for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
            sb.append(ste + ":");
        }
        return sb.toString();
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        Object result = null;
        // Getters cascade unless their annotation or the generic get's second argument says
        // otherwise.
        boolean cascading = true;
        CFGAnnotation cfgAnnotation = null;
        Annotation[] annotations = null;
        try {
            if (m.getName().startsWith("get")) {
                try {
                    // Accessors whose result depends on their arguments are not looked up, because
                    // the key holds only the method name and path; for example getPort reads the
                    // key Port followed by the repository path.
                    if (!m.getName().startsWith("getMetadata")
                                && !m.getName().startsWith("getValue")
                                    && !m.getName().startsWith("getValueByName")
                                        && !m.getName().startsWith("getPropertyByName")
                                            && !m.getName().equals("get")
                                                && !m.getName().equals("getProperty")) {
                        String key = new StringBuffer(m.getName().substring(3)).append(getImpl().getRepositoryPath()).toString();
                        result = cache.get(key);
                        // A cached null cannot be told apart from a missing entry, so a null
                        // result is recomputed on every call.
                        if (result != null) {
                            return result;
                        }
                    }
                } catch (Throwable e) {
                    // Cache failures, including a failing getRepositoryPath, are logged at FINE
                    // and the call falls through to the real getter.
                    if (s_logger.isLoggable(Level.FINE)) {
                        s_logger.log(Level.FINE, "Failed to access CFG cache: " + ExtendedException.getFormattedText(e));
                    }
                }
                annotations = m.getDeclaredAnnotations();
                // Only the first declared annotation is consulted; if it is not a CFGAnnotation,
                // cascading stays true.
                if (annotations != null && annotations.length > 0 && annotations[0] instanceof CFGAnnotation) {
                    cfgAnnotation = (CFGAnnotation) annotations[0];
                    cascading = ((CFGAnnotation) annotations[0]).cascading();
                }
                if (m.getName().equals("get")) {
                    // For the generic get, the caller's second argument decides cascading, so it
                    // must be a Boolean.
                    cascading = (Boolean) args[1];
                }
            } else if (m.getName().startsWith("set") && !m.getName().equals("setProperty")) {
                // the annotation of a setter is taken from the matching getter
                try {
                    // If no getter matches, cfgAnnotation stays null and invokeSetter then skips
                    // the validators and all checks.
                    Method getter = AllSystemProperties.class.getMethod(m.getName().replace("set", "get"));
                    annotations = getter.getDeclaredAnnotations();
                    if (annotations != null && annotations.length > 0 && annotations[0] instanceof CFGAnnotation) {
                        cfgAnnotation = (CFGAnnotation) annotations[0];
                        cascading = ((CFGAnnotation) annotations[0]).cascading();
                    }
                } catch (NoSuchMethodException nsme) {
                    // ignore, will result in null annotation
                } catch (Exception ex) {
                    // ignored
                    ex.getMessage();
                }
            }
            // setProperty still reaches invokeSet because it starts with set, but with a null
            // annotation since the lookup above skips it; save methods also get a null annotation.
            if (m.getName().startsWith("get")) {
                result = invokeGet(proxy, m, args, cascading);
                return result;
            } else if (m.getName().startsWith("set") || (m.getName().startsWith("save") && !m.getName().equals("setProperty"))) {
                result = invokeSet(proxy, m, args, cfgAnnotation);
                return result;
            } else if (m.getName().equals("list")) {
                // list and listDefaults share the same merging logic; any other method is
                // forwarded directly without cache or validation.
                result = invokeList(proxy, m, args);
                return result;
            } else if (m.getName().equals("listDefaults")) {
                result = invokeList(proxy, m, args);
                return result;
            }
            result = m.invoke(obj, args);
            return result;

        } catch (RestartRequiredException e) {
            throw e;
        } catch (ConcurrentModificationException e) {
            throw e;
        } catch (ValidationException e) {
            throw e; // we want these ValidationException errors to bubble up unchanged
        } catch (Exception e) {
            if (e.getCause() instanceof ValidationException) {
                throw e.getCause();
            }
            throw new RuntimeException("unexpected invocation exception: " + e.getMessage());
        }
    }

    public static Object invokeSetter(Object obj, Method m, Object[] args, CFGAnnotation annotation, boolean forceEditable)
            throws ValidationException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException, IOException {
        // validate scope and editability and method
        if (annotation != null) {
            CFGAnnotation.Scope scope = annotation.scope();

            // With forceEditable true, as invokeSet passes, editable is always true and the
            // not-editable error below cannot occur.
            boolean editable = annotation.editable() || forceEditable;
            // An empty validators array runs no validators, but the port, editability and scope
            // checks still apply.
            Class[] validators = annotation.validators();
            for (int i = 0; i < validators.length; i++) {
                Class validator = validators[i];

                // Validators receive the AllSystemProperties getter for this property rather than
                // the setter; the lookup is repeated for each validator and throws
                // NoSuchMethodException if there is no such getter.
                Method getter = AllSystemProperties.class.getMethod(m.getName().replace("set", "get"));
                // This is true when the validator class is FlushToDiskValidator or one of its
                // supertypes. Such validators are built through a two-int constructor with bounds
                // 1 and 100; all others are built through a no-argument constructor.
                if (validator.isAssignableFrom(FlushToDiskValidator.class)) {
                    //range check argument
                    //validation will throw exception for invalid numeric values
                    ((Validator) validator.getConstructor(int.class, int.class).newInstance(1, 100)).validate(annotation, (CFGRepository) obj, args[0], getter);
                } else {
                    ((Validator) validator.newInstance()).validate(annotation, (CFGRepository) obj, args[0], getter);
                }
            }
            //Default validations
            AllSystemProperties cfgSystem = CFG.System();
            //CFG.setPort cannot be same as secure port
            if (m.getName().endsWith("setPort") && (args != null) && args[0] != null) {
                // Ports are compared as strings with the current system secure port, so
                // setPort(9443) fails with D0119E when the secure port is 9443; a null argument
                // skips the check.
                if (args[0].toString().equals(cfgSystem.getSecurePort().toString())) {
                    throw new ValidationException(new Message("D0119E.INVALID_VAL", new String[] { args[0].toString(), m.getName(), "" }), CFG.getLocale());
                }
            }
            //CFG.setSecurePort cannot be same as port
            if (m.getName().endsWith("setSecurePort") && (args != null) && args[0] != null) {
                // This is the mirror check: the new secure port is compared as a string with the
                // current system port.
                if (args[0].toString().equals(cfgSystem.getPort().toString())) {
                    throw new ValidationException(new Message("D0119E.INVALID_VAL", new String[] { args[0].toString(), m.getName(), "" }), CFG.getLocale());
                }
            }
            // Non-editable properties may still be set when the runtime mode is UNVALIDATED. The
            // reported name lowercases the first letter after set, so setMaxSize reports maxSize.
            if (!editable && (CFG.RuntimeMode.UNVALIDATED != CFG.runtimeMode)) {
                throw new ValidationException(new Message("D0114E.NOT_EDITABLE_PROPERTY_VAL", m.getName().substring(3, 4).toLowerCase() + m.getName().substring(4)), CFG.getLocale());
            }
            // A SYSTEM property may be set only on AllSystemProperties and a COLLECTION property
            // only on AllCollectionProperties; other scopes pass unchecked.
            if (scope == CFGAnnotation.Scope.SYSTEM && !(obj instanceof AllSystemProperties)) {
                throw new ValidationException(new Message("D0115E.WRONG_SCOPE_VAL"), CFG.getLocale());
            }
            if (scope == CFGAnnotation.Scope.COLLECTION && !(obj instanceof AllCollectionProperties)) {
                throw new ValidationException(new Message("D0115E.WRONG_SCOPE_VAL"), CFG.getLocale());
            }
        }
        // The target is called and serialized before the metadata, backup and cache steps, so a
        // serialize failure propagates after the target call has returned and skips those later
        // steps.
        Object result = m.invoke(obj, args);
        ((CFGRepository) obj).serialize();
        ((CFGRepository) obj).updateLastRepositoryFileModifiedTime();

        // a null value on the system repository falls back to the default metadata value
        Object val = args[0];
        try {
            // For example, setFoo(null) on a CFGSystem takes the default metadata entry for foo.
            // If defaultMetadata has no such entry, the NullPointerException is swallowed and val
            // stays null.
            if ((args[0] == null) && (obj instanceof CFGSystem)) {
                CFGRepository repository = (CFGRepository) obj;
                val = CFGRepository.defaultMetadata
                        .get(m.getName().substring(3, 4).toLowerCase() + m.getName().substring(4)).getValue();
            }
        } catch (java.lang.NullPointerException e) {
        }

        if (!m.getName().equals("setProperty")) {
            // For every setter except setProperty, the repository's metadata entry named after the
            // method, such as maxSize for setMaxSize, is reset to val.
            PropertyFactory.resetPropertyMetadataValue(val, ((CFGRepository) obj).metadata.get(m.getName().substring(3, 4).toLowerCase() + m.getName().substring(4)));
        }
        // backupCollection further skips methods that CollectionOnly declares.
        if (obj instanceof CFGCollection && !(obj instanceof CFGSystem)) {
            //only backup collection level changes
            backupCollection((CFGRepository) obj, m);
        }
        try {
            // The whole cache is cleared, not just this key, because collection entries may hold
            // values inherited from the system repository. Clearing runs before the refresh, so a
            // failing refresh leaves no stale entries.
            cache.clear();
            CFG.Preloaded.refresh(m.getName().substring(4));
        } catch (Throwable e) {
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.log(Level.FINE, "Failed to access CFG cache: " + ExtendedException.getFormattedText(e));
            }
        }

        //log at config level if logging is enabled; failures to build the message are ignored
        if (s_logger.isLoggable(Level.CONFIG)) {
            try {
                if (!m.getName().equals("setProperty") && !m.getName().equals("setUpdateDate")
                            && !m.getName().equals("setServerUpdateVersion")) {
                    // The level is tested on this class's logger, but the message is written
                    // through CFG's logger.
                    CFG.s_logger.config("Configuration, " + ((CFGRepository) obj).getRepositoryPath().getAbsolutePath() + ", " + m.getName() + ", " + args[0]);
                }
            } catch (Exception ex) {
                //ignore
            }
        }
        // Returns whatever the target setter returned.
        return result;

    }

    private Object invokeSet(Object proxy, Method m, Object[] args, CFGAnnotation annotation)
            throws IllegalAccessException, InstantiationException, InvocationTargetException, ValidationException, NoSuchMethodException, IOException {
        // Proxy calls always pass forceEditable true, so editability is never enforced on this
        // path.
        return invokeSetter(obj, m, args, annotation, true);
    }

    private Object invokeGet(Object proxy, Method m, Object[] args, boolean cascading) throws IllegalAccessException, InvocationTargetException {
        // The result is stored even for the generic accessors that invoke never looks up. It may
        // be a value inherited from the system repository.
        Object result = invokeGetter(obj, m, args, cascading);
        try {
            //cache result
            cache.put(new StringBuffer(m.getName().substring(3)).append(getImpl().getRepositoryPath()).toString(), result);
        } catch (Exception ex) {
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.log(Level.FINE, "Failed to access CFG cache: " + ExtendedException.getFormattedText(ex));
            }
        }

        return result;

    }

    public static Object invokeGetter(Object obj, Method m, Object[] args, boolean cascading) throws IllegalAccessException, InvocationTargetException {

        Object result = null;
        // System repositories answer directly and never cascade; an object of neither kind yields
        // null without the method being called.
        if (obj instanceof AllSystemProperties) {
            result = m.invoke(obj, args);
        } else if (obj instanceof AllCollectionProperties) {
            result = m.invoke(obj, args);
            Boolean metaResult = null;
            // A PropertyMetadata whose value is null counts as unset, just like a null result.
            if (result instanceof PropertyMetadata) {
                metaResult = new Boolean(((PropertyMetadata) result).getValue() == null);
            }

            if (result == null || (metaResult != null && metaResult.booleanValue())) {
                //cascade if there is no value in the collection and cascading is true

                //metadata getters take their cascading flag from the second argument, all others cascade
                boolean collectionOnly = true;
                boolean metadataCascading = true;
                // These four take the flag from their second argument, which must be a Boolean;
                // with false there, they do not cascade even when cascading is true.
                if (m.getName().equals("getMetadata") || m.getName().equals("getValue") || m.getName().equals("getValueByName") || m.getName().equals("getPropertyByName")) {
                    // use args for cascading value
                    metadataCascading = ((Boolean) args[1]).booleanValue();
                }

                //check if getter is valid for collection properties
                try {
                    // getMethod throws NoSuchMethodException, caught by the Throwable clause, when
                    // AllCollectionProperties has no public method with this name and these
                    // parameter types. The flag then stays true and the system repository is not
                    // consulted.
                    AllCollectionProperties.class.getMethod(m.getName(), m.getParameterTypes());
                    collectionOnly = false;
                } catch (java.lang.NoSuchMethodError error) {
                    //not declared by AllCollectionProperties, stays collection only
                } catch (java.lang.AbstractMethodError error) {
                    //not declared by AllCollectionProperties, stays collection only
                } catch (Throwable t) {
                    //not declared by AllCollectionProperties, stays collection only
                }
                // Cascading needs all three: the caller's or annotation's flag, the metadata flag,
                // and a method that AllCollectionProperties declares. The same Method is then
                // invoked on CFG.System() and its result replaces the collection's.
                if (cascading && metadataCascading && !collectionOnly) {
                    //check System for value
                    result = m.invoke(CFG.System(), args);
                    // A null from the system repository is logged as SEVERE but is still returned.
                    if (result == null) {
                        s_logger.log(Level.SEVERE,
                                "Unexpected condition, no default for the property getter(" + m.getName() + ")");
                    }
                }
            }
        }

        try {
            if (!m.getName().equals("getProperty")) {
            }
        } catch (Exception ex) {
        }

        return result;
    }

    private Object invokeList(Object proxy, Method m, Object[] args) throws IllegalAccessException, InvocationTargetException {
        List<CFGProperty> result = new ArrayList<CFGProperty>();

        // The branch is chosen from the proxy's interfaces, not from obj; in a system list every
        // property is marked with a null scope.
        if (proxy instanceof AllSystemProperties) {
            result = (List<CFGProperty>) m.invoke(obj, args);
            for (int j = 0; j < result.size(); j++) {
                CFGProperty sysProperty = result.get(j);
                PropertyFactory.markInheritedPropertyMetadata(sysProperty, null);
            }
        } else if (!(proxy instanceof AllSystemProperties) && proxy instanceof AllCollectionProperties) {
            // Both lists come from the same method; args[1] must be a Boolean that selects between
            // the two modes below.
            List<CFGProperty> sysResult = (List<CFGProperty>) m.invoke(CFG.System(), args);
            List<CFGProperty> collResult = (List<CFGProperty>) m.invoke(obj, args);

            //a value set on the collection wins, otherwise the system property is used

            if (((Boolean) args[1]).booleanValue()) { //return inherited properties
                // Output follows the system list order, and a system property with no collection
                // property of the same name is not added. For example, with system port 8080 and
                // the collection port unset, the system property is added with SYSTEM scope; with
                // collection port 9090, the collection property is added.
                for (int i = 0; i < sysResult.size(); i++) {
                    CFGProperty sysProperty = sysResult.get(i);
                    PropertyFactory.markInheritedPropertyMetadata(sysProperty, CFGAnnotation.Scope.SYSTEM);
                    // Names are matched by comparing getName().name() strings, and each match adds
                    // one entry, so a name repeated in the collection list yields repeated
                    // entries.
                    for (int j = 0; j < collResult.size(); j++) {
                        CFGProperty collProperty = collResult.get(j);
                        if (sysProperty.getName().name().equals(collProperty.getName().name())) {
                            // A matched system property is first reset to a null scope and marked
                            // SYSTEM again only when it is the one added.
                            PropertyFactory.markInheritedPropertyMetadata(sysProperty, null);
                            if (collProperty.getValue() == null) {
                                //if null store the System version in the internal result
                                PropertyFactory.markInheritedPropertyMetadata(sysProperty, CFGAnnotation.Scope.SYSTEM);
                                result.add(sysProperty);
                            } else {
                                result.add(collProperty);
                            }
                        }
                    }
                }
            } else { //return only explicitly set properties
                for (int i = 0; i < sysResult.size(); i++) {
                    CFGProperty sysProperty = sysResult.get(i);
                    PropertyFactory.markInheritedPropertyMetadata(sysProperty, CFGAnnotation.Scope.SYSTEM);
                    for (int j = 0; j < collResult.size(); j++) {
                        CFGProperty collProperty = collResult.get(j);
                        if (sysProperty.getName().name().equals(collProperty.getName().name())) {
                            PropertyFactory.markInheritedPropertyMetadata(sysProperty, null);
                            // A collection property is reported only if it is set and differs from
                            // the system value, such as 9090 against a system 8080; a null or
                            // equal value is dropped.
                            if (collProperty.getValue() != null) {
                                if (collProperty.getValue().equals(sysProperty.getValue())) {
                                    //collProperty equals the system value, so it is inherited; do not add
                                } else {
                                    //collProperty is different so is not inherited.
                                    result.add(collProperty);
                                }
                            }
                        }
                    }
                }
            }
        }
        // For a system proxy this is the list the target returned; for a proxy of neither
        // interface it is empty.
        return result;

    }

    private static void backupCollection(CFGRepository obj, Method m) {
        // the collection is backed up unless the method is declared in CollectionOnly
        boolean collectionOnly = false;
        try {
            // A method found in CollectionOnly means no backup is made. If getMethod throws
            // NoSuchMethodException, the Throwable clause catches it, the flag stays false and the
            // backup runs.
            CollectionOnly.class.getMethod(m.getName(), m.getParameterTypes());
            collectionOnly = true;

        } catch (java.lang.NoSuchMethodError error) {
            //not declared in CollectionOnly
            ;
        } catch (java.lang.AbstractMethodError error) {
            //not declared in CollectionOnly
            ;
        } catch (Throwable t) {
            //not declared in CollectionOnly
            ;
        }
        if (!collectionOnly) {
            obj.legacy.backup();
        }
    }

    /**
     * Runs every validator of the annotation, except state validators, against
     * the given argument for the property of method m.
     *
     * @param obj - the repository object
     * @param m - the method for this property
     * @param arg - the parameter passed in
     * @param annotation - the CFGAnnotation for the validator, it contains all the params
     * @throws NoSuchMethodException
     * @throws ValidationException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static void validate(CFGRepository obj, Method m, Object arg, CFGAnnotation annotation)
            throws NoSuchMethodException, ValidationException, InstantiationException, IllegalAccessException, InvocationTargetException {
        //actually run validation
        Class[] validators = annotation.validators();
        // Unlike invokeSetter, the given method m itself is passed to each validator. No port,
        // editability or scope checks are made and nothing is written.
        for (int i = 0; i < validators.length; i++) {
            final Class validator = validators[i];
            // StateValidators are skipped here
            if (!validator.isAssignableFrom(StateValidator.class)) {
                // The skip above applies to StateValidator and to its supertypes, since
                // isAssignableFrom is tested from the validator class toward StateValidator.
                if (validator.isAssignableFrom(FlushToDiskValidator.class)) {
                    //range check argument
                    //validation will throw exception for invalid numeric values
                    ((Validator) validator.getConstructor(int.class, int.class).newInstance(1, 100)).validate(annotation, obj, arg, m);
                } else {
                    //all other validators
                    ((Validator) validator.newInstance()).validate(annotation, obj, arg, m);
                }
            }
        }
    }
}
