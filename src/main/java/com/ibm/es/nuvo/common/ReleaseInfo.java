package com.ibm.es.nuvo.common;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.inyo.util.InyoLogger;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.util.XMLDOMUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class that holds release related information.
 */
public class ReleaseInfo
{
    /**
     * Release types
     */

    public static enum Release
    {
        /**
         * Enum constant names are matched case-sensitively by Release.valueOf, and their text also
         * builds the configuration file name, so renaming a constant changes which Release*.xml
         * file is loaded.
         */
        whitney, whitney_beta, elbrus, elbrus_c, sutter, sutter_luw
    };

    /**
     * Constant names are used as element names in the XPath lookups of getValue, so they must
     * match the XML element names exactly.
     */
    private enum Platform
    {
        windows, linux, aix, solaris, hpux, all
    };

    /**
     * Replaced on every successful initialize; set back to null when loading the XML fails, so
     * getReleaseInfo returns null until a later initialize succeeds.
     */
    private static ReleaseInfo releaseInfo = null;

    private static final String ComponentSystem = "System";

    private static final String XMLRootElement = "ReleaseRoot";

    private String releaseFileName = null;

    private String releaseJarFileName = null;

    private Release release = null;

    /**
     * Stays windows when none of the platform checks in setPlatform match.
     */
    private Platform platform = Platform.windows;

    private Document releaseInfoXmlDom = null;

    private static final String KeyRelease = "release";

    /** releaseinfo (capitalization does not matter) **/
    private static final String ReleaseInfoRoot = "releaseinfo";

    /** release.properties (capitalization does not matter) **/
    private static final String ReleasePropertiesFile = "release.properties";

    /**
     * The prefix and suffix need to be separated because the release
     * configuration file name must be in a particular case
     */

    private static final String ReleaseConfigPrefix = "Release";

    private static final String ReleaseConfigSuffix = ".xml";

    private static final String WhitneyCoreJar = "whitney_core.jar";

    private static final String ReleaseOYE = "oye";

    private static final String ReleaseOYEBeta = "oyebeta";

    private static final String XPathSeparator = "/";

    /**
     * With a null argument the properties file is read from <config
     * path>/releaseinfo/release.properties. Any IOException while opening or reading is rethrown
     * as ExtendedException G0140E naming the file.
     */
    public static void initialize(String releaseFile) throws ExtendedException
    {
        FileInputStream ris = null;

        if (releaseFile == null)
        {
            // Use the default location.
            releaseFile = CFG.System().getConfigPath() + File.separator
                    + ReleaseInfoRoot + File.separator + ReleasePropertiesFile;

            if (InyoLogger.debug)
            {
                InyoLogger.println("Release file: " + releaseFile);
            }
        }

        Properties relProps = new Properties();
        try
        {
            ris = new FileInputStream(releaseFile);
            relProps.load(ris);
        } catch (IOException e)
        {
            Message msg = new Message(
                    "G0140E.COULD_NOT_LOAD_RELEASE_INFO_CONFIG");
            msg.addArgument(releaseFile);
            ExtendedException ee = new ExtendedException(msg, e);
            throw ee;
        } finally
        {
            // A failure while closing is ignored, because the properties have already been loaded
            // or the load error is already being thrown.
            if (ris != null)
                try
                {
                    ris.close();
                } catch (IOException ioe)
                {
                } // ignore
        }

        initializeFromProp(relProps);
    }

