/*
 * Keeps a file-backed table of user ids and passwords, uses it as a gate at login, and then hands
 * the password check to a pluggable authenticator. The constructor chooses that authenticator from
 * the configuration: a configured delegate when there is one, otherwise the inner authenticator
 * that checks passwords against this manager. The special-user function is read at both levels.
 * Setting it through setSpecialUserAuthenticator also passes it on to a delegate that implements
 * SpecialUserAwareAuthenticator.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.manager;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorConfig;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorDelegate;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.SpecialUserAwareAuthenticator;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.eclipse.net4j.util.lifecycle.Lifecycle;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.FileUserManager;
import org.eclipse.net4j.util.security.IAuthenticator;
import org.eclipse.net4j.util.security.UserManager;
import org.eclipse.net4j.util.security.UserManagerAuthenticator;
import org.slf4j.LoggerFactory;

/**
 * A wrapper of {@link FileUserManager} used to be able to allow to delegate the authentication behaviour to any other authenticator.
 */
public class CollabFileUserManager extends FileUserManager implements IAuthenticatorDelegate, SpecialUserAwareAuthenticator {

   private final static String USER_FILE_AUTHENTICATING_LOG_MESSAGE = "User File - Authentication of '{}'.";
   private final static String USER_FILE_AUTHENTICATION_SUCCESSFUL_LOG_MESSAGE = "User File - Authentication successful: {}'.";
   private final static String USER_FILE_AUTHENTICATION_FAILED_LOG_MESSAGE = "User File - Authentication failed: '{}'.";

   /** Authenticator to delegate to */
   protected IAuthenticator authenticator;

   /**
    * Optional check that accepts special users by id and password. When it is null, only ids found
    * in the table can log in.
    */
   private BiFunction<String, char[], Boolean> authenticateSpecialUserFunction;

   public CollabFileUserManager(CollabFileUserManagerConfig config) {
      super();
      // Replaces the inherited table with an insertion-ordered map, so getUserIds lists users in
      // the order that load read them.
      users = new LinkedHashMap<String, char[]>();
      setFileName(config.getUsersFilePath());
      initAuthenticator(config);
   }

   /**
    * Runs inside the constructor, so a subclass that overrides it must set this.authenticator
    * itself.
    */
   protected void initAuthenticator(CollabFileUserManagerConfig config) {
      IAuthenticatorConfig authenticatorConfig = config.getAuthenticatorDelegateConfig();
      if (authenticatorConfig != null) {
         this.authenticator = authenticatorConfig.instanciateAuthenticator();
      } else {
         this.authenticator = new CollabFileUserManagerAuthenticator(this);
      }
   }

   /**
    * Activates the manager first and then the authenticator if it has a lifecycle, so a configured
    * delegate starts together with the manager.
    */
   @Override
   protected void doActivate() throws Exception {
      super.doActivate();
      if (this.authenticator instanceof Lifecycle) {
         LifecycleUtil.activate(this.authenticator);
      }
   }

   /**
    * The table is checked first, and the special-user function is called only for ids that are not
    * in it. The delegate then makes the decision, and its SecurityException for a bad password
    * propagates, so the success trace is skipped.
    */
   public void authenticate(String userID, char[] password) {
      LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j").info(CollabFileUserManager.USER_FILE_AUTHENTICATING_LOG_MESSAGE, userID);
      //Check if user is part of users cached in the manager or if it is a special user (WEB_ADMIN)
      if (users.containsKey(userID) || (this.authenticateSpecialUserFunction != null && this.authenticateSpecialUserFunction.apply(userID, password))) {
         this.authenticator.authenticate(userID, password);
         LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j").trace(CollabFileUserManager.USER_FILE_AUTHENTICATION_SUCCESSFUL_LOG_MESSAGE, userID);
      } else {
         LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j").error(CollabFileUserManager.USER_FILE_AUTHENTICATION_FAILED_LOG_MESSAGE, userID);
         throw new SecurityException("No such user: " + userID);
      }
   }

   @Override
   public IAuthenticator getAuthenticator() {
      return this.authenticator;
   }

   /**
    * Loads the users from the given stream, trimming the passwords.
    */
   protected void load(Map<String, char[]> users, InputStream stream) throws IOException {
      // Properties.load puts the entries in the file's order, which its own entry set does not keep.
      Map<Object, Object> entries = new LinkedHashMap<Object, Object>();
      // Anonymous subclass that copies each put made by load into entries. A key repeated in the
      // file keeps its first position but takes its last value.
      Properties properties = new Properties() {
         @Override
         public synchronized Object put(Object key, Object value) {
            entries.put(key, value);
            return super.put(key, value);
         }
      };
      properties.load(stream);

      for (Map.Entry<Object, Object> entry : entries.entrySet()) {
         String userID = (String) entry.getKey();
         // Properties.load keeps trailing blanks, so a value of "secret  " reaches trim and is
         // stored as the six characters of "secret".
         String loadedValue = (String) entry.getValue();
         // trim the password...
         char[] password = loadedValue.trim().toCharArray();
         users.put(userID, password);
      }
   }

   /**
    * Writes each password as a String into a Properties object and stores it under a header that
    * holds the current date and the time to the millisecond.
    */
   protected void save(Map<String, char[]> users, FileOutputStream stream) throws IOException {
      Properties properties = new Properties();
      for (Map.Entry<String, char[]> entry : users.entrySet()) {
         properties.put(entry.getKey(), new String(entry.getValue()));
      }

      String comment = MessageFormat.format("User database {0,date} {0,time,HH:mm:ss:SSS}", System.currentTimeMillis());
      properties.store(stream, comment);
   }

   /**
    * @return the list of registered user ids
    */
   public List<String> getUserIds() {
      // Copies the keys into a new list before wrapping it, so the result keeps insertion order
      // and does not follow later changes to the table.
      return Collections.unmodifiableList(users.keySet().stream().collect(Collectors.toList()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setSpecialUserAuthenticator(BiFunction<String, char[], Boolean> isSpecialUserAuthenticator) {
      // Stored here for the gate in authenticate and for the default inner authenticator. A
      // delegate sees it only if it implements SpecialUserAwareAuthenticator.
      this.authenticateSpecialUserFunction = isSpecialUserAuthenticator;
      if (this.authenticator instanceof SpecialUserAwareAuthenticator) {
         ((SpecialUserAwareAuthenticator) this.authenticator).setSpecialUserAuthenticator(isSpecialUserAuthenticator);
      }
   }

   /**
    * Specialized {@link UserManagerAuthenticator} overriding {@link UserManagerAuthenticator#authenticate(String, char[])}
    * in order to handle the special users in the very last moment.
    */
   private class CollabFileUserManagerAuthenticator extends UserManagerAuthenticator {

      /**
       * Constructor.
       * 
       * @param userManager
       */
      CollabFileUserManagerAuthenticator(UserManager userManager) {
         super();
         setUserManager(userManager);
      }

      /**
       * A special user accepted by the function returns without consulting the password table, and
       * any other user goes through the inherited check against this manager.
       */
      @Override
      public void authenticate(String userID, char[] password) throws SecurityException {
         boolean isSpecialUser = false;
         // For an id missing from the table, the function is applied twice per login: once by the
         // outer gate and once here.
         if (CollabFileUserManager.this.authenticateSpecialUserFunction != null) {
            isSpecialUser = CollabFileUserManager.this.authenticateSpecialUserFunction.apply(userID, password);
            if (isSpecialUser) {
               //special user already authenticated by the wrapping authenticator
               return;
            }
         }
         super.authenticate(userID, password);
      }

   }
}
