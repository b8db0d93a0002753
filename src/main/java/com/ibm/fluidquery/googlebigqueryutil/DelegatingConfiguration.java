package com.ibm.fluidquery.googlebigqueryutil;

import java.util.Collections;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * The JAAS configuration LoginSession installs: the entries of the configuration it wraps, and for
 * a login name that has none there, a Kerberos login from the ticket cache.
 */
public class DelegatingConfiguration extends Configuration {

    private final Configuration delegate;

    public DelegatingConfiguration(Configuration delegate) {
        this.delegate = delegate;
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        // A null delegate counts as having no entries for any name.
        AppConfigurationEntry[] entries = delegate == null ? null : delegate.getAppConfigurationEntry(name);
        // An empty array falls through like null, so every name gets at least one entry.
        if (entries != null && entries.length > 0) {
            return entries;
        }
        // A new array on each call, with the Kerberos module required and credentials taken from
        // the ticket cache.
        return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.singletonMap("useTicketCache", "true")) };
    }

    @Override
    public void refresh() {
        if (delegate != null) {
            delegate.refresh();
        }
    }
}
