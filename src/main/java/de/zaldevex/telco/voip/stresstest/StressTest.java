/*
 * Drives a load test against a push-to-talk server. main sets up log4j, reads arguments and a
 * properties file, and logs in an admin client that must hold right code 1. It removes leftover
 * prefixed data, then creates prefixed groups and users through that client. Each created user
 * then gets its own InMemoryClient wrapped in a StressRunner on its own thread. After a time limit
 * or a return key press, each runner's action counts go to metrics.csv. parseArguments must run
 * before loadConfiguration, and createTestGroups before createTestUsers; the static maps and
 * prefix are shared with cleanup.
 */
package de.zaldevex.telco.voip.stresstest;

import com.elvirix.obfuscated.SilentAudioFactory;
import com.elvirix.obfuscated.JoinGroupCallback;
import com.elvirix.obfuscated.StressRunner;
import com.elvirix.obfuscated.StressConfig;
import com.elvirix.obfuscated.ConnectorDescriptorListener;
import com.elvirix.obfuscated.StressCleanupThread;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessDeniedException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.DataFieldFormatException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.GroupTO;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.ObjectNotExistsException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UniqueKeyViolationException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

public class StressTest
{
  /**
   * Template built from the properties; each runner receives its own copy through config.copy()
   * rather than this shared instance.
   */
  static StressConfig config;

  public static String propertiesFile = "./conf/stresstest.properties";
  public static String log4jConfigFile = "./conf/log4j-stresstest.properties";

  /**
   * Zero or negative means the test waits for a return key instead of a timer. It is set by -t,
   * but a timelimit property read later overrides it.
   */
  public static int timeLimitMinutes = -1;

  /**
   * Every user and group name this program creates or deletes starts with this value followed by
   * an underscore, so deletion by prefix only touches data it produced.
   */
  public static String testPrefix = "STRESSTEST";

  private static InMemoryClient adminClient;
  public static ExecutorService executor;

  public static Properties properties = new Properties();
  /**
   * Its only effect in this class is to keep the prefix property from being appended, so a cleanup
   * run matches names under the bare default prefix.
   */
  public static boolean cleanupMode = false;
  /**
   * groups, users and clients are keyed by creation index 0 to count minus 1, not by server id;
   * users and clients share the same keys.
   */
  static Map<Integer, GroupTO> groups = new HashMap<Integer, GroupTO>();
  static Map<Integer, UserTO> users = new HashMap<Integer, UserTO>();
  static Map<Integer, StressRunner> clients = new HashMap<Integer, StressRunner>();
  /**
   * Server-side ids of the test groups, filled by createTestGroups and handed out round robin by
   * createTestUsers.
   */
  public static Vector<Integer> groupIds = new Vector<Integer>();

  public static File[] waveFiles = null;

  private static final Log log = LogFactory.getLog(StressTest.class);
  /**
   * Captured at class load so the console can be restored after System.out is redirected to
   * metrics.csv.
   */
  private static PrintStream originalOut = System.out;

  public static ClientDescriptor descriptor = null;
  /**
   * Set just before exit; both cleanup routines stop the admin client only when it is true, so the
   * admin stays connected during setup.
   */
  private static boolean testFinished = false;

  private static int threadCount = -1;

  public static int createdGroupCount = 0;
  /**
   * createTestGroups waits on this monitor until createdGroupCount reaches the requested group
   * count, so whatever raises the counter must hold the monitor and notify it.
   */
  public static Object groupMonitor = new Object();

  /** maps userIds to groupIDs */
  private static HashMap<Integer, Integer> userGroupMap = new HashMap<Integer, Integer>();

