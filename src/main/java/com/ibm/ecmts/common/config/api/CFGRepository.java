/*
 * Keeps a configuration object tree in an XML repository file, read and written with XStream, and
 * fills it with values from a defaults file found either as a classpath resource or on disk.
 * Construction reads the file and, if the file does not exist, copies values from a legacy
 * Repository through reflective getter and setter calls and then writes the file. It then builds
 * property metadata from the annotated getters of AllSystemProperties or AllCollectionProperties.
 * serialize and deserialize synchronize on the instance, and deserialize clears the shared
 * CFGProxy cache. Freshness timestamps let callers compare the file's modified time against a
 * recorded baseline.
 */
package com.ibm.ecmts.common.config.api;

import com.ibm.ecmts.client.infra.ECMTSClientLogger;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.ecmts.common.config.meta.PropertyFactory;
import com.ibm.ecmts.common.config.meta.PropertyMetadata;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationDeserialisationException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.reflection.AbstractReflectionConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;

public class CFGRepository extends CFGImpl implements Repository, Serializable {

    private static final long serialVersionUID = 1139915259190344297L;
    public static final String DEFAULT_FOLDER = "defaults";

    private static ECMTSClientLogger s_logger = new ECMTSClientLogger(
            CFGRepository.class.getName());
    /**
     * Only the file name is used for the classpath lookup under /com/ibm/ecmts/common/config/; the
     * full path is read only when that resource is absent.
     */
    private File repositoryDefaultsPath;
    /**
     * Becomes true once defaults or the repository file are read, or a legacy migration is
     * written; init calls loadMetadata only when it is true.
     */
    private boolean loaded;
    /**
     * Set only by callers through setCachedDate; nothing in this class derives it.
     */
    private Date cachedDate;

    protected Repository legacy;
    /**
     * Volatile so that threads reading these timestamps without a lock see the latest stored
     * values.
     */
    protected volatile long lastFreshnessTestTime;
    protected volatile long lastRepositoryFileModifiedTime;

    public CFGRepository() {
    }

    /**
     * With a null repository path, init never runs, so config stays unset and nothing is read.
     */
    public CFGRepository(File repositoryFullPath, File defaultRepositoryFullPath, Repository legacy) {
        if (repositoryFullPath != null) {
            this.loaded = false;
            this.repositoryPath = repositoryFullPath;
            this.repositoryDefaultsPath = defaultRepositoryFullPath;
            this.legacy = legacy;
            init(legacy);
        }
    }

    /**
     * deserialize runs first and is not wrapped here, so a ConfigurationDeserialisationException
     * after its retries propagates out of the constructor.
     */
    private void init(Repository lagacy) {
        // A fresh Config gives migration, and a missing repository file, an object for the setters
        // to write into.
        this.config = new Config();
        deserialize();
        // Migration runs only when no repository file exists; a successful serialize creates the
        // file, so later constructions skip this branch.
        if (!repositoryPath.exists()) {
            try {
                loadConfigFromLegacy(lagacy);
            } catch (Exception e) {
                s_logger.log(Level.SEVERE, "Failed to init: "
                        + ExtendedException.getFormattedText(e));

            }
        }
        if (loaded) {
            loadMetadata();
        }

        // initialize timestamps used in testing for freshness
        updateLastFreshnessTestTime();
        // File.lastModified returns 0 for a missing file, so the baseline is 0 until the file
        // exists.
        updateLastRepositoryFileModifiedTime();
    }

    /**
     * @return the lastFreshnessTestTime
     */
    public long getLastFreshnessTestTime() {
        return this.lastFreshnessTestTime;
    }

    /**
     * Update the lastFreshnessTestTime attribute of this CFGRepository to the current time
     */
    public void updateLastFreshnessTestTime() {
        this.lastFreshnessTestTime = System.currentTimeMillis();
    }

    /**
     * @return the lastRepositoryFileModifiedTime
     */
    public long getLastRepositoryFileModifiedTime() {
        return this.lastRepositoryFileModifiedTime;
    }

