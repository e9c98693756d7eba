package com.ralvera.core.connection.xmpp.smack.connection;

import org.jivesoftware.smack.ConnectionConfiguration;

public interface ConnectionConfigurationTuner {

    <T extends ConnectionConfiguration> T tuneConfiguration(T configuration);

}
