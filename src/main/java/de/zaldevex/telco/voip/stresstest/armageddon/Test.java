/*
 * Runs a load test: it loads settings, collects the wave files from the configured directory, and
 * uses an AdminClient to clear earlier test data and create temporary groups and users. It then
 * encodes each wave file into packets with J2SESpeexEncoder and passes users, groups, settings and
 * packets to a ConnectionManager. Finally it waits for return on standard input and exits. The
 * static fields are shared between main, stopTest and cleanup, so properties and testName must be
 * loaded before cleanup builds its AdminClient, and runner stays null until main reaches its end.
 */
package de.zaldevex.telco.voip.stresstest.armageddon;

import com.elvirix.obfuscated.AdminClient;
import com.elvirix.obfuscated.ArmageddonStopThread;
import com.elvirix.obfuscated.ConnectionManager;

import de.zaldevex.telco.voip.api.audio.J2SESpeexEncoder;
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

public class Test {
    private static String propertiesFile = "conf/armageddontest.properties";

    private static Properties properties = new Properties();

    public static String testName = "AWESOMETEST";

    private static boolean cleanupMode = false;

    private static ConnectionManager runner = null;

    static File[] waveFiles = null;

	/**
	 * Starts true and is overwritten by every stopTest call with the flag passed in.
	 */
	public static boolean cleanupRequested = true;

    public static void main(String args[]) {
	    System.out.println("Starting awesome - ultimate - armageddon stresstest!");
	  
	    loadProperties();
        
	    
	    
	    //get file names
	    String wavDir = properties.getProperty("wavedir", ".");
	    File wavFiles = new File(wavDir);
	    String[] files = wavFiles.list();
	    
	    // File.list returns null when the path is missing or is not a directory, so the run stops
	    // with exit status 1.
	    if(files == null) {
	        System.out.println(" ### Specified WAV_DIR does not exist or is not a directory. ### ");
	        System.exit(1);
	    }else{
	        List<File> tmpFiles = new LinkedList<File>();
	        
	        for(int i=0; i < files.length; i++) {
	    		File file = new File(properties.getProperty("wavedir", ".") + "/" + files[i]);
	    		
	    		// The suffix test is case-sensitive and has no dot, so "a.wav" and "awav" both
	    		// match but "a.WAV" does not.
	    		if(file.exists() && file.isFile() && file.getName().endsWith("wav")) {
	    			tmpFiles.add(file);
	    		}
	    	}
	        
	        waveFiles = new File[tmpFiles.size()];
	        waveFiles = tmpFiles.toArray(waveFiles);
	        
	    }
	    
	    // An existing but empty directory ends the run here, before any admin connection is made.
	    if((waveFiles == null) || (waveFiles.length < 1)) {
	        System.out.println(" ### ERROR no wave files loaded. aborting ### ");
	        return;
	    }
    	    	
        AdminClient admin = new AdminClient("admin", properties, testName);
	    admin.connectAdmin(10000L);
	    //cleanup everything, when the system is shutdown
	    Runtime.getRuntime().addShutdownHook(new ArmageddonStopThread());
	    admin.cleanup();
	   
	    Vector<UserTO> users = null;
	    Vector<Integer> groups = null;
	    
	    /* create new group and user */
	    try {    
	        // A non-numeric "groups" value makes parseInt throw inside this try, so it takes the
	        // same exit path as a failed creation, with status 0.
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
	
	    Vector<Vector<byte[]>> waves = new Vector<Vector<byte[]>>();
	    
	    File waveFile;  
	    
	    for (File element : waveFiles) {  
	        waveFile = element;
	        
	        try {
	            FileInputStream wavFileInput = new FileInputStream(waveFile);
	            J2SESpeexEncoder speexEnc = new J2SESpeexEncoder(wavFileInput);
	        
	            Vector<byte[]> waveByteArray = new Vector<byte[]>();
	            byte[] tmpByte;
	            
	            // Packets are pulled until getNextPacket returns null, and each file's packets go
	            // into one inner Vector in file order.
	            while((tmpByte = speexEnc.getNextPacket()) != null)
	                waveByteArray.add(tmpByte); 
	            
	            waves.add(waveByteArray);
	            speexEnc.stopEncoder();
	        }catch(Exception e) {
	            e.printStackTrace();
	        }
	    
	    }
	    
		runner = new ConnectionManager(users,groups,properties,waves);
	    
	    
	    System.out.println(" --- Press return to finish the test --- ");
    	BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
	    
    	try {
    	    reader.readLine();
    	} catch (IOException e) {
    	    e.printStackTrace();
    	}
	   
    	System.out.println(" --- finishing test --- ");
    	System.exit(0);
    }

    private static void loadProperties() {
        // A missing file only prints a stack trace, and the run goes on with the defaults given to
        // getProperty.
        try (FileInputStream propertiesInput = new FileInputStream(propertiesFile)) {
            properties.load(propertiesInput);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        cleanupMode = Boolean.parseBoolean(properties.getProperty("cleanupModus", "false"));
        
        // The prefix is added only outside cleanup mode; for example, prefix "run1" gives
        // "AWESOMETEST_run1".
        if(!cleanupMode && properties.getProperty("prefix") != null) {
            testName = testName + "_" + properties.getProperty("prefix");
        }
    }
    
    public static void cleanup() {
        AdminClient admin = new AdminClient("admin", properties, testName);
	    admin.connectAdmin(5000L);
	    admin.cleanup();
	    admin.stop();
    }
    
    /**
     * Shuts down the runner at most once because it is set to null afterwards, then cleans up only
     * when asked to.
     */
    public static void stopTest(boolean cleanup) {
    	
    	cleanupRequested = cleanup;
    	
    	if(runner != null) {
    	    runner.shutdown();
    	    runner = null;
    	}
    	
    	if(cleanup) {
    		cleanup();
    	}
    
    }
}
