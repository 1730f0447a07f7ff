package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.manager;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.AbstractAuthenticatorDelegateConfig;

import java.io.File;
import java.util.Properties;

/**
 * User Manager configuration based on FileUserManager configuration. <br>
 * Allows to configure the path of users file and to provide any authenticator to the manager through the auth.type property.
 * Use {@link CollabFileUserManagerFactory} to create a manager from the user-file configuration file. 
 * 
 */
public class CollabFileUserManagerConfig extends AbstractAuthenticatorDelegateConfig {

   /**
    * Has no auth. prefix, so it is never forwarded to the delegate.
    */
   private static final String KEY_USERS_FILE_PATH = "users.file.path"; //$NON-NLS-1$

   private String usersFilePath;

   public CollabFileUserManagerConfig(Properties props, File configurationFolder) {
      // The superclass builds the delegate configuration first; a missing users.file.path leaves
      // this null, and it goes to setFileName unchanged.
      super(props, configurationFolder);
      usersFilePath = props.getProperty(KEY_USERS_FILE_PATH);
   }

   /**
    * @return the usersFilePath
    */
   public String getUsersFilePath() {
      return usersFilePath;
   }

   /**
    * @param usersFilePath the usersFilePath to set
    */
   public void setUsersFilePath(String usersFilePath) {
      this.usersFilePath = usersFilePath;
   }

}
