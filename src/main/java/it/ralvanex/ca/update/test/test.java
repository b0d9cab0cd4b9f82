/*
 * Runs a manual check that calls UpdaterUtils.haveNewVersion with a fixed local apps folder, a
 * fixed update URL and an application-runtime configuration, then prints the returned value.
 */
package it.ralvanex.ca.update.test;

import it.ralvanex.ca.update.UpdaterUtils;
import it.ralvanex.ca.utils.ConfigParameter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class test {
    public static void main(String[] args){
        try {
            // Builds the configuration of the application runtime and passes it to haveNewVersion.
            ConfigParameter p=new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
            // Both paths are hard-coded, so the check only means something on a machine with that
            // install layout.
            System.out.println("new update:"+UpdaterUtils.haveNewVersion("C:\\Program Files\\arfd\\users\\apps", "https://updates.example/signer/apps/",p));
        } catch (Exception ex) {
            // Any exception from building the configuration or from the check is logged at SEVERE
            // level instead of printed.
            Logger.getLogger(test.class.getName()).log(Level.SEVERE, null, ex);
        }        
        
        
        
    }
}
