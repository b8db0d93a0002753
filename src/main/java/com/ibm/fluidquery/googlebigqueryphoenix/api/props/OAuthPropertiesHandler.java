/*
 * Fills OAuth client properties during prepare when authenticationMethod equals OAuth2Embedded,
 * ignoring case. loadCredentials picks a client config from the registry tied to the driver's URL,
 * and applyCredentials copies its fields into the properties; validate does nothing.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.OAuthClientConfig;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.OAuthConfigRegistry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

/**
 * <p>This handler is used to store OAuth property values.</p>
 */
public class OAuthPropertiesHandler implements PropertyHook
{
	public static final OAuthPropertiesHandler OAUTH = new OAuthPropertiesHandler();

	@Override
	public void prepare( AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props )
	{
		// A null authenticationMethod simply compares false, so no credentials are loaded.
		if ( "OAuth2Embedded".equalsIgnoreCase( props.getString( "authenticationMethod" ) ) )
		{
			OAuthClientConfig credentials = loadCredentials( driver, props );


			applyCredentials( credentials, props );
        }
    }
    
    /**
     * Null credentials leave props untouched; otherwise the four client fields are written
     * whatever values they already hold.
     */
    public void applyCredentials(OAuthClientConfig credentials, ConnectionProperties2 props) {
        if (credentials != null) {
            props.setValue( "ClientID", credentials.getClientId() );
            props.setValue( "ClientSecret", credentials.getClientSecret() );
            props.setValue( "AuthURI", credentials.getAuthUri() );
            props.setValue( "TokenURI", credentials.getTokenUri() );
            String scope = credentials.getScope();
            // Scope is written only when non-empty, so an existing Scope survives a config that
            // has none.
            if (!TextUtils.isEmpty(scope)) {
                props.setValue("Scope", scope);
            }
        }
    }
    
    public OAuthClientConfig loadCredentials(AbstractSqlDriver driver, ConnectionProperties2 props) {
        OAuthClientConfig   newConfig = null;

        OAuthConfigRegistry registry = OAuthConfigRegistry.getInstance(driver.getUrl());
        String appResolverKey = registry.getAppResolver();

        // With no resolver key the registry's default config is used; otherwise the key names a
        // property whose value selects the app, e.g. a resolver of AppName and AppName=reports
        // looks up the reports config.
        if (TextUtils.isEmpty(appResolverKey))
        {
            newConfig = registry.getConfig("default");
        }
        else
        {
            String appName = props.getString(appResolverKey);

            // An empty app name returns null, so nothing is applied and there is no fallback to
            // the default config.
            if (!TextUtils.isEmpty(appName))
            {
                newConfig = registry.getConfig(appName);
            }
        }
        return newConfig;
    }

    @Override
    public void validate(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props)
	{
	}
}