    /**
     * Requires a non-null Properties that holds a "release" key. Otherwise it throws G0009E or
     * G0150E before any state changes, so an earlier instance stays in place.
     */
    public static void initializeFromProp(Properties buildProperties)
            throws ExtendedException
    {

        String relStr = null;

        if (buildProperties == null)
        {
            Message msg = new Message("G0009E.ARGUMENT_INVALID_VALUE");
            msg.addArgument("buildProperties");
            msg.addArgument("null");
            ExtendedException ee = new ExtendedException(msg);
            throw ee;
        }

        // get the release type of the build from the properties

        relStr = buildProperties.getProperty(KeyRelease);
        if (relStr == null)
        {
            Message msg = new Message("G0150E.COULD_NOT_DETERMINE_RELEASE_TYPE");
            msg.addArgument(KeyRelease);
            ExtendedException ee = new ExtendedException(msg);
            throw ee;
        }

        if (InyoLogger.debug)
        {
            InyoLogger.println("Release: " + relStr);
        }

        // The new instance is published before the XML is loaded, so getReleaseInfo can briefly
        // see an instance with no DOM. The catch below clears it again if loading fails.
        releaseInfo = new ReleaseInfo();
        releaseInfo.setPlatform();
        try
        {
            // An unknown release name reaches this line as an IllegalArgumentException from
            // Release.valueOf. It is rethrown as G0151E, and releaseInfo keeps the new, half-built
            // instance.
            releaseInfo.setRelease(relStr);
        } catch (IllegalArgumentException e)
        {
            Message msg = new Message("G0151E.INVALID_RELEASE");
            msg.addArgument(relStr);
            ExtendedException ee = new ExtendedException(msg, e);
            throw ee;
        }

        try
        {
            releaseInfo.loadReleaseInfofromXMLFileDom();
        } catch (ExtendedException ee)
        {
            releaseInfo = null;
            throw ee;
        }

        return;
    }

    public static ReleaseInfo getReleaseInfo()
    {
        return releaseInfo;
    }

    /**
     * Sets the release based. Note: as part of processing the argument it may
     * need to convert the name of the argument.
     */

    private void setRelease(String rel)
    {
        // OYE, Whitney, and OYE Beta have the same build name as their release
        // names, but our enum uses a separate name for OYE builds. So, we need
        // to convert between those two names.
        if (rel.equalsIgnoreCase(ReleaseOYE))
        {
            release = Release.whitney;
        }
        else if (rel.equalsIgnoreCase(ReleaseOYEBeta))
        {
            release = Release.whitney_beta;
        }
        else
        {
            // Matching is case-sensitive here, unlike the two aliases above. "Elbrus" fails, but
            // "elbrus" maps to Release.elbrus.
            release = Release.valueOf(rel);
        }
    }

    /**
     * Sets platform
     */
    private void setPlatform()
    {
        if (InyoUtil.isLinux())
        {
            platform = Platform.linux;
        } else if (InyoUtil.isWindows())
        {
            platform = Platform.windows;
        } else if (InyoUtil.isAIX())
        {
            platform = Platform.aix;
        } else if (InyoUtil.isSolaris())
        {
            platform = Platform.solaris;
        } else if (InyoUtil.isHPUX())
        {
            platform = Platform.hpux;
        }
    }

