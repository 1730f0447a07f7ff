package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.emf.cdo.internal.server.mem.MEMStoreFactory;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.net4j.CDONet4jServerUtil;
import org.eclipse.emf.cdo.spi.server.InternalRepository;
import org.eclipse.emf.cdo.spi.server.InternalSessionManager;
import org.eclipse.emf.cdo.spi.server.RepositoryConfigurator;
import org.eclipse.emf.cdo.spi.server.RepositoryFactory;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.security.IAuthenticator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts a CDO repository server outside OSGi from a cdo-server.xml file, with the factories of
 * this bundle's plugin.xml.
 */
public final class CollabServerLauncher {

	private static final Object REGISTRY_TOKEN = new Object();

	/**
	 * Stands in for net4j's own declaration of its factories extension point, which the served
	 * net4j jar does not carry.
	 */
	private static final String NET4J_FACTORIES_DECLARATION = "<plugin><extension-point id=\"factories\" name=\"Factories\"/></plugin>";

	private CollabServerLauncher() {
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]));
		// The acceptors serve on their own threads until the process is stopped.
		Thread.currentThread().join();
	}

	/**
	 * Starts the repositories and the acceptors of the given cdo-server.xml file.
	 */
	public static IRepository[] start(File configFile) throws Exception {
		createRegistry();
		IManagedContainer container = OM.Activator.getContainer();
		Net4jUtil.prepareContainer(container);
		TCPUtil.prepareContainer(container);
		CDONet4jServerUtil.prepareContainer(container);

		RepositoryConfigurator configurator = new RepositoryConfigurator(container) {
			@Override
			protected void setUserManager(InternalRepository repository, Element repositoryConfig) throws CoreException {
				super.setUserManager(repository, repositoryConfig);
				// The user manager checks the passwords itself, so that its delegate is used.
				InternalSessionManager sessionManager = repository.getSessionManager();
				if (sessionManager != null && sessionManager.getUserManager() instanceof IAuthenticator) {
					sessionManager.setAuthenticator((IAuthenticator) sessionManager.getUserManager());
				}
			}
		};
		configurator.getStoreFactories().put("mem", new MEMStoreFactory());
		configurator.getRepositoryFactories().put(RepositoryFactory.TYPE, new RepositoryFactory());
		IRepository[] repositories = configurator.configure(configFile);

		NodeList acceptors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile)
				.getElementsByTagName("acceptor");
		for (int i = 0; i < acceptors.getLength(); i++) {
			Element acceptor = (Element) acceptors.item(i);
			Net4jUtil.getAcceptor(container, acceptor.getAttribute("type"),
					acceptor.getAttribute("listenAddr") + ":" + acceptor.getAttribute("port"));
		}
		return repositories;
	}

	/**
	 * Makes an extension registry available outside OSGi, with this bundle's plugin.xml. A registry
	 * that is already there is kept.
	 */
	private static void createRegistry() throws CoreException {
		if (RegistryFactory.getRegistry() != null) {
			return;
		}
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), REGISTRY_TOKEN,
				null);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		registry.addContribution(new ByteArrayInputStream(NET4J_FACTORIES_DECLARATION.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor("org.eclipse.net4j.util"), false, null, null, REGISTRY_TOKEN);
		registry.addContribution(CollabServerLauncher.class.getResourceAsStream("/plugin.xml"),
				ContributorFactorySimple.createContributor(OM.BUNDLE_ID), false, null, null, REGISTRY_TOKEN);
	}
}
