/*
 * Mutable holder for a tier name and a list of string maps that describe install files; toString
 * prints both and labels the tier as name.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/** Install Manifest object
 * 
 */
public class InstallManifest{
    
    private String tier;
    private ArrayList<HashMap<String, String>> installFiles;  // Installfile should be HashMap<String, String>
    
    
    public InstallManifest(){
        // Starts empty, so getInstallFiles returns a non-null list unless setInstallFiles passes
        // null.
        installFiles = new ArrayList<HashMap<String, String>>();
    }
    
    public String getTier() {
        return tier;
    }

    public void setTier(String name) {
        this.tier = name;
    }

    public ArrayList<HashMap<String, String>> getInstallFiles(){
        return this.installFiles;
    }
    
    public void setInstallFiles(ArrayList<HashMap<String, String>> installFiles){
        this.installFiles = installFiles;
    }
    
    @Override
    public String toString(){
        return "Manifest [ name: " + tier + ", installFiles: "+installFiles+" ]";
    }
    
}
