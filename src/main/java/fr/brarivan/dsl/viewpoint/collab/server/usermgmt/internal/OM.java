/*
 * Holds the bundle id, bundle and logger of the user-management plug-in, plus the OSGi activator
 * that records its running instance in a static field for later lookup.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal;

import java.io.IOException;

import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.net4j.util.om.OMBundle;
import org.eclipse.net4j.util.om.OMPlatform;
import org.eclipse.net4j.util.om.OSGiActivator;
import org.eclipse.net4j.util.om.log.OMLogger;
import org.osgi.framework.BundleContext;

public abstract class OM {
	public static final String BUNDLE_ID = "fr.brarivan.dsl.viewpoint.collab.server.usermgmt"; //$NON-NLS-1$

	/**
	 * The bundle.
	 */
	public static final OMBundle BUNDLE = OMPlatform.INSTANCE.bundle(BUNDLE_ID, OM.class);

	/**
	 * The bundle-specific logger.
	 */
	public static final OMLogger LOG = BUNDLE.logger();

	public static class Activator extends OSGiActivator {

		private static Activator activator;

		public Activator() throws IOException {
			super(BUNDLE);
		}

		@Override
		protected void doStart() throws Exception {
			// Until doStart has run, getDefault returns null and getBundleContext throws a
			// NullPointerException.
			activator = this;
		}


		public static Activator getDefault() {
			return activator;
		}

		public static IManagedContainer getContainer() {
			// Returns the shared plug-in container whether or not the activator has started.
			return IPluginContainer.INSTANCE;
		}

		public static BundleContext getBundleContext() {
		   return activator.bundleContext;
		}
	}
}