    /**
     * Update the lastRepositoryFileModifiedTime attribute of this CFGRepository to the
     * repository file's current modified time as read from the filesystem
     */
    public void updateLastRepositoryFileModifiedTime() {
        // Comparing this stored value with getCurrentRepositoryFileModifiedTime shows whether the
        // file changed after the last update.
        this.lastRepositoryFileModifiedTime = this.repositoryPath.lastModified();
    }

    /**
     * Obtains a fresh modified-time value from the filesystem.
     *
     * @return the modified time of the repository file according to the filesystem's clock
     */
    public long getCurrentRepositoryFileModifiedTime() {
        return this.repositoryPath.lastModified();
    }

    /**
     * Copies legacy values reflectively: for each method declared on the legacy class whose name
     * starts with "get", it reads the value and calls the matching "set" method on this object.
     * The setter is looked up with the exact runtime class of the value, so a setter whose
     * parameter is a primitive or a supertype is not found and the value is skipped without
     * notice.
     */
    private void loadConfigFromLegacy(Repository legacy) throws IOException {
        // A legacy store that cannot be deserialized leaves nothing to migrate, and loaded stays
        // false.
        if ((legacy == null) || (!legacy.deserialize())) {
            return;
        }
        Method[] methods = legacy.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            String methodName = method.getName();
            if (methodName.startsWith("get")) {
                Method getter = null;
                Method setter = null;
                try {
                    // getMethod with no parameter types finds only public no-argument getters; any
                    // other get-method throws and is skipped.
                    getter = legacy.getClass().getMethod(methodName);
                } catch (Exception e) {
                    continue;
                }
                Object value = null;
                Object defaultValue = null;
                if (getter != null) {
                    try {
                        value = getter.invoke(legacy);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                if (value != null) {
                    // For system repositories, the current value from this object's own getter of
                    // the same name (held in the variable named setter) is the comparison
                    // baseline, so legacy values equal to it are not copied.
                    if (this instanceof CFGSystem) {
                        try {
                            setter = getClass().getMethod(methodName);
                            defaultValue = setter.invoke(this);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    // shall we consider it set if it was the same as default.
                    // YES for Collection
                    if (getClass().equals(CFGCollection.class)
                            || !value.equals(defaultValue)) {
                        try {
                            methodName = "set" + methodName.substring(3);
                            setter = getClass().getMethod(methodName,
                                    new Class[] { value.getClass() });
                            setter.invoke(this, new Object[] { value });
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }
        }
        // Creation date, creation version and physical path have no setters, so they are copied
        // straight into config.index; the cast assumes the legacy object is a CFG15Collection
        // whenever this is exactly CFGCollection.
        if ((getClass().equals(CFGCollection.class))
                && (((CFG15Collection) legacy).config15 != null)) {
            // set values not exposed via API
            this.config.index.creationDate = ((CFG15Collection) legacy).config15.collection.creationDate;
            this.config.index.serverCreationVersion = ((CFG15Collection) legacy).config15.collection.serverCreationVersion;
            this.config.index.physicalPath = ((CFG15Collection) legacy).getPhysicalPath();
        }
        // backup
        if (this instanceof CFGSystem) {
            // Renames the legacy store aside with the dated suffix applied by backup(File).
            legacy.backup();
        }
        // serialize all not null or not default values
        try {
            // loaded becomes true only if the write succeeds; a ConcurrentModificationException is
            // only logged, while an IOException propagates to init's catch.
            serialize();
            loaded = true;
        } catch (ConcurrentModificationException e) {
            s_logger.log(Level.SEVERE, "Failed to serialize the "
                    + "repository: " + ExtendedException.getFormattedText(e));
        }
    }

    /**
     * @return boolean indicating if repository is loaded
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Locking holds no state: the methods always report unlocked, and lock and unlock always
     * report success.
     */
    public boolean isLocked() {
        return false;
    }

    public boolean lock() {
        return true;
    }

    @Override
    public boolean unlock() {
        return true;
    }

    /**
     * With backup true, the repository file is renamed, so it no longer exists at repositoryPath
     * afterwards.
     */
    protected void close(boolean backup) {
        if (backup) {
            backup();
        }
    }

    @Override
    public void backup() {
        backup(repositoryPath);
    }

    /**
     * Renames the file to its canonical path plus ".sav." plus today's date formatted as
     * month.day.year; a missing file is skipped, and the boolean result of renameTo is not
     * checked.
     */
    public static void backup(File toBackup) {
        try {
            if (toBackup.exists()) {
                toBackup.renameTo(new File(toBackup.getCanonicalPath()
                        + ".sav."
                        + new SimpleDateFormat("MM.dd.yyyy").format(Calendar
                                .getInstance().getTime())));
            }
        } catch (IOException e) {
            s_logger.log(Level.SEVERE, "Failed to backup, file might not exist, locked or permissions not granted. File= " + toBackup + ": " + ExtendedException.getFormattedText(e));
        }
    }

    @Override
    public Date currentDate() {
        // Uses the file's modified time, so a missing file yields the epoch date (time 0).
        return new Date(repositoryPath.lastModified());
    }

    @Override
    public Date cachedDate() {
        return cachedDate;
    }

    @Override
    public void setCachedDate(Date date) {
        cachedDate = date;
    }

    /**
     * Writes config as XML in place. The "this$0" omissions keep the synthetic outer-instance
     * reference of the inner config classes out of the XML. The file is opened in "rws" mode, so
     * content and metadata writes are synchronous. If the new content is shorter, it is padded
     * with spaces to the old length, written, and then cut to the new length. For example, with an
     * old file of 120 bytes and new XML of 100, bytes 100 to 119 are written as spaces and
     * setLength then trims the file to 100 bytes.
     */
    public synchronized void serialize() throws ConcurrentModificationException, IOException {
        XStream xstream = new XStream(new DomDriver());
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] { "com.ibm.ecmts.**" });
        xstream.alias("config", com.ibm.ecmts.common.config.api.CFGImpl.Config.class);
        xstream.omitField(Config.class, "this$0");
        xstream.omitField(AllSystemProperties.class, "this$0");
        xstream.omitField(Server.class, "this$0");
        xstream.omitField(Query.class, "this$0");
        xstream.omitField(Index.class, "this$0");
        xstream.autodetectAnnotations(true);

        String xml = xstream.toXML(config);

        byte[] xmlBytes = xml.getBytes("UTF-8");
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(repositoryPath, "rws");
            long oldFileSize = raf.length();
            long newFileSize = xmlBytes.length;

            if (newFileSize < oldFileSize) {
                // pad the xmlBytes with spaces
                byte[] tempArray = Arrays.copyOf(xmlBytes, (int) oldFileSize);
                Arrays.fill(tempArray, (int) newFileSize, tempArray.length,
                        (byte) ' ');
                xmlBytes = tempArray;
            }
            raf.write(xmlBytes);
            // truncate the file to newFileSize bytes, for the case when the
            // old file was longer than the new content.
            raf.setLength(newFileSize);
        } catch (IOException e) {
            s_logger.log(Level.SEVERE, "Failed to serialize " + repositoryPath.getAbsolutePath()
                    + ": " + ExtendedException.getFormattedText(e));
            // Rethrown after logging, so the caller sees the IO failure.
            throw e;
        } finally {
            if (raf != null) {
                raf.close();
            }
        }
    }

    @Override
    public synchronized boolean deserialize() {
        boolean ok = false;
        int retry = 0;
        final int RETRY_MAX = 10;
        ConfigurationDeserialisationException ex = null;

        // The mapper override logs a warning whenever it is asked about a member whose declaring
        // class is Object, then returns the default answer unchanged.
        XStream xstream = new XStream(new DomDriver()) {
            @Override
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                return new MapperWrapper(next) {
                    @Override
                    public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                        if (definedIn == Object.class) {
                            s_logger.log(Level.WARNING, repositoryPath.getAbsolutePath()
                                    + " has unrecognized xml tag: " + fieldName);
                        }
                        return super.shouldSerializeMember(definedIn, fieldName);
                    }
                };
            }
        };

        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] { "com.ibm.ecmts.**" });

