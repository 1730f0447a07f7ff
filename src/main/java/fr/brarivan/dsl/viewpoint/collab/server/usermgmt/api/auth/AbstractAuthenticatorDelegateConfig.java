package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.AuthenticatorConfigFactoryRegistry;

import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * A generic delegate configuration. 
 * Allow to define any authenticator using the configuration key auth.type=[authenticatorType].
 * Every other property prefixed by auth. is passed, without the prefix, to the configuration of that authenticator.
 */
public class AbstractAuthenticatorDelegateConfig{
   
   private static final String AUTH_PREFIX = "auth."; //$NON-NLS-1$
   
   //Property key names
   private static final String KEY_AUTHENTICATOR_TYPE = AUTH_PREFIX+"type";   //$NON-NLS-1$
   
   private IAuthenticatorConfig authenticatorDelegateConfig;

   private File configurationFolder;

   /**
    * Inits the delegate from the provided properties.
    * 
    * @param props
    * @param configurationFolder
    */
   public AbstractAuthenticatorDelegateConfig(Properties props, File configurationFolder) {
      super();
      // Assigned before the delegate is built, because createAuthenticatorConfig passes this
      // folder on to the registry; moving it below the next call would hand over null.
      this.configurationFolder = configurationFolder;
      // A missing auth.type gives null, which is passed on unchanged as the authenticator type.
      String authenticatorType = props.getProperty(KEY_AUTHENTICATOR_TYPE);
      authenticatorDelegateConfig = createAuthenticatorConfig(authenticatorType, props);
   }

   /**
    * @return the authenticatorDelegate
    */
   public IAuthenticatorConfig getAuthenticatorDelegateConfig() {
      return authenticatorDelegateConfig;
   }
   
   /**
    * @return the configurationFolder
    */
   public File getConfigurationFolder() {
      return configurationFolder;
   }

   private IAuthenticatorConfig createAuthenticatorConfig(String type, Properties props) {
      Properties authenticatorDelegateProperties=retrieveAuthenticatorDelegateConfig(type, props);
      return AuthenticatorConfigFactoryRegistry.INSTANCE.createAuthenticatorConfig(type, authenticatorDelegateProperties, configurationFolder);
   }

   /**
    * 
    * @param type
    * @param props
    * @return the Properties object dedicated to the authenticator delegate
    */
   private Properties retrieveAuthenticatorDelegateConfig(String type, Properties props) {

      Properties authProperties = new Properties();
      
      // The full set is scanned, so the auth.type entry itself is also copied, as "type".
      for (Map.Entry<Object, Object> prop: props.entrySet()){
         Object keyAsObject = prop.getKey();
         // Non-String keys, which only direct put calls can add, are skipped.
         if (keyAsObject instanceof String) {
            String key = (String)keyAsObject;
            //if propertyKey is prefixed by auth. --> add property to the delegate properties without prefix
            if (key.startsWith(AUTH_PREFIX)){
               // For example "auth.url" becomes "url" and "auth.type" becomes "type"; keys without
               // the prefix are dropped.
               String shortKey = key.substring(AUTH_PREFIX.length());
               authProperties.put(shortKey, prop.getValue());
            }
         }
      }
      return authProperties;
   }

   
}
