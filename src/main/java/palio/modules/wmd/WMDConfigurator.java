/*
 * Creates and registers a Hibernate connector for the WMD plugin, mapping the Directory and File
 * entities by annotation. The constructor first picks an unused name, then fills the properties,
 * taking the connection settings from a named connector or from "palio", and only then reads the
 * url. If init fails, the error is logged and the connector object is still kept and returned by
 * getConnector.
 */
package palio.modules.wmd;

import java.util.Properties;
import java.util.Set;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.connectors.Connector;
import palio.connectors.ConnectorExtractor;
import palio.connectors.hibernate.HibernateConnector;
import palio.modules.wmd.model.Directory;
import palio.modules.wmd.model.File;

public class WMDConfigurator {




    private static String CONNECTOR_NAME_PREFIX = "wmd";
    private HibernateConnector connector;
    private String externalConnectorName;
    private String wmdConnectorName;

    public WMDConfigurator(Instance instance, Properties initProperties) {
	//nazwa konektora
	wmdConnectorName = getConnectorName(instance);
	if (initProperties == null) {
	    initProperties = new Properties();
	}
	setConfigurationProperties(initProperties, instance);
	// Read after the properties are filled, so a url copied from another connector is the one
	// used.
	String url = initProperties.getProperty("url");

	connector = new HibernateConnector(url, wmdConnectorName, initProperties);
	try {
	    connector.setInstance(instance);
	    connector.init();
	    instance.addConnector(wmdConnectorName, connector, false);
	} catch (PalioException e) {
	    Logger.error(instance, "Could not init HibernateConnector.", e);
	}
    }

    /**
     * Podaje skonfigurowany {@link HibernateConnector} do WMD
     *
     * @return konfiguracja Hibernejta dla pluginu WMD
     */
    public HibernateConnector getConnector() {
	return connector;
    }

    /**
     * Podaje nazwê konektora do zewnêtrznej bazy danych
     *
     * @return nazwa konektora zewnêtrznego
     */
    public String getExternalConnectorName() {
	// Null unless settings were copied from another connector.
	return externalConnectorName;
    }

    /**
     * An explicit "connector" property always wins and overwrites any url, user and password that
     * were given; otherwise all three are copied from "palio" if even one of them is missing.
     */
    private void setConfigurationProperties(Properties initProperties, Instance instance) {

	initProperties.setProperty("mappingMethod", "annotation");
	String classes =
		Directory.class.getName() + ";"
		+ File.class.getName();
	initProperties.setProperty("mapClasses", classes);
	initProperties.setProperty("hibernateLoggerLevel", "DEBUG");
	initProperties.setProperty("name", wmdConnectorName);
	initProperties.setProperty("hibernate.current_session_context_class", "thread");

	String connector = initProperties.getProperty("connector");
	//konektor który zosta³ skonfigurowany w konfiguracji pluginu
	if (connector != null) {
	    Connector sqlConn = instance.getConnector(connector);
	    copyConnectorProperties(sqlConn, initProperties);
	    Logger.info(instance, "WMDConfigurator->Connector settings copied from " + sqlConn.getName());
	} else {
	    // brak pelnej konfiguracji polaczenia - ustawienia z konektora palio
	    Set<String> properties = initProperties.stringPropertyNames();
	    boolean hasUrl = properties.contains("url");
	    boolean hasUser = properties.contains("user");
	    boolean hasPassword = properties.contains("password");
	    if (!hasUrl || !hasUser || !hasPassword) {
		Connector palioConnector = instance.getConnector("palio");
		copyConnectorProperties(palioConnector, initProperties);
		Logger.info(instance, "WMDConfigurator->Connector settings copied from " + palioConnector.getName());
	    }

	}
    }

    /**
     * The extractor's values are written with setProperty, which rejects null values, and the
     * source connector's name is recorded as the external connector.
     */
    private void copyConnectorProperties(Connector connector, Properties initProperties) {
	String url = ConnectorExtractor.getUrl(connector);
	String user = ConnectorExtractor.getUser(connector);
	String password = ConnectorExtractor.getPasswd(connector);
	initProperties.setProperty("user", user);
	initProperties.setProperty("password", password);
	initProperties.setProperty("url", url);
	this.externalConnectorName = connector.getName();
    }

    /**
     * Probes wmd_0, wmd_1 and so on; if wmd_0 and wmd_1 are registered, the result is wmd_2.
     */
    private String getConnectorName(Instance instance) {
	int counter = 0;
	Connector connector = instance.getConnector(CONNECTOR_NAME_PREFIX + "_" + counter);

	while (connector != null) {
	    counter++;
	    connector = instance.getConnector(CONNECTOR_NAME_PREFIX + "_" + counter);
	}
	return CONNECTOR_NAME_PREFIX + "_" + counter;
    }
}
