/*
 * Builds CollabFileUserManager instances for the net4j factory type collab_file and treats the
 * description string as the path of a configuration file. create loads that file into a config and
 * then calls the overridable createCollabFileUserManager, so a subclass can return a specialized
 * manager and still reuse the loading.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.manager;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.configuration.CollabServerConfigPropertiesHelper;

import org.eclipse.net4j.util.factory.IFactory;
import org.eclipse.net4j.util.factory.ProductCreationException;
import org.eclipse.net4j.util.security.IUserManager;
import org.eclipse.net4j.util.security.UserManagerFactory;

public class CollabFileUserManagerFactory extends UserManagerFactory implements IFactory {

   /**
    * Type.
    */
   public static final String TYPE = "collab_file"; //$NON-NLS-1$

   /**
    * @see org.eclipse.net4j.util.security.UserManagerFactory#UserManagerFactory()
    */
   public CollabFileUserManagerFactory() {
      this(TYPE);
   }

   /**
    * @see org.eclipse.net4j.util.security.UserManagerFactory#UserManagerFactory(String)
    */
   public CollabFileUserManagerFactory(String type) {
      super(type);
   }

   /**
    * Each call reads the configuration file again and returns a new manager that has not been
    * activated yet.
    */
   @Override
   public IUserManager create(String description) {
      CollabFileUserManagerConfig config = getConfigFromDescription(description);
      return createCollabFileUserManager(config);
   }

   protected CollabFileUserManager createCollabFileUserManager(CollabFileUserManagerConfig config) {
      return new CollabFileUserManager(config);
   }

   /**
    * Build the {@link CollabFileUserManagerConfig} from the provided configuration file path
    * @param configurationFilePath the configuration file path
    * @return the {@link CollabFileUserManagerConfig}
    * @throws ProductCreationException when a problem occurs during configuration load
    */
   protected CollabFileUserManagerConfig getConfigFromDescription(String configurationFilePath) throws ProductCreationException {
      CollabServerConfigPropertiesHelper helper = new CollabServerConfigPropertiesHelper(configurationFilePath, "Collab UserManager");
      helper.load();
      // The parent folder of the configuration file becomes the configuration folder, which is
      // passed together with the auth. properties to the authenticator config factory.
      return new CollabFileUserManagerConfig(helper.getProperties(), helper.getConfigFile().getParentFile());
   }

}
