/*
 * Adapts the dispatch application to the ServiceControl interface so a remote client can list and
 * start personalities, stop or quit, reset configuration, set service states and drive emergency
 * calls. Almost every method forwards straight to the DispatchRciApp passed in at construction.
 * The exceptions are getPersonalities and the two start methods. getPersonalities builds a list of
 * small maps from the personality files in file storage. The start methods first check the
 * personality with fileStorage.validatePersonality and then choose between starting it and
 * activating it.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.notify.ServiceControl;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.ClientVersion;
import com.milalia.eptt.dispatchcommon.FileStorage;
import com.milalia.eptt.dispatchcommon.config.ConfigurationFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApplicationManagerRCI implements ServiceControl {

   /**
    * Shared application object; all state read or changed here lives on it, so this adapter holds
    * nothing of its own.
    */
   private DispatchRciApp app;
   
   public ApplicationManagerRCI(DispatchRciApp app) {
      this.app = app;
   }

   // ServiceControl
   
   @Override
   public ArrayList getPersonalities() {

      FileStorage fs = this.app.fileStorage;
      
      // A null listing yields an empty list rather than null, so callers can always iterate the
      // result.
      String[] fileNames = fs.listPersonalities();
      if (fileNames == null) {
         return new ArrayList();
      }

      // One ConfigurationFile, built from the build number, the storage and the configuration
      // parser, is reused to load every listed personality in the loop.
      ConfigurationFile configFile = new ConfigurationFile(
         ClientVersion.getBuildNumber(), fs, this.app.jsonParser.getConfigurationParser());

      ArrayList users = new ArrayList(fileNames.length);
      for (int i = 0; i < fileNames.length; i++) {
         // Names that fail validation are skipped, and so are names whose configuration does not
         // load or has no username. For example, with three files where one is invalid and one
         // lacks a username, the result holds one map.
         if (!fs.validatePersonality(fileNames[i])) {
            continue;
         }
         
         Configuration config = configFile.loadConfigurationFile(fileNames[i], true);
         if (config == null || config.username == null) {
            continue;
         }
         
         Debug.debug1(32, "add personality ", fileNames[i]);

         // Each entry maps "activationCode" to the file name and "username" to the loaded user,
         // and has "customer" only when the configuration sets one.
         Map map = new HashMap();
         map.put("activationCode", fileNames[i]);         
         map.put("username", config.username);
         if (config.customer != null) {
            map.put("customer", config.customer); 
         }
         users.add(map);
      }

      return users; 
   }

   @Override
   public int startPersonality(String personality, boolean autostart) {
      
      // A personality that validates in storage is started directly; any other string is handed to
      // activatePersonality, so the same argument doubles as an activation code.
      if (this.app.fileStorage.validatePersonality(personality)) {
         return this.app.startWithPersonality(personality, autostart);
      } else {
         return this.app.activatePersonality(personality);
      }
   }
   
   @Override
   public int startDefaultPersonality(boolean autostart) {
      String defaultPersonality = null;
      if (this.app.configFile != null) {
         defaultPersonality = this.app.configFile.getDefaultPersonality();
      }
      // Returns -1 when there is no config file, it names no default, or the default fails
      // validation; otherwise returns whatever startWithPersonality returns.
      if (defaultPersonality == null || !this.app.fileStorage.validatePersonality(defaultPersonality)) {
         return -1;
      } else {
         return this.app.startWithPersonality(defaultPersonality, autostart);
      }
   }
   
   @Override
   public void stop(boolean expectRestart) {
      this.app.stop(expectRestart);
   }
   
   @Override
   public void quit() {
      this.app.quit();
   }
   
   @Override
   public void configReset(String level) {
      this.app.configReset(level);
   }
   
   @Override
   public void setServiceStates(String dnd, String silent, String privacy, String location) {
      // Each argument must be non-null; "on" in any case gives 1 and every other value gives 0.
      // The privacy argument sets dutyMode.
      this.app.serviceStates.dnd = dnd.equalsIgnoreCase("on") ? 1 : 0;
      this.app.serviceStates.silent = silent.equalsIgnoreCase("on") ? 1 : 0;
      this.app.serviceStates.dutyMode = privacy.equalsIgnoreCase("on") ? 1 : 0;
      this.app.serviceStates.location = location.equalsIgnoreCase("on") ? 1 : 0;
   }
   
   @Override
   public void emailSupport(byte[] b) {
      // The support bundle is sent along with the "provisionUrl" value read from the application's
      // config bundle.
      this.app.main.emailSupport(this.app.configBundle.getString("provisionUrl"), b);
   }
   
   @Override
   public boolean startEmergencyCall() {
      return this.app.startEmergencyCall();  
   }  
   
   @Override
   public void cancelEmergencyCall() {
      this.app.cancelEmergencyCall();     
   }   
   
   @Override
   public boolean isEmergencyCallActive() {
      return this.app.isEmergencyCallActive(); 
   } 

   @Override
   public boolean isEmergencyCallDeliveryComplete() {
      return this.app.isEmergencyCallDeliveryComplete(); 
   } 
}
