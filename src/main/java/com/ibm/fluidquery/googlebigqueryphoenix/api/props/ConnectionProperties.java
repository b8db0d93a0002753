package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDriverPropertyInfos;

import java.util.Map;
import java.util.ResourceBundle;

/**
 * Defines the properties for a connection.
 */
public class ConnectionProperties implements PropertyNames
{
    /**
     * Shared seed registry; every instance copies from it.
     */
    private static  final   PropertyRegistry    BASE_REGISTRY = new PropertyRegistry();

    /**
     * Each instance gets its own registry, so adding bundles never touches BASE_REGISTRY.
     */
    private final   PropertyRegistry    registry = newRegistry();

    /**
     * The loop runs from the last name to the first, so the first-named bundle is added last. Null
     * names are skipped. getBundle throws MissingResourceException when a bundle cannot be found.
     */
    protected ConnectionProperties(String... rawResourceBundleNames )
    {
        // Bundles are added from last to first.
        for ( int idx = rawResourceBundleNames.length - 1; idx >= 0; idx-- )
        {
            if ( rawResourceBundleNames[ idx ] != null )
            {
                ResourceBundle    bundle = ResourceBundle.getBundle( rawResourceBundleNames[ idx ] );

                registry.addBundle( bundle );
            }
        }
	}

    /** Construct a new registry, which is initialized from the base registry */
	public static PropertyRegistry newRegistry() { return new PropertyRegistry( BASE_REGISTRY ); }

	/** Apply driver infos to the registry */
    public  void    applyDriverInfos( BaseDriverPropertyInfos infos )
    {
        // Writes this instance's registry entries into the given infos.
        registry.fillDriverInfos( infos );
    }

    /** Get the registry of driver properties */
    public  PropertyRegistry    getRegistry() { return registry; }

    /** Get properties for a particular configuration */
	public ConnectionProperties2 getProperty( AbstractSqlDriver driver, String configurationName ) { return registry.createProperties( driver, configurationName, (Map) null ); }

    /** Get properties for a particular configuration or the defaults */
    public ConnectionProperties2 getPropertyOrDefault( AbstractSqlDriver driver, String configurationName, ConnectionProperties2 defaults ) { return registry.mergeProperties( driver, configurationName, defaults ); }

    /** Get defaults for properties whose defaults are arrays. */
    public Map<String,String[]> getArrayProperties() { return null; }
    
    /**
     * <p>This handler is a simple class to supply when you don't require a per-property
     * prepare() or validate() method.</p>
     */
    public  static  class   NoOpHandler implements PropertyHook
    {
        /**
         * Shared stateless instance.
         */
        public static final NoOpHandler NO_OP = new NoOpHandler();
        
        /** Does nothing */
        @Override
        public void prepare( AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props )
        {}

        /** Does nothing */
        @Override
        public void validate( AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props )
        {}

    }
}