    /**
     * The resource is looked up on the classpath first and then under the config directory. The
     * name capitalises the first letter of the release, e.g. elbrus_c gives ReleaseElbrus_c.xml.
     */
    private void loadReleaseInfofromXMLFileDom() throws ExtendedException
    {
        String releaseString = release.toString();
        String whitneyCoreJar = CFG.System().getInstallPath() + File.separator
                + "lib" + File.separator + WhitneyCoreJar;

        if (InyoLogger.debug)
        {
            InyoLogger.println("Core JAR: " + whitneyCoreJar);
        }

        String releaseFile = ReleaseConfigPrefix
                + releaseString.toUpperCase().charAt(0)
                + releaseString.substring(1) + ReleaseConfigSuffix;

        if (InyoLogger.debug)
        {
            InyoLogger.println("Release configuration file: " + releaseFile);
        }

        InputStream ris = null;

        try
        {
            try
            {
                ris = ReleaseInfo.class.getResourceAsStream(XPathSeparator
                        + releaseFile);
                if (ris != null)
                {
                    // This records the expected core JAR path; it is not checked that the resource
                    // really came from that JAR.
                    releaseJarFileName = whitneyCoreJar;
                }
            } catch (Throwable e)
            {
                // Could be an IllegalArgument Exception (when file name is
                // invalid)
                ris = null;
            }

            if (ris == null)
            {
                releaseFile = CFG.System().getConfigPath() + File.separator
                        + ReleaseInfoRoot + File.separator
                        + ReleaseConfigPrefix
                        + releaseString.toUpperCase().charAt(0)
                        + releaseString.substring(1) + ReleaseConfigSuffix;
                // A missing file throws FileNotFoundException here. The catch below turns it into
                // G0140E, naming the full config path.
                ris = new FileInputStream(releaseFile);
            }
            releaseInfoXmlDom = XMLDOMUtils.readAsNonValidatingDOM(ris);
        } catch (Throwable e)
        {
            Message msg = new Message(
                    "G0140E.COULD_NOT_LOAD_RELEASE_INFO_CONFIG");
            msg.addArgument(releaseFile);
            ExtendedException ee = new ExtendedException(msg, e);
            throw ee;
        }
        // Only reached on success, so releaseFileName is either the classpath resource name or the
        // full file path.
        releaseFileName = releaseFile;
    }

    /**
     * Gets a boolean representation of the property specified by key in a given
     * component. The values true, yes, on and 1 give true; false, no, off and 0
     * give false. Any other value is an error.
     * 
     * If the key is not present the default value is used. The value itself is
     * determined the same way as in getValue().
     * 
     * @param key
     *            Key for the property. Note that this is enclosed in a section.
     * @param componentID
     *            Component the key belongs to
     * @param defaultValue
     *            Default value to use if key not found
     * @return Returns 'true' if the value of the key in the section is true
     * @exception ExtendedException
     *                Indicates key was found but it can not be converted to
     *                boolean.
     */

    public boolean getValueAsBoolean(String componentID, String key,
            boolean defaultValue) throws ExtendedException
    {

        String value = getValue(componentID, key);

        if (value == null)
        {
            return defaultValue;
        }

        value = value.trim();
        // The comparison is exact and case-sensitive after trimming, so "TRUE" or "Yes" raise
        // G0141E rather than a boolean.
        if (value.equals("true") || value.equals("yes") || value.equals("on")
                || value.equals("1"))
        {
            return true;
        }
        if (value.equals("false") || value.equals("no") || value.equals("off")
                || value.equals("0"))
        {
            return false;
        }
        Message msg = new Message("G0141E.RELEASE_INFO_KEY_NOT_BOOLEAN");
        msg.addArgument(key);
        msg.addArgument(componentID);
        msg.addArgument(value);
        ExtendedException ee = new ExtendedException(msg);
        throw ee;
    }

    /**
     * Gets a int value of the property specified by key in a given component.
     * 
     * The order of determining the value is as follows:
     * 
     * 1) Property is determined the same way as in getValueAsBoolean()
     * 2) If key is not determine to exist at any of these steps then the value
     * of defaultValue is used.
     * 
     * @param key
     *            Key for the property
     * @param componentID
     *            Component the key belongs to
     * @param defaultValue
     *            Default value to use if key not found
     * @return Returns value the key in the section
     * @exception ExtendedException
     *                Indicates key was found but it can not be converted to int.
     */

    public int getValueAsInt(String componentID, String key, int defaultValue)
            throws ExtendedException
    {

        String value = getValue(componentID, key);

        if (value == null)
        {
            return defaultValue;
        }

        value = value.trim();
        try
        {
            // parseInt accepts an optional sign and rejects decimals and out-of-range values, e.g.
            // "2147483648" raises G0142E.
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe)
        {
            Message msg = new Message("G0142E.RELEASE_INFO_KEY_NOT_INT");
            msg.addArgument(key);
            msg.addArgument(componentID);
            msg.addArgument(value);
            ExtendedException ee = new ExtendedException(msg, nfe);
            throw ee;
        }
    }