  public static void main(String[] args)
  {
    // Logging is switched to log4j with the stress test file before anything logs;
    // resetConfiguration drops any earlier log4j setup first.
    System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Log4JLogger");
    System.setProperty("log4j.configuration", log4jConfigFile);
    LogManager.resetConfiguration();
    PropertyConfigurator.configure(log4jConfigFile);

    adminClient = new InMemoryClient();
    // Arguments are parsed before the properties are loaded so that -P can change propertiesFile
    // in time.
    parseArguments(adminClient, args);
    loadConfiguration();

    if(!cleanupMode)
    {
      if(properties.getProperty("prefix") != null)
      {
        testPrefix += "_" + properties.getProperty("prefix");
      }
    }

    adminClient.addConnectorListener(new ConnectorDescriptorListener());
    System.out.println("start client");
    adminClient.startClient();
    try
    {
      // Host, port and credentials come from the properties. A missing port makes parseInt throw
      // NumberFormatException, which is only printed; the wait below then times out after 5
      // seconds and exits with status 1.
      adminClient.setAccount(new PTTConnectData(properties.getProperty("host"),
          Integer.parseInt(properties.getProperty("port")),
          false),
          new PTTLoginData(properties.getProperty("customer"),
              properties.getProperty("user"),
              properties.getProperty("password")));
    }
    catch (NumberFormatException e)
    {
      e.printStackTrace();
    }
    catch (IllegalStateException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    try
    {
      if(!adminClient.waitUntilConnected(5000))
      {
        log.error("Cant connect to Server!");
        System.exit(1);
      }
    }
    catch (InterruptedException e1)
    {
      // An interrupted wait ends the program with status 0 instead of the error status used for a
      // timeout.
      System.exit(0);
    }

    Set<Integer> codes = null;
    try
    {

      codes = adminClient.getUserSession().getRightCodes();
    }
    catch (PTTRemoteException e)
    {
      log.error(e.getMessage());
      System.exit(1);
    }

    // A null rights set or one without code 1 ends the run with status 1 before any data is
    // created.
    if (codes == null || !codes.contains(1))
    {
      log.error("Error: Given user is not admin");
      System.exit(1);
    }

    // Leftovers are removed before creating new data, and the shutdown hook is registered only
    // after that first pass.
    cleanupTestData();
    Runtime.getRuntime().addShutdownHook(new StressCleanupThread());
    String wavedir = properties.getProperty("wavedir", ".");
    File dir = new File(wavedir);

    // File.list returns null when the path does not exist or is not a directory, which is the case
    // checked here.
    String[] waveFileNames = dir.list();
    if(waveFileNames == null)
    {
      System.out.println(" ### Specified WAV_DIR does not exist or is not a directory. ### ");
      System.exit(1);
    }
    else
    {
      LinkedList<File> waveFileList = new LinkedList<File>();
      for(int i = 0; i < waveFileNames.length; i++)
      {
        File f = new File(properties.getProperty("wavedir", ".") + "/" + waveFileNames[i]);
        if(f.exists() && f.isFile())
        {
          // The match is case sensitive and needs no dot: "a.wav" and "xwav" pass, "a.WAV" does
          // not.
          if(f.getName().endsWith("wav"))
            waveFileList.add(f);
        }
      }
      waveFiles = new File[waveFileList.size()];
      waveFiles = waveFileList.toArray(waveFiles);
    }

    // Here an empty list ends main by returning, not by System.exit, so no metrics file is
    // written.
    if(waveFiles == null || waveFiles.length < 1)
    {
      log.error(" ### ERROR no wave files loaded. aborting ### ");
      return;
    }

    // create groups and users
    try
    {
      // Groups come first because createTestUsers assigns each user a group id from groupIds; any
      // exception from either step aborts the run.
      createTestGroups();
      createTestUsers();
    }
    catch(Exception e)
    {
      log.error(" --- ERROR on creating group or users. Cleaning up --- ");
      e.printStackTrace();
      return;
    }

    // The admin client is stopped before the user clients start; connectAdmin starts it again
    // later because it checks isStarted.
    adminClient.stopClient();

    System.out.println(" --- Starting " + users.size() + " Clients --- ");
    boolean allConnected = true;
    // HashMap key order, not creation order, decides which user connects first.
    for(Integer userId : users.keySet())
    {
      InMemoryClient client = new InMemoryClient();
      client.setAudioFactory(new SilentAudioFactory());
      StressRunner runner = new StressRunner(client, config.copy());
      // The runner is stored before connecting, so a client that later fails to connect still
      // appears in the metrics and is stopped by cleanup.
      clients.put(new Integer(userId.intValue()), runner);
      client.startClient();
      try
      {
        // The username is built exactly as in createTestUsers, and the password field is left
        // empty.
        client.setAccount(new PTTConnectData(properties.getProperty("host"),
            Integer.parseInt(properties.getProperty("port")),
            false),
            new PTTLoginData(properties.getProperty("customer"),
                testPrefix + "_USER_" + userId,
                ""));
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
      }
      catch (IllegalStateException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }

      try
      {
        // Each client gets 10 seconds; the first failure stops the loop, so users after it never
        // get a client.
        if(client.waitUntilConnected(10000))
          Thread.sleep(10);
        else
        {
          System.out.println(" \n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n ");
          System.out.println(" ### Error connecting client. Server or load generator overloaded. aborting ### ");
          System.out.println(" \n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n ");
          allConnected = false;
          break;
        }
      }
      catch (InterruptedException e)
      {
        System.out.println(" ### Interupted Connection attempt. Initiating shutdown ### ");
        allConnected = false;
        break;
      }
    }

    // the test only runs when every client could connect
    if(allConnected)
    {
      // Runners start only when every client connected.
      startAllClients();

      if(timeLimitMinutes > 0)
      {
        System.out.println(" --- Testing for the next " + timeLimitMinutes + " minutes --- ");

        try
        {
          // With a time limit of 5 minutes the sleep lasts 5 × 60000 = 300000 ms.
          Thread.sleep(timeLimitMinutes * 60000);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        System.out.println(" \n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n ");
        System.out.println(" --- Press return to finish the test --- ");
        System.out.println(" \n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n ");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        try
        {
          reader.readLine();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    {
      // This block runs whether or not the test ran, so a failed connection still produces a
      // metrics file with rows for the clients created so far.
      System.out.println(" --- finishing test --- ");
      try
      {
        // Redirecting System.out makes the header and each describeActions line land in
        // metrics.csv in the working directory; if the file cannot be opened they go to the
        // console instead.
        System.setOut(new PrintStream("metrics.csv"));
      }
      catch(FileNotFoundException e)
      {
        e.printStackTrace();
      }
      // The header has 31 columns: name, then six columns each for connection, group, voice, pos
      // and state.
      System.out.println("name;connection;done_connection;reject_connection;fail_connection;checks_connection;wrong_connection;group;done_group;reject_group;fail_group;checks_group;wrong_group;voice;done_voice;reject_voice;fail_voice;checks_voice;wrong_voice;pos;done_pos;reject_pos;fail_pos;checks_pos;wrong_pos;state;done_state;reject_state;fail_state;checks_state;wrong_state");
      for(StressRunner runner : clients.values())
      {
        System.out.println(runner.describeActions());
      }
      System.setOut(originalOut);
      // Set before System.exit so that cleanup running during shutdown also stops the admin
      // client.
      testFinished = true;
      System.exit(0);
    }
  }


  /**
   * A missing or unreadable file is only printed, leaving properties empty, so later lookups fall
   * back to their defaults or to null.
   */
  private static void loadConfiguration()
  {
    try
    {
      try (FileInputStream propertiesIn = new FileInputStream(propertiesFile))
      {
        properties.load(propertiesIn);
      }
    }
    catch (FileNotFoundException e1)
    {
      e1.printStackTrace();
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }

    if(properties.getProperty("timelimit") != null)
    {
      timeLimitMinutes = Integer.parseInt(properties.getProperty("timelimit"));
    }

    if(properties.getProperty("cleanupModus") != null)
    {
      cleanupMode = Boolean.parseBoolean(properties.getProperty("cleanupModus"));
    }

    // The pool size uses the same users property and default of 100 as createTestUsers; a
    // non-numeric value throws NumberFormatException out of main.
    threadCount = Integer.parseInt(properties.getProperty("users", "100"));
    executor = Executors.newFixedThreadPool(threadCount);
    config = new StressConfig(properties);

  }


  /**
   * Each flag takes the next argument as its value and skips it with i++; a flag at the end with
   * no value is ignored. The help flag prints usage but does not stop the program, and -h, -p, -c,
   * -u and -x only set properties on the given client.
   */
  private static void parseArguments(J2SEClient client, String[] args)
  {
    for(int i = 0; i < args.length; i++)
    {
      if(args[i].equals("-?") || args[i].equals("--help"))
      {
        System.out.println("Usage: " +
        		"\n    java -jar pttstresstest.jar -P <properties_file> -h <host> -p <port> -c <customer> -u <admin_user> -x <admin_password> -t <minutes>" +
        		"\n All params optional. defaults:" +
        		"\n    -P : \t" + propertiesFile +
        		"\n    -h : \tptt.server.example" +
        		"\n    -p : \t4374" +
        		"\n    -t : \tunlimited" +
        		"\n --- \n\n");
      }
      if(args[i].equals("-P"))
      {
        if(args.length > i + 1)
        {
          propertiesFile = args[i + 1];
          System.out.println("Using " + args[i + 1] + " as stresstest.properties");
          i++;
        }
      }
      if(args[i].equals("-h"))
      {
        if(args.length > i + 1)
        {
          client.setProperty("ptt.host", args[i + 1]);
          System.out.println("Using " + args[i + 1] + " as PTTServer");
          i++;
        }
      }
      if(args[i].equals("-p"))
      {
        if(args.length > i + 1)
        {
          client.setProperty("ptt.port", args[i + 1]);
          System.out.println("Using " + args[i + 1] + " as PTTServer port");
          i++;
        }
      }
      if(args[i].equals("-c"))
      {
        if(args.length > i + 1)
        {
          client.setProperty("ptt.customer", args[i + 1]);
          i++;
        }
      }
      if(args[i].equals("-u"))
      {
        if(args.length > i + 1)
        {
          client.setProperty("ptt.user", args[i + 1]);
          i++;
        }
      }
      if(args[i].equals("-x"))
      {
        if(args.length > i + 1)
        {
          client.setProperty("ptt.password", args[i + 1]);
          i++;
        }
      }
      if(args[i].equals("-t"))
      {
        if(args.length > i + 1)
        {
          // A non-numeric value throws NumberFormatException out of main; a timelimit property
          // still replaces this value later.
          timeLimitMinutes = Integer.parseInt(args[i + 1]);
          i++;
        }
      }
    }
  }


  private static void startAllClients()
  {
    for(Integer runnerId : clients.keySet())
    {
      StressRunner runner = clients.get(runnerId);
      // Each runner gets its own new thread.
      new Thread(runner).start();
    }
  }


  /**
   * Matches names starting with the prefix plus an underscore. It deletes users, waits until the
   * server no longer lists any, then deletes groups.
   */
  static void cleanupTestData()
  {
    log.info(" --- cleanup modus --- ");

    try
    {
      {

        // A 10 second connect timeout surfaces as InterruptedException and ends the method through
        // the first catch.
        connectAdmin(10000);

        log.info("delete users");
        for(UserTO user : adminClient.getUserEditor().getAllUsers())
        {
          if(user.getUsername().startsWith(StressTest.testPrefix + "_"))
          {
            try
            {
              log.info("delete user: " + user.getUsername());
              adminClient.getUserEditor().deleteUser(user.getUserId());
            }
            catch(ObjectNotExistsException e)
            {
              log.error(" --- stresstest user cleanup error: " + user.getUsername() + " --- ");
              e.printStackTrace();
            }
          }
        }

        // poll until no test user is left on the server
        waitForCleanup: while(true)
        {
          ListIterator iter = adminClient.getUserEditor().getAllUsers().listIterator();
          if(!iter.hasNext())
            break;

          UserTO next = null;
          while(iter.hasNext())
          {
            next = (UserTO)iter.next();
            if(next.getUsername().startsWith(StressTest.testPrefix + "_"))
            {
              Thread.sleep(100);
              continue waitForCleanup;
            }
          }
          break;
        }

        log.info("users deleted");
        log.info("delete groups");
        // Groups are removed only after the users are gone; the users created here name these
        // groups as their active group.
        for(MyGroup MyGroup : adminClient.getGroupListController().getMyGroups())
        {
          if(MyGroup.group.getGroupName().startsWith(StressTest.testPrefix + "_"))
          {
            log.info("delete group: " + MyGroup.group.getGroupName());
            adminClient.getGroupListController().deleteGroup(MyGroup.group.getGroupId(),null);
          }
        }
        log.info("groups deleted");

        // During the startup pass testFinished is still false, so the admin stays connected for
        // main's later steps.
        if(testFinished)
          adminClient.stopClient();
      }
    }
    catch(InterruptedException e)
    {
      System.out.println("### ERROR: could not connect admin interface for server cleanup. 1 ###");
      e.printStackTrace();
    }
    catch(PTTRemoteException e)
    {
      System.out.println("### ERROR: could not connect admin interface for server cleanup. 2 ###");
      e.printStackTrace();
    }
    catch(AccessDeniedException e)
    {
      System.out.println("### ERROR: could not connect admin interface for server cleanup. 3 ###");
      e.printStackTrace();
    }


  }

  /**
   * Names run from prefix_GROUP_0 to prefix_GROUP_(n-1), with n from the groups property and a
   * default of 10.
   */
  static void createTestGroups() throws PTTRemoteException, AccessDeniedException, UniqueKeyViolationException
  {
    int groupCount = Integer.parseInt(properties.getProperty("groups", "10"));
    GroupTO groupTO;
    System.out.println("creating " + groupCount + " temproary groups");

    for(int i = 0; i < groupCount; i++)
    {
      String name = StressTest.testPrefix + "_GROUP_" + i;
      groupTO = new GroupTO();
      groupTO.setName(name);
      JoinGroupCallback callback = new JoinGroupCallback();
      adminClient.getGroupListController().createNewGroup(groupTO.getDescriptor(), callback);
      // The map keeps the local GroupTO keyed by loop index; it does not hold the server's group
      // id.
      groups.put(i, groupTO);
    }

    // wait until the server has confirmed every created group
    synchronized(groupMonitor)
    {
      // The loop rechecks the counter after every wake-up and ignores interrupts, so it returns
      // only once the count is reached.
      while(createdGroupCount < groupCount)
        try
        {
          groupMonitor.wait();
        }
        catch(InterruptedException e)
        {}
    }

    // Server ids are taken from the admin's group list by name; contains also matches any group
    // that merely has the marker inside its name.
    for(int j = 0; j < adminClient.getGroupListController().getMyGroups().size(); j++)
    {
      if(adminClient.getGroupListController().getMyGroups().elementAt(j).group.getGroupName().contains(StressTest.testPrefix + "_GROUP_"))
        groupIds.add(new Integer(adminClient.getGroupListController().getMyGroups().elementAt(j).group.getGroupId()));
    }
  }


  /**
   * For prefix STRESSTEST and i = 3 the username and alias are STRESSTEST_USER_3, and the password
   * is the MD5 hex of stresstest_user_3.
   */
  static void createTestUsers() throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException, UniqueKeyViolationException, DataFieldFormatException
  {
    int userCount = Integer.parseInt(properties.getProperty("users", "100"));
    System.out.println("creating " + properties.getProperty("users", "100") + " temporary users");
    UserTO userTO;
    for(int i = 0; i < userCount; i++)
    {
      userTO = new UserTO();
      userTO.setUsername(StressTest.testPrefix + "_USER_" + i);
      userTO.setAlias(StressTest.testPrefix + "_USER_" + i);
      userTO.setPassword(MD5.getMD5HexAscii("" + (StressTest.testPrefix + "_USER_" + i).toLowerCase()));
      // Groups are assigned round robin: with 10 group ids, user 13 gets element 3. An empty
      // groupIds makes the modulo throw ArithmeticException, which main reports before aborting.
      userTO.setActiveGroupId(groupIds.elementAt(i % groupIds.size()).intValue());
      // The id returned by the server is stored in the TO; the users map itself stays keyed by
      // index.
      userTO.setUserId(adminClient.getUserEditor().createUser(userTO));
      users.put(new Integer(i), userTO);
    }
  }


  /**
   * Does nothing if the admin client is already started. Otherwise it copies the user name and an
   * MD5 hex of password followed by user into the client properties, logs in and waits up to the
   * timeout. A timeout is thrown as InterruptedException, so callers handle timeouts and
   * interrupts alike.
   */
  static void connectAdmin(long timeout) throws InterruptedException, AccessDeniedException
  {
    if(!adminClient.isStarted())
    {
      log.info("admin is not connected");
      if(properties.getProperty("user") != null)
        adminClient.setProperty("ptt.user", properties.getProperty("user"));
      if(properties.getProperty("password") != null)
        adminClient.setProperty("ptt.password", MD5.getMD5HexAscii(properties.getProperty("password") + properties.getProperty("user")));
      log.info("connect admin");
      adminClient.startClient();
      try
      {
        adminClient.setAccount(new PTTConnectData(properties.getProperty("host"),
            Integer.parseInt(properties.getProperty("port")),
            false),
            new PTTLoginData(properties.getProperty("customer"),
                properties.getProperty("user"),
                properties.getProperty("password")));
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
      }
      catch (IllegalStateException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }

      if(!adminClient.waitUntilConnected(timeout))
      {
        throw new InterruptedException(" --- Admin interface connect timeout --- ");
      }
    }
  }


  /**
   * Restores the console first so log and error output does not go into metrics.csv. It stops
   * every non-null runner, clears the local maps, then deletes server data using the narrower
   * _USER_ and _GROUP_ prefixes.
   */
  public static void cleanup()
  {
    System.setOut(originalOut);
    log.info(" --- cleaning up... --- ");
    for(StressRunner stressRunner : clients.values())
    {
      if(stressRunner != null)
        stressRunner.stop();
    }

    users.clear();
    groups.clear();
    try
    {
      {

        connectAdmin(10000);

        log.info("delete users");
        for(UserTO user : adminClient.getUserEditor().getAllUsers())
        {
          if(user.getUsername().startsWith(StressTest.testPrefix + "_USER_"))
          {
            try
            {
              log.info("delete user: " + user.getUsername());
              adminClient.getUserEditor().deleteUser(user.getUserId());
            }
            catch(ObjectNotExistsException e)
            {
              log.error(" --- stresstest user cleanup error: " + user.getUsername() + " --- ");
              e.printStackTrace();
            }
          }
        }

        // poll until no test user is left on the server
        waitForCleanup: while(true)
        {
          ListIterator iter = adminClient.getUserEditor().getAllUsers().listIterator();
          if(!iter.hasNext())
            break;

          UserTO next = null;
          while(iter.hasNext())
          {
            next = (UserTO)iter.next();
            // Same polling as in cleanupTestData: restart after 100 ms on the first remaining test
            // user, finish on an empty list or a pass with no matches.
            if(next.getUsername().startsWith(StressTest.testPrefix + "_USER_"))
            {
              Thread.sleep(100);
              continue waitForCleanup;
            }
          }
          break;
        }

        log.info("users deleted");
        log.info("delete groups");
        for(MyGroup MyGroup : adminClient.getGroupListController().getMyGroups())
        {
          if(MyGroup.group.getGroupName().startsWith(StressTest.testPrefix + "_GROUP_"))
          {
            log.info("delete group: " + MyGroup.group.getGroupName());
            adminClient.getGroupListController().deleteGroup(MyGroup.group.getGroupId(),null);
          }
        }
        log.info("groups deleted");
        log.info("wait a sec until disconnect...");
        // A fixed 2000 ms pause follows the group deletions before the admin client may be
        // stopped.
        Thread.sleep(2000);

        if(testFinished)
          adminClient.stopClient();
      }
    }
    catch(InterruptedException e)
    {
      System.out.println("### ERROR: could not connect admin interface for server cleanup. 1 ###");
      e.printStackTrace();
    }
    catch(PTTRemoteException e)
    {
      System.out.println("### ERROR: could not connect admin interface for server cleanup. 2 ###");
      e.printStackTrace();
    }
    catch(AccessDeniedException e)
    {
      System.out.println("### ERROR: could not connect admin interface for server cleanup. 3 ###");
      e.printStackTrace();
    }
  }

  public static void putGroupMapping(int userId, int groupId)
  {
    // A later mapping for the same user replaces the earlier one, so each user belongs to at most
    // one group here.
    userGroupMap.put(userId, groupId);
  }


  /**
   * Linear scan over every mapped user. With {3→7, 5→7, 6→2}, groupId 7 yields users 3 and 5 in
   * hash order; an unknown group yields an empty vector.
   */
  public static Vector<Integer> findUsersByGroup(int groupId)
  {
    Vector<Integer> vec = new Vector<Integer>();
    Iterator<Integer> iterator = userGroupMap.keySet().iterator();
    while(iterator.hasNext())
    {
      int userId = iterator.next().intValue();
      if(groupId == userGroupMap.get(new Integer(userId)).intValue())
        vec.add(new Integer(userId));
    }
    return vec;
  }
}
