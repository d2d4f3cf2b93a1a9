/*
 * Runs the same setup as the armageddon test, with settings from conf/awesometest.properties,
 * wave-file discovery, and temporary groups and users created after an admin cleanup. It then
 * hands users, groups and properties to a ClientDispatcher without encoding any audio, and waits
 * for return before exiting. The shared static state links main to cleanup, which stops the
 * dispatcher if it exists and then clears the test data through a new StressTestAdmin.
 */
package de.zaldevex.telco.voip.stresstest.awesome;

import com.elvirix.obfuscated.StressTestAdmin;
import com.elvirix.obfuscated.CleanupThread;
import com.elvirix.obfuscated.ClientDispatcher;

import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class AwesomeTest {
    private static String propertiesFile = "conf/awesometest.properties";

    private static Properties properties = new Properties();

    public static String testName = "AWESOMETEST";

    private static boolean cleanupMode = false;

    private static ClientDispatcher runner = null;

    /**
     * Filled from the wave directory in main; it is not passed to the ClientDispatcher.
     */
    public static File[] waveFiles = null;

    public static void main(String args[]) {
	    System.out.println("Starting awesome - ultimate - armageddon stresstest!");
	  
	    loadProperties();
        
	    
	    
	    //get file names
	    String wavDir = properties.getProperty("wavedir", ".");
	    File wavFiles = new File(wavDir);
	    String[] files = wavFiles.list();
	    
	    // A missing or non-directory path makes list return null, which ends the process with
	    // status 1.
	    if(files == null) {
	        System.out.println(" ### Specified WAV_DIR does not exist or is not a directory. ### ");
	        System.exit(1);
	    }else{
	        List<File> tmpFiles = new LinkedList<File>();
	        
	        for(int i=0; i < files.length; i++) {
	    		File file = new File(properties.getProperty("wavedir", ".") + "/" + files[i]);
	    		
	    		// Only plain files whose names end in "wav" (case-sensitive) are kept, so other
	    		// entries in the directory are ignored.
	    		if(file.exists() && file.isFile() && file.getName().endsWith("wav")) {
	    			tmpFiles.add(file);
	    		}
	    	}
	        
	        waveFiles = new File[tmpFiles.size()];
	        waveFiles = tmpFiles.toArray(waveFiles);
	        
	    }
	    
	    // An empty result returns from main before any admin connection is opened.
	    if((waveFiles == null) || (waveFiles.length < 1)) {
	        System.out.println(" ### ERROR no wave files loaded. aborting ### ");
	        return;
	    }
    	    	
        StressTestAdmin admin = new StressTestAdmin("admin", properties, testName);
	    admin.connectAdmin(10000L);
	    //cleanup everything, when the system is shutdown
	    Runtime.getRuntime().addShutdownHook(new CleanupThread());
	    admin.cleanup();
	   
	    Vector<UserTO> users = null;
	    Vector<Integer> groups = null;
	    
	    /* create new group and user */
	    try {    
	        // The group count defaults to 10, and a bad number or a creation error both lead to
	        // stop and exit with status 0.
	        groups = admin.createTemporaryGroups(Integer.parseInt(properties
                    .getProperty("groups", "10")));
	        
	        users = admin.createTemporaryUsers(groups);
	    } catch (Exception e) {
	        System.out.println(" --- ERROR on creating group or users. Cleaning up --- "); 
	        e.printStackTrace();
	        admin.stop();
	        System.exit(0);
	    }
	    	    
	    admin.stop();
	
		runner = new ClientDispatcher(users,groups,properties);
	    
	    
	    System.out.println(" --- Press return to finish the test --- ");
    	BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
	    
    	try {
    	    reader.readLine();
    	} catch (IOException e) {
    	    e.printStackTrace();
    	}
	   
    	System.out.println(" --- finishing test --- ");
    	// Exiting the JVM runs the CleanupThread shutdown hook registered above.
    	System.exit(0);
    }

    private static void loadProperties() {
        try {
            // The inner try-with-resources closes the stream, and the outer catches handle both
            // open and read failures by printing them.
            try (FileInputStream in = new FileInputStream(propertiesFile)) {
                properties.load(in);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        cleanupMode = Boolean.parseBoolean(properties.getProperty("cleanupModus", "false"));
        
        // In cleanup mode the prefix is ignored, so cleanup targets the bare "AWESOMETEST" name.
        if(!cleanupMode && properties.getProperty("prefix") != null) {
            testName = testName + "_" + properties.getProperty("prefix");
        }
    }
    
    public static void cleanup() {
    	// runner is not reset to null after shutdown, so a second call shuts down the same
    	// dispatcher again.
    	if(runner != null) {
    	     runner.shutdown();
    	}
    	
        StressTestAdmin admin = new StressTestAdmin("admin", properties, testName);
	    // This uses a shorter five-second connect timeout than the ten seconds used in main.
	    admin.connectAdmin(5000L);
	    admin.cleanup();
	    admin.stop();
    }
    
}