    /**
     * Gets a long value of the property specified by key in a given component.
     * 
     * The order of determining the value is as follows:
     * 
     * 1) Property is determined the same way as in getValueAsBoolean()
     * 2) If key is not determine to exist at any of these steps then the value
     * of defaultValue is used.
     * 
     * @param key
     *            Key for the property
     * @param componentID
     *            Component the key belongs to
     * @param defaultValue
     *            Default value to use if key not found
     * @return Returns value the key in the section
     * @exception ExtendedException
     *                Indicates key was found but it can not be converted to long.
     */

    public long getValueAsLong(String componentID, String key,
            long defaultValue) throws ExtendedException
    {

        String value = getValue(componentID, key);

        if (value == null)
        {
            return defaultValue;
        }

        value = value.trim();
        try
        {
            return Long.parseLong(value);
        } catch (NumberFormatException nfe)
        {
            Message msg = new Message("G0167E.RELEASE_INFO_KEY_NOT_LONG");
            msg.addArgument(key);
            msg.addArgument(componentID);
            msg.addArgument(value);
            ExtendedException ee = new ExtendedException(msg, nfe);
            throw ee;
        }
    }

    /**
     * 
     * Gets a string value of the property specified by key in a given component
     * 
     * The order of determining the value is as follows:
     * 
     * 1) First we try a platform specific key. 2) Then we try a platform
     * independent or default key. If neither of these is present the method
     * returns null.
     * 
     * @param key
     *            Key for the property
     * @param componentID
     *            Component the key belongs to
     * @return Returns value for the key in the section
     */
    public String getValue(String componentID, String key)
    {
        // Paths look like /ReleaseRoot/<component>/<platform>/<key>. A platform-specific entry
        // wins over the one under "all", and only the first matching element is used.
        String rootPrefixedComponentID = XPathSeparator + XMLRootElement
                + XPathSeparator + componentID;
        String platformSpecificPath = rootPrefixedComponentID + XPathSeparator
                + platform.toString() + XPathSeparator + key;
        String platformDefaultPath = rootPrefixedComponentID + XPathSeparator
                + Platform.all.toString() + XPathSeparator + key;
        Vector<Element> elements = XMLDOMUtils.getAllNodes(releaseInfoXmlDom,
                platformSpecificPath);
        if (elements.isEmpty())
        {
            elements = XMLDOMUtils.getAllNodes(releaseInfoXmlDom,
                    platformDefaultPath);
            if (elements.isEmpty())
            {
                return null;
            }
        }
        // getTextContent returns the text untrimmed; the typed getters trim it before parsing.
        return elements.get(0).getTextContent();
    }

    /**
     * Return true on the same condition that would make getValue("section",
     * "key") to return non-null value
     * 
     */
    public boolean isKeyPresent(String componentID, String key)
    {
        return (getValue(componentID, key) != null);
    }

    /**
     * Utility method to get release name. The name is the name of the release
     * enum constant, so OYE builds are reported as whitney.
     * 
     */
    public String getReleaseName()
    {
        return release.toString();
    }

    /**
     * Returns file name of the jar in which release info file is obtained. Will
     * return null when release info is not picked up from a jar.
     * 
     * @return the fileName
     */
    public String getReleaseJarFileName()
    {
        return releaseJarFileName;
    }

    public String getReleaseFileName()
    {
        return releaseFileName;
    }

    /**
     * With no QueryPerDay entry the limit is Long.MAX_VALUE, which in effect means unlimited.
     */
    public long getQueryPerDayLimit() throws ExtendedException
    {
        String qpdKey = "QueryPerDay";
        long retLimit = getValueAsLong(ComponentSystem, qpdKey, Long.MAX_VALUE);
        return retLimit;
    }

}