        xstream.alias("config", com.ibm.ecmts.common.config.api.CFGImpl.Config.class);
        // These aliases map the XML element names "pysicalPath" and "securedPort" onto the fields
        // physicalPath and securePort when reading.
        xstream.aliasField("pysicalPath",
                com.ibm.ecmts.common.config.api.CFGImpl.Index.class, "physicalPath");
        xstream.aliasField("securedPort",
                com.ibm.ecmts.common.config.api.CFGImpl.Server.class, "securePort");
        xstream.autodetectAnnotations(true);

        while (!ok && retry < RETRY_MAX) {
            retry++;
            try {
                // Defaults load once per instance, because defaultConfig is non-null after that,
                // and the classpath resource takes precedence over the file. loaded is set even
                // when neither source exists.
                if ((defaultConfig == null)
                        && (repositoryDefaultsPath != null)) {

                    InputStream defaultAsResource = getClass()
                            .getResourceAsStream(
                                    "/com/ibm/ecmts/common/config/"
                                            + repositoryDefaultsPath.getName());

                    if (defaultAsResource != null) {
                        if (s_logger.isLoggable(Level.FINE)) {
                            s_logger.fine("Loading defaults as a resource "
                                    + repositoryDefaultsPath.getName());
                        }
                        defaultConfig = (Config) xstream
                                .fromXML(defaultAsResource);
                    } else if (repositoryDefaultsPath.exists()) {
                        defaultConfig = (Config) xstream
                                .fromXML(new InputStreamReader(new FileInputStream(repositoryDefaultsPath), "UTF-8"));
                    } else {
                        s_logger.log(Level.SEVERE, "Failed to load default configuration");
                    }
                    loaded = true;
                }

                // A missing repository file is not an error; config keeps whatever it held, such
                // as the empty Config from init.
                if (this.repositoryPath.exists()) {
                    InputStreamReader repositoryReader = new InputStreamReader(new FileInputStream(this.repositoryPath), "UTF-8");
                    try {
                        this.config = (Config) xstream.fromXML(repositoryReader);
                    } finally {
                        repositoryReader.close();
                    }
                    loaded = true;
                }

                // Clear proxy cache once the repository is deserialized
                CFGProxy.cache.clear();
                // Reached only when no exception occurred, after the static CFGProxy cache was
                // cleared so proxies re-read the new values.
                ok = true;
            } catch (AbstractReflectionConverter.UnknownFieldException e) {
                Message m = new Message("G0026E.CONFIG_UNRECOGNIZED_TAG_ERROR",
                        repositoryPath.getAbsolutePath(), e.get("field"));
                throw new ConfigurationDeserialisationException(m, e);
            } catch (ConversionException e) {
                s_logger.log(Level.SEVERE, "Failed to deserialize " + repositoryPath.getAbsolutePath()
                                + " unrecognized path:" + e.get("path") + " exception=" + ExtendedException.getFormattedText(e));
                Message m = new Message("G0026E.CONFIG_DESERIALISATION_PATH_ERROR",
                        repositoryPath.getAbsolutePath(), e.get("path"));
                throw new ConfigurationDeserialisationException(m, e);
            } catch (XStreamException e) {
                s_logger.log(Level.WARNING,
                        "Failed to deserialize " + repositoryPath.getAbsolutePath() + " retry="
                                + retry + ": " + ExtendedException.getFormattedText(e));
                ex = new ConfigurationDeserialisationException(
                        repositoryPath.getAbsolutePath(), e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    // ignore
                }
            } catch (Throwable e) {
                s_logger.log(Level.WARNING,
                        "Failed to deserialize " + repositoryPath.getAbsolutePath() + " retry="
                                + retry + ": " + ExtendedException.getFormattedText(e));
                // This branch also catches Errors, and the cause is dropped from the exception
                // that is finally thrown.
                ex = new ConfigurationDeserialisationException(
                        repositoryPath.getAbsolutePath(), null);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    // ignore
                }
            }
        }
        if (!ok) {
            // ex is non-null here, because every failed attempt that does not throw sets it.
            throw ex;
        }
        return loaded;
    }

    /**
     * Rebuilds the default and current property metadata from the loaded configurations.
     */
    public void loadMetadata() {
        // config is temporarily switched to defaultConfig so that the getters invoked during
        // population read default values; it is then restored for the current pass.
        // defaultMetadata is cleared only for CFGSystem, while other classes overwrite its entries
        // by name.
        CFGImpl.Config currentConfig = config;

        if (this instanceof CFGSystem) {
            defaultMetadata.clear();
        }

        metadata.clear();
        try {
            Method[] methods = null;
            if (this instanceof AllSystemProperties) {
                methods = AllSystemProperties.class
                        .getMethods();
            } else {
                methods = AllCollectionProperties.class
                        .getMethods();
            }
            if (defaultConfig != null) {
                config = defaultConfig;
                populateMetadata(methods, defaultMetadata);
            }
            config = currentConfig;
            populateMetadata(methods, metadata);
        } catch (Exception e) {
            s_logger.log(Level.SEVERE, "Failed to load metadata: " + ExtendedException.getFormattedText(e));
        }
    }

    /**
     * For each method carrying a CFGAnnotation, the property name drops the first three characters
     * and lowercases the next one, so getMaxResults becomes maxResults. In the current pass,
     * defaultVal comes from defaultMetadata. A property with no default entry throws a
     * NullPointerException inside the try, is logged, and leaves property null.
     */
    private void populateMetadata(Method[] methods, Map<String, PropertyMetadata> metadata) {
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];

            Annotation[] annotations = method.getDeclaredAnnotations();
            for (Annotation annotation : annotations) {
                if (annotation instanceof CFGAnnotation) {
                    CFGAnnotation myAnnotation = (CFGAnnotation) annotation;
                    String propertyName = method.getName().substring(3, 4)
                            .toLowerCase() + method.getName().substring(4);

                    // if not set at all, it will return default
                    PropertyMetadata property = null;
                    PropertyMetadata defaultProperty = null;
                    try {
                        Object defaultVal = null;
                        // The identity comparison tells the current pass from the defaults pass,
                        // which passes defaultMetadata itself.
                        if ((metadata != defaultMetadata)
                                && (defaultMetadata != null)
                                && (defaultMetadata.size() > 0)) {
                            defaultProperty = defaultMetadata.get(propertyName);
                            defaultVal = defaultProperty.getValue();
                        }

                        // The getter runs through CFGProxy against this object, so it reads
                        // whichever config is currently installed by loadMetadata.
                        Object obj = CFGProxy.invokeGetter(this,
                                method,
                                new Object[] {},
                                false);

                        property = PropertyFactory.propertyMetadata(
                                (this instanceof SystemProperties)
                                        ? PropertyFactory
                                                  .systemProperty(propertyName)
                                        : PropertyFactory
                                                  .collectionProperty(propertyName),
                                obj, myAnnotation.editable(),
                                myAnnotation.restart(),
                                myAnnotation.cascading(),
                                myAnnotation.advanced(), myAnnotation.hidden(),
                                myAnnotation.type(), myAnnotation.scope(),
                                myAnnotation.subSystem(),
                                myAnnotation.description(), defaultVal);
                        // Only a loaded value that differs from a non-null default is validated,
                        // and validation failures are only logged, so invalid values still get
                        // metadata entries.
                        if ((metadata != defaultMetadata) && (defaultVal != null) && (obj != null) &&
                            !defaultVal.equals(obj)) {
                            try {
                                CFGProxy.validate(this,
                                        method,
                                        obj,
                                        myAnnotation);
                            }
                            // CHECKSTYLE:OFF - don't care for invoke methodname check for nexted exception
                            catch (ValidationException ve) {
                                // CHECKSTYLE:ON
                                s_logger.log(Level.SEVERE,
                                        "Validation error, failed to validate loaded configuration: " + ExtendedException.getFormattedText(ve));
                            }
                            // CHECKSTYLE:OFF - don't care for invoke methodname check for nexted exception
                            catch (Exception nfe) {
                                // CHECKSTYLE:ON
                                s_logger.log(Level.WARNING,
                                        "Failed to validate loaded configuration: " + ExtendedException.getFormattedText(nfe));
                            }
                        }
                    } catch (Exception e) {
                        s_logger.log(Level.SEVERE, "Failed to populate metadata: " + ExtendedException.getFormattedText(e));
                    }
                    try {
                        // The entry is stored even when building failed and property is null, so
                        // lookups can return null for an annotated name.
                        metadata.put(propertyName, property);
                    } catch (Throwable t) {
                        t.getMessage();
                    }
                }
            }
        }
    }

}
