/*
 * A console front end for a push-to-talk client: it reads text lines, turns each slash command
 * into calls on a J2SEClient, and prints the results through a PTTCliIO. Each constructor builds
 * the command table, picks the IO channel and then calls init, which creates the client and wires
 * its connection, client list, group list and chat listeners back to this instance. run starts the
 * client and loops reading lines until stopped is set or reading fails. handleCommand splits and
 * normalises each line, maps the first token to a command index and dispatches to a do* helper.
 * Server answers arrive later through the callback objects passed to the controllers.
 */
package de.zaldevex.telco.voip.cli;

import com.elvirix.obfuscated.ConsoleCli;
import com.elvirix.obfuscated.SearchResultCallback;
import com.elvirix.obfuscated.LeaveGroupCallback;
import com.elvirix.obfuscated.FavouriteCallback;
import com.elvirix.obfuscated.GroupUpdateNotifier;
import com.elvirix.obfuscated.UserSearchResultPrinter;
import com.elvirix.obfuscated.NullGroupSwitchHandler;
import com.elvirix.obfuscated.GroupJoinHandler;
import com.elvirix.obfuscated.GroupAccessRequestHandler;
import com.elvirix.obfuscated.GroupSearchHandler;
import com.elvirix.obfuscated.GroupCreateHandler;
import com.elvirix.obfuscated.StreamCliIO;
import com.elvirix.obfuscated.NoBrandJ2SEClient;
import com.elvirix.obfuscated.ConnectionStatusListener;
import com.elvirix.obfuscated.ClientListChangeListener;
import com.elvirix.obfuscated.GroupListEventListener;
import com.elvirix.obfuscated.MessageArrivalListener;
import com.elvirix.obfuscated.GroupMemberAcceptHandler;
import com.elvirix.obfuscated.GroupMemberRejectHandler;
import com.elvirix.obfuscated.Localization;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.j2seapi.J2SEClientProperties;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * Command Line Client for PTT
 *
 */
public class PTTCli implements Runnable, NoObfuscate {

    /**
     * Command table, four levels deep: commands[i][0][0] holds the accepted aliases of command i,
     * commands[i][0][1] its one-line description, and commands[i][1] its parameter descriptors,
     * each a {name, description} pair. handleCommand only reads the alias lists, and the index i
     * found there is the command id it dispatches on.
     */
    private String[][][][] commands;
    /**
     * Each CMD_ID value is the position of its command in the commands array built by the
     * constructors, so an id and its entry must change together or a command will run the wrong
     * handler.
     */
    private static final int CMD_ID_HELP = 0;
    private static final int CMD_ID_EXIT = 3;
    private static final int CMD_ID_STATUS = 4;
    private static final int CMD_ID_START = 6;
    private static final int CMD_ID_STOP = 7;
    private static final int CMD_ID_NAMES = 8;
    private static final int CMD_ID_LIST = 9;
    private static final int CMD_ID_SEARCH = 16;
    private static final int CMD_ID_MESSAGE = 17;
    private static final int CMD_ID_JOIN = 11;
    private static final int CMD_ID_LEAVE = 12;
    private static final int CMD_ID_CREATE = 10;
    private static final int CMD_ID_FAV = 13;
    private static final int CMD_ID_GROUP = 14;
    private static final int CMD_ID_CALL = 5;
    private static final int CMD_ID_DISCONNECT = 2;
    private static final int CMD_ID_CONNECT = 1;
    private static final int CMD_ID_RIGHT = 15;
    private static final int CMD_ID_GRANT = 18;
    private static final int CMD_ID_DENY = 19;

    /**
     * Shared logger; run and doSendMessage write startup, shutdown and message-routing details to
     * it.
     */
    public static final Log log = LogFactory.getLog(PTTCli.class);
    /**
     * Charset the console text is taken to be in. doSendMessage encodes the typed message text
     * with it and then decodes those bytes as UTF-8, so it must match the real console encoding or
     * non-ASCII text is garbled.
     */
    public static String consoleEncoding = "UTF-8";
    /**
     * Parameter descriptor as a {name, description} pair. In this class the descriptors are only
     * stored in the command table; the usage text printed by printHello is written out separately.
     */
    private static String[] PARAM_HOST = new String[]{
            "host:port",
            "hostname or ip and port number"
    };
    private static String[] PARAM_CUSTOMER = new String[]{
            "customer",
            "name of the customer (tenant)"
    };
    private static String[] PARAM_USER = new String[]{
            "username",
            "username for login"
    };
    private static String[] PARAM_PASSWORD = new String[]{
            "password",
            "password for login"
    };
    private static String[] PARAM_STORE = new String[]{
            "store",
            "wether to store credentials for later use"
    };
    private static String[] PARAM_SESSION = new String[]{
            "session",
            "id or topic (if unique) of a session"
    };
    private static String[] PARAM_GROUP = new String[]{
            "group",
            "id or name of a group"
    };
    private static String[] PARAM_CONTACT = new String[]{
            "contact",
            "username, alias (if unique) or id of a user"
    };
    private static String[] PARAM_PATTERN = new String[]{
            "pattern",
            "any string"
    };
    private static String[] PARAM_STATUS = new String[]{
            "status",
            "name or id of a status"
    };
    private static String[] PARAM_COMMAND = new String[]{
            "command",
            "name of a command"
    };

    /**
     * Command entry as {aliases, {description}}. Aliases must be lower case, because handleCommand
     * lowercases and trims the typed command before it looks for it in this list.
     */
    private static String[][] CMD_HELP = {{"help", "?", "man", "how", "howto"}, {"show this help"}};
    private static String[][] CMD_CONNECT = {{"connect"}, {"Connect to a PTT server with given credentials"}};
    private static String[][] CMD_DISCONNECT = {{"disconnect"}, {"Disconnects from a server if connected"}};
    private static String[][] CMD_EXIT = {{"exit", "quit", "bye"}, {"Exit the program"}};
    private static String[][] CMD_STATUS = {{"status"}, {"Lists avaiable status (no arg) or changes status"}};
    private static String[][] CMD_CALL = {{"call", "session"}, {"Starts a calling session to given users"}};
    private static String[][] CMD_START = {{"ptt", "start"}, {"Start a group call, direct call or session call"}};
    private static String[][] CMD_STOP = {{"pts", "stop"}, {"Stop the current call"}};
    private static String[][] CMD_NAMES = {{"names"}, {"Lists all users of the current channel"}};
    private static String[][] CMD_LIST = {{"list"}, {"Lists or searches available channels"}};
    private static String[][] CMD_CREATE = {{"create"}, {"Creates a channel (temporary and public)"}};
    private static String[][] CMD_JOIN = {{"join", "j", "enter", "go"}, {"Switch the current channel"}};
    private static String[][] CMD_LEAVE = {{"leave", "part", "wc"}, {"Leaves the current, or the specified channel"}};
    private static String[][] CMD_FAV = {{"fav"}, {"Toggles favorites on current, or the specified channel"}};
    private static String[][] CMD_GROUP = {{"group"}, {"Shows or changes one or several current group settings"}};
    private static String[][] CMD_RIGHT = {{"rights"}, {"Shows or changes user rights (of current group)"}};
    private static String[][] CMD_SEARCH = {{"search"}, {"Performs a Usersearch on the servers database"}};
    private static String[][] CMD_MESSAGE = {{"text", "message"}, {"Send a text message to current group or given users"}};
    private static String[][] CMD_GRANT = {{"grant", "accept"}, {"Accept a group join request and grant access"}};
    private static String[][] CMD_DENY = {{"deny", "reject"}, {"Reject a group join request and deny access"}};

    /**
     * If true, the main Thread should stop
     */
    public boolean stopped = false;
    /**
     * PTTcmdLine interface for console IO
     */
    public PTTCliIO io = null;
    /**
     * Underlying Client
     */
    public J2SEClient client = null;
    /**
     * Client Properties
     */
    private J2SEClientProperties props = null;
    /**
     * main thread instance
     */
    private Thread runner = null;

    /**
     * Constructor with given {@link PTTCliIO}
     */
    public PTTCli(PTTCliIO io) {
        // Builds one {command entry, parameter list} triple for each command; the parameter lists
        // only describe what each command takes and are not checked when a command is parsed.
        String[][] param_cmd = {PARAM_COMMAND};
        String[][][] cmd_help = {CMD_HELP, param_cmd};
        String[][] param_ctn = {PARAM_HOST, PARAM_CUSTOMER, PARAM_USER, PARAM_PASSWORD, PARAM_STORE};
        String[][][] cmd_conn = {CMD_CONNECT, param_ctn};
        String[][] param_dis = {};
        String[][][] cmd_dis = {CMD_DISCONNECT, param_dis};

        String[][] param_exit = {};
        String[][][] cmd_exit = {CMD_EXIT, param_exit};
        String[][] param_stat = {PARAM_STATUS};
        String[][][] cmd_stat = {CMD_STATUS, param_stat};
        String[][] param_call = {PARAM_CONTACT};
        String[][][] cmd_call = {CMD_CALL, param_call};
        String[][] param_start = {PARAM_CONTACT, PARAM_SESSION};
        String[][][] cmd_start = {CMD_START, param_start};
        String[][] param_stop = {};
        String[][][] cmd_stop = {CMD_STOP, param_stop};
        String[][] param_names = {};
        String[][][] cmd_names = {CMD_NAMES, param_names};
        String[][] param_list = {PARAM_PATTERN};
        String[][][] cmd_list = {CMD_LIST, param_list};
        String[][] param_create = {PARAM_PATTERN};
        String[][][] cmd_create = {CMD_CREATE, param_create};

        String[][] param_join = {PARAM_GROUP};
        String[][][] cmd_join = {CMD_JOIN, param_join};
        String[][] param_leave = {};
        String[][][] cmd_leave = {CMD_LEAVE, param_leave};
        String[][] param_fav = {PARAM_GROUP};
        String[][][] cmd_fav = {CMD_FAV, param_fav};
        String[][] param_group = {};
        String[][][] cmd_group = {CMD_GROUP, param_group};
        String[][] param_right = {};
        String[][][] cmd_right = {CMD_RIGHT, param_right};

        String[][] param_search = {PARAM_PATTERN};
        String[][][] cmd_search = {CMD_SEARCH, param_search};
        String[][] param_msg = {};
        String[][][] cmd_msg = {CMD_MESSAGE, param_msg};

        String[][] param_grant = {PARAM_CONTACT};
        String[][][] cmd_grant = {CMD_GRANT, param_grant};
        String[][] param_deny = {PARAM_CONTACT};
        String[][][] cmd_deny = {CMD_DENY, param_deny};

        // Order matters: position 0 is help, 1 connect, 2 disconnect and so on up to 19 deny,
        // matching the CMD_ID constants.
        commands = new String[][][][]{
                cmd_help,
                cmd_conn,
                cmd_dis,
                cmd_exit,

                cmd_stat,
                cmd_call,
                cmd_start,
                cmd_stop,
                cmd_names,
                cmd_list,
                cmd_create,
                cmd_join,
                cmd_leave,
                cmd_fav,
                cmd_group,
                cmd_right,
                cmd_search,
                cmd_msg,
                cmd_grant,
                cmd_deny
        };

        // The IO channel is set before init creates the client and the listeners that are given
        // this instance.
        this.io = io;
        init();
    }

    /**
     * Constructor with given {@link InputStream} and {@link OutputStream}
     */
    public PTTCli(InputStream in, OutputStream out) {
        String[][] param_cmd = {PARAM_COMMAND};
        String[][][] cmd_help = {CMD_HELP, param_cmd};
        String[][] param_ctn = {PARAM_HOST, PARAM_CUSTOMER, PARAM_USER, PARAM_PASSWORD, PARAM_STORE};
        String[][][] cmd_conn = {CMD_CONNECT, param_ctn};
        String[][] param_dis = {};
        String[][][] cmd_dis = {CMD_DISCONNECT, param_dis};

        String[][] param_exit = {};
        String[][][] cmd_exit = {CMD_EXIT, param_exit};
        String[][] param_stat = {PARAM_STATUS};
        String[][][] cmd_stat = {CMD_STATUS, param_stat};
        String[][] param_call = {PARAM_CONTACT};
        String[][][] cmd_call = {CMD_CALL, param_call};
        String[][] param_start = {PARAM_CONTACT, PARAM_SESSION};
        String[][][] cmd_start = {CMD_START, param_start};
        String[][] param_stop = {};
        String[][][] cmd_stop = {CMD_STOP, param_stop};
        String[][] param_names = {};
        String[][][] cmd_names = {CMD_NAMES, param_names};
        String[][] param_list = {PARAM_PATTERN};
        String[][][] cmd_list = {CMD_LIST, param_list};
        String[][] param_create = {PARAM_PATTERN};
        String[][][] cmd_create = {CMD_CREATE, param_create};

        String[][] param_join = {PARAM_GROUP};
        String[][][] cmd_join = {CMD_JOIN, param_join};
        String[][] param_leave = {};
        String[][][] cmd_leave = {CMD_LEAVE, param_leave};
        String[][] param_fav = {PARAM_GROUP};
        String[][][] cmd_fav = {CMD_FAV, param_fav};
        String[][] param_group = {};
        String[][][] cmd_group = {CMD_GROUP, param_group};
        String[][] param_right = {};
        String[][][] cmd_right = {CMD_RIGHT, param_right};

        String[][] param_search = {PARAM_PATTERN};
        String[][][] cmd_search = {CMD_SEARCH, param_search};
        String[][] param_msg = {};
        String[][][] cmd_msg = {CMD_MESSAGE, param_msg};

        String[][] param_grant = {PARAM_CONTACT};
        String[][][] cmd_grant = {CMD_GRANT, param_grant};
        String[][] param_deny = {PARAM_CONTACT};
        String[][][] cmd_deny = {CMD_DENY, param_deny};

        commands = new String[][][][]{
                cmd_help,
                cmd_conn,
                cmd_dis,
                cmd_exit,

                cmd_stat,
                cmd_call,
                cmd_start,
                cmd_stop,
                cmd_names,
                cmd_list,
                cmd_create,
                cmd_join,
                cmd_leave,
                cmd_fav,
                cmd_group,
                cmd_right,
                cmd_search,
                cmd_msg,
                cmd_grant,
                cmd_deny
        };

        // Console traffic goes through a StreamCliIO over the given streams, so the CLI can be
        // driven by any pair of streams, such as a socket or a test harness.
        StreamCliIO cmdInt = new StreamCliIO(this, out, in);
        this.io = cmdInt;
        init();
    }

    /**
     * Constructor with default PTTCliIO
     */
    public PTTCli() {
        String[][] param_cmd = {PARAM_COMMAND};
        String[][][] cmd_help = {CMD_HELP, param_cmd};
        String[][] param_ctn = {PARAM_HOST, PARAM_CUSTOMER, PARAM_USER, PARAM_PASSWORD, PARAM_STORE};
        String[][][] cmd_conn = {CMD_CONNECT, param_ctn};
        String[][] param_dis = {};
        String[][][] cmd_dis = {CMD_DISCONNECT, param_dis};

        String[][] param_exit = {};
        String[][][] cmd_exit = {CMD_EXIT, param_exit};
        String[][] param_stat = {PARAM_STATUS};
        String[][][] cmd_stat = {CMD_STATUS, param_stat};
        String[][] param_call = {PARAM_CONTACT};
        String[][][] cmd_call = {CMD_CALL, param_call};
        String[][] param_start = {PARAM_CONTACT, PARAM_SESSION};
        String[][][] cmd_start = {CMD_START, param_start};
        String[][] param_stop = {};
        String[][][] cmd_stop = {CMD_STOP, param_stop};
        String[][] param_names = {};
        String[][][] cmd_names = {CMD_NAMES, param_names};
        String[][] param_list = {PARAM_PATTERN};
        String[][][] cmd_list = {CMD_LIST, param_list};
        String[][] param_create = {PARAM_PATTERN};
        String[][][] cmd_create = {CMD_CREATE, param_create};

        String[][] param_join = {PARAM_GROUP};
        String[][][] cmd_join = {CMD_JOIN, param_join};
        String[][] param_leave = {};
        String[][][] cmd_leave = {CMD_LEAVE, param_leave};
        String[][] param_fav = {PARAM_GROUP};
        String[][][] cmd_fav = {CMD_FAV, param_fav};
        String[][] param_group = {};
        String[][][] cmd_group = {CMD_GROUP, param_group};
        String[][] param_right = {};
        String[][][] cmd_right = {CMD_RIGHT, param_right};

        String[][] param_search = {PARAM_PATTERN};
        String[][][] cmd_search = {CMD_SEARCH, param_search};
        String[][] param_msg = {};
        String[][][] cmd_msg = {CMD_MESSAGE, param_msg};

        String[][] param_grant = {PARAM_CONTACT};
        String[][][] cmd_grant = {CMD_GRANT, param_grant};
        String[][] param_deny = {PARAM_CONTACT};
        String[][][] cmd_deny = {CMD_DENY, param_deny};

        commands = new String[][][][]{
                cmd_help,
                cmd_conn,
                cmd_dis,
                cmd_exit,

                cmd_stat,
                cmd_call,
                cmd_start,
                cmd_stop,
                cmd_names,
                cmd_list,
                cmd_create,
                cmd_join,
                cmd_leave,
                cmd_fav,
                cmd_group,
                cmd_right,
                cmd_search,
                cmd_msg,
                cmd_grant,
                cmd_deny
        };

        // The no-argument form talks to the process console through a ConsoleCli.
        ConsoleCli cmdInt = new ConsoleCli(this);
        this.io = cmdInt;
        init();
    }

    /**
     * get the instance of the client
     */
    public J2SEClient getClient() {
        // Returns the client that init created.
        return client;
    }

    /**
     * @param args - if configured properly, it will use the given args
     */
    public static void main(String[] args) {

        // The constructor has already run init, so cliConnector.props is the client's own property
        // set and readArgs writes straight into it.
        PTTCli cliConnector = new PTTCli();

        // Arguments are applied before run calls startClient, so host, port, credentials and the
        // autostart flag set here are in place when the client starts.
        readArgs(cliConnector.props, args);

        // Recording the main thread as the runner makes isRunning report true and stops startCli
        // from spawning a second loop; run then blocks the main thread until the CLI exits.
        cliConnector.runner = Thread.currentThread();
        cliConnector.run();
    }

    public static void readArgs(J2SEClientProperties props, String[] args) {
        // Set only when -x is seen, so that a stored password hash is not hashed a second time
        // after the loop.
        boolean passwordWasgiven = false;
        for (int i = 0; i < args.length; i++) {
            // Help prints the usage text and ends the process at once, so no options after it are
            // read.
            if (args[i].equals("-?") || args[i].equals("--help")) {
                System.out.println("Usage: \n"
                        + "    java -jar pttclient.jar -u <username> -x <password> -c <customer> -h <host> -p <port> -L <log4j.properties>\n"
                        + " All params optional. defaults:\n"
                        + "    host: \tptt.example\n"
                        + "    port: \t4374\n"
                        + "    log4j: \t" + J2SEClientProperties.LOG4J_PROPERTIES_FILENAME + "\n"
                        + " --- \n"
                        + " Misc Options:\n"
                        + "    -A or --autologin   Autologin with saved or given credentials    -C or --cli         CommandLineInterface       Short-Spec: \n"
                        + "           /ptt    start call\n"
                        + "           /pts    stop call\n"
                        + "\n"
                        + "           /help   print usage info\n"
                        + "\n"
                        + "    -v or --version     prints version information and exits\n"
                        + "    -? or --help        you are seeing me\n");
                System.exit(0);
            } else if (args[i].equals("-h") && args.length > i + 1) {
                // Options that take a value need a following argument; if -h is the last argument,
                // args.length > i + 1 fails, no branch matches and the flag is ignored. i is
                // advanced past the value so the value is not read as a flag.
                props.setValue("ptt.host", args[i + 1], false);
                i++;
                System.out.println("Using " + args[i] + " as PTTServer");
            } else if (args[i].equals("-p") && args.length > i + 1) {
                props.setValue("ptt.port", args[i + 1], false);
                i++;
                System.out.println("Using " + args[i] + " as PTTServer port");
            } else if (args[i].equals("-u") && args.length > i + 1) {
                props.setValue("ptt.user", args[i + 1], false);
                i++;
            } else if (args[i].equals("-x") && args.length > i + 1) {
                props.setValue("ptt.password", args[i + 1], false);
                i++;
                passwordWasgiven = true;
            } else if (args[i].equals("-c") && args.length > i + 1) {
                props.setValue("ptt.customer", args[i + 1], false);
                i++;
            } else if (args[i].equals("--cli") || args[i].equals("-C")) {
                // -C, -v and -A only store "true" flags in the properties; what the client does
                // with them is left to its own code.
                props.setValue("ptt.cli", "true", false);
            } else if (args[i].equals("-v") || args[i].equals("--version")) {
                props.setValue("ptt.printversion", "true", false);
            } else if (args[i].equals("-L") && args.length > i + 1) {
                System.out.println("using " + args[i + 1] + " as log4j proprties file");
                // Replaces the static log4j file name for the whole process; the existence check
                // after the loop then uses the new name.
                J2SEClientProperties.LOG4J_PROPERTIES_FILENAME = args[i + 1];
                i++;
            } else if (args[i].equals("--autologin") || args[i].equals("-A")) {
                props.setValue("ptt.autostart", "true", false);
            }
        }
        // a password given on the command line is stored as hash of password and lowercased user
        if (passwordWasgiven) {
            // The hash is taken after all arguments are read, so -u may come before or after -x.
            // Example: -x Secret -u Bob stores the MD5 hex of "Secretbob".
            props.setValue("ptt.password",
                    MD5.getMD5HexAscii(props.getValue("ptt.password")
                            + props.getValue("ptt.user").toLowerCase()), false);
        }
        // log4j is reconfigured only when the named properties file exists; otherwise the logging
        // setup stays as it was.
        if (new File(J2SEClientProperties.LOG4J_PROPERTIES_FILENAME).exists()) {
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Log4JLogger");
            System.setProperty("log4j.configuration", J2SEClientProperties.LOG4J_PROPERTIES_FILENAME);
            LogManager.resetConfiguration();
            PropertyConfigurator.configure(J2SEClientProperties.LOG4J_PROPERTIES_FILENAME);
        }
    }

    /**
     * Creates the client and takes its property set, then hooks listeners for connection status,
     * client list changes, group list events and incoming messages, each given this CLI so it can
     * print through io.
     */
    private void init() {
        client = new NoBrandJ2SEClient(this);

        props = client.getProps();
        client.addConnectorListener(new ConnectionStatusListener(this));
        client.getClientListController().addListener(new ClientListChangeListener(this));
        client.getGroupListController().addListener(new GroupListEventListener(this));
        MessageArrivalListener msgListener = new MessageArrivalListener(this);
        // One MessageArrivalListener instance serves both the direct chat and the group chat
        // controllers.
        client.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE).addListener(msgListener);
        client.getMessageController(PTTMessageConstants.GROUP_CHAT_TYPE).addListener(msgListener);
    }

    /**
     * Starts the command line interface in a seperate Thread, and provides this Thread
     *
     * @return the Thread instance the commandline is running
     */
    public Thread startCli() {
        // Starts the read loop on a new named thread only if no runner was recorded; stopped is
        // cleared first so a previous stopCli does not end the new loop at once.
        if (runner == null) {
            stopped = false;
            runner = new Thread(this, "PTT CommandLineInterface");
            runner.start();
            return runner;
        }
        // A second call returns the existing thread instead of starting another loop.
        log.error("PTT CLI already running.");
        return runner;
    }

    /**
     * stop the cli, command line
     */
    public void stopCli() {
        // The read loop checks this flag only after readLine returns, so the CLI stops after the
        // next input line and not at once.
        stopped = true;
    }

    /**
     * @return true if the CLI is running
     */
    public boolean isRunning() {
        // Reports whether a runner thread was recorded by startCli or main; the shown code never
        // sets runner back to null.
        return runner != null;
    }

    @Override
    public void run() {
        log.info("PTT CommandLineInterface starting up.");
        log.debug("OS: " + System.getProperty("os.name") + ", string encoding: " + consoleEncoding);
        printHello();
        // The client is started here and not in the constructor, so readArgs can change its
        // properties first.
        client.startClient();
        for (; !stopped; ) {
            String str = null;
            try {
                // An IOException while reading ends the loop and leads to shutdown; a null line is
                // skipped and the loop reads again.
                str = io.readLine();
            } catch (IOException e1) {
                System.err.println("Broken pipe");
                break;
            }
            // Only lines starting with "/" or "\" are commands, and that first character is cut
            // off; other input is ignored.
            if (str != null && (str.startsWith("/") || str.startsWith("\\"))) {
                try {
                    handleCommand(str.substring(1));
                } catch (IllegalStateException e) {
                    // Failures of a single command are printed and the loop goes on, so one bad
                    // command does not end the session.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        log.info("PTT CommandLineInterface shutting down.");
        // The client is stopped only if it was started, then the JVM exits, even when the loop ran
        // on a thread from startCli.
        if (client.isStarted()) {
            client.stopClient();
        }
        System.exit(0);
    }

    /**
     * Command processor
     *
     * @param commandWithParams Command to be handled (without slash)
     * @throws IllegalStateException
     * @throws IOException
     */
    public void handleCommand(String commandWithParams) throws IllegalStateException, IOException {
        // split on the spaces outside double quotes, so a quoted text stays one parameter
        String[] cmd = commandWithParams.split(" (?=([^\"]*\"[^\"]*\")*[^\"]*$)");
        // Stays -1 when no alias matches, which sends the line to the default branch. Example:
        // text bob "hi there" splits into text, bob and "hi there", and "text" matches command 17.
        // Two spaces in a row produce an empty token between them.
        int cmdID = -1;
        for (int i = 0; i < commands.length; i++) {
            // Only the first token is lowercased and trimmed for matching; the remaining tokens
            // are normalised in the loop below.
            if (Arrays.asList(commands[i][0][0]).contains(cmd[0].toLowerCase().trim())) {
                cmdID = i;
                break;
            }
        }

        // lowercase the tokens and strip a leading #, @ or $, except the password and free text params
        for (int i = 0; i < cmd.length; i++) {
            // Each token, the command name included, is lowercased and loses one leading "#", then
            // one "@", then one "$", in that order; for example "#Team" becomes "team".
            switch (cmdID) {
                case CMD_ID_CONNECT:
                    // Token 4 of connect is the password and keeps its case, since doConnect
                    // hashes it as typed.
                    if (i == 4) {
                        break;
                    } else {
                        cmd[i] = cmd[i].toLowerCase();
                        if (cmd[i].startsWith("#")) {
                            cmd[i] = cmd[i].substring(1);
                        }
                        if (cmd[i].startsWith("@")) {
                            cmd[i] = cmd[i].substring(1);
                        }
                        if (cmd[i].startsWith("$")) {
                            cmd[i] = cmd[i].substring(1);
                        }
                    }
                    break;
                case CMD_ID_CREATE:
                case CMD_ID_MESSAGE:
                    // For create and message the last token keeps its case: the group name for
                    // create, the quoted text for message.
                    if (i == cmd.length - 1) {
                        break;
                    } else {
                        cmd[i] = cmd[i].toLowerCase();
                        if (cmd[i].startsWith("#")) {
                            cmd[i] = cmd[i].substring(1);
                        }
                        if (cmd[i].startsWith("@")) {
                            cmd[i] = cmd[i].substring(1);
                        }
                        if (cmd[i].startsWith("$")) {
                            cmd[i] = cmd[i].substring(1);
                        }
                    }
                    break;
                default:
                    // All other commands lowercase every token, so group names, contacts and
                    // status names reach the handlers in lower case.
                    cmd[i] = cmd[i].toLowerCase();
                    if (cmd[i].startsWith("#")) {
                        cmd[i] = cmd[i].substring(1);
                    }
                    if (cmd[i].startsWith("@")) {
                        cmd[i] = cmd[i].substring(1);
                    }
                    if (cmd[i].startsWith("$")) {
                        cmd[i] = cmd[i].substring(1);
                    }
            }
        }

        // First argument after the command, or null when none was given; used by create, join and
        // leave.
        String param = null;
        if (cmd.length >= 2) {
            param = cmd[1];
        }
        // Dispatch on the index found in the alias lists; the do* helpers mostly return right away
        // and report server results later through their callbacks.
        switch (cmdID) {
            case CMD_ID_HELP:
                printHello();
                break;
            case CMD_ID_CONNECT:
                doConnect(cmd);
                break;
            case CMD_ID_DISCONNECT:
                // Clearing the account with two nulls is what disconnect does here; no other call
                // is made.
                client.setAccount(null, null);
                break;

            case CMD_ID_EXIT:
                // Only sets the stop flag; the loop exits after the next line is read and then
                // shuts the client down.
                stopCli();
                break;
            case CMD_ID_STATUS:
                doStatus(cmd);
                break;
            case CMD_ID_CALL:
                doSessionCreate(cmd);
                break;

            case CMD_ID_START:
                doStartCall(cmd);
                break;
            case CMD_ID_STOP:
                // stop a call
                client.stopGroupCall();
                break;
            case CMD_ID_NAMES:
                // list all members in current group
                doMemberList();
                break;
            case CMD_ID_LIST:
                // list all groups or search for them
                doGroupList(cmd);
                break;
            case CMD_ID_CREATE:
                // create a new group
                createGroup(param);
                break;
            case CMD_ID_JOIN:
                // join to a group, but no start call
                joinGroup(param);
                break;
            case CMD_ID_LEAVE:
                // leave the given/current group
                doGroupLeave(param);
                break;
            case CMD_ID_FAV:
                // set a group as favorite
                doToggleFavourite(cmd);
                break;
            case CMD_ID_GROUP:
                //show group settings or change group settings
                doGroupEdit(cmd);
                break;

            case CMD_ID_RIGHT:
                doRights(cmd);
                break;
            case CMD_ID_SEARCH:
                doSearch(cmd);
                break;
            case CMD_ID_MESSAGE:
                //send a chat Message to a group, or a group AND a person, or a person at all...
                doSendMessage(cmd);
                break;
            case CMD_ID_GRANT:
                doGroupGrant(cmd, true);
                break;
            case CMD_ID_DENY:
                doGroupGrant(cmd, false);
                break;
            // Unknown commands and an unmatched empty line both print "unknown command" and then
            // the help text.
            default:
                if (cmd.length > 0) {
                    io.writeLine("unknown command");
                }
                printHello();
                break;
        }

    }

    /**
     * Answers a pending join request for the current group: mode true accepts it, false rejects
     * it. The request is looked up by the alias given as first argument, and the handler reports
     * the result later.
     */
    private void doGroupGrant(String[] cmd, boolean mode) {
        if (cmd.length < 2) {
            io.writeLine("Error, no contact given");
            return;
        }
        String alias = cmd[1];
        // Only requests in the current group are found; if nothing is pending for that alias an
        // error is printed and nothing is sent.
        MyRequest requestForAliasInCurrentGroup = client.getGroupListController().getRequestForAliasInCurrentGroup(alias);
        if (requestForAliasInCurrentGroup == null) {
            io.writeLine("Error, no pending request in current group found for: " + alias);
            return;
        }
        if (mode) {
            client.getGroupListController().acceptRequest(requestForAliasInCurrentGroup, new GroupMemberAcceptHandler(this, alias));
        } else {
            client.getGroupListController().rejectRequest(requestForAliasInCurrentGroup, new GroupMemberRejectHandler(this, alias));
        }

    }

    /**
     * With no argument lists every status as "id - name". With an argument, a number is passed
     * straight to switchStatus; anything else is matched against the status names ignoring case.
     */
    private void doStatus(String[] cmd) {
        String param = null;
        StringBuffer result = new StringBuffer();
        if (cmd.length >= 2) {
            param = cmd[1];
        }
        if (param == null) {
            result.append("Available status: \n");
            StatusDescriptor[] statusList = client.getStatusList();
            for (StatusDescriptor status : statusList) {
                result.append(status.statusId + " - " + status.name + "\n");
            }
            io.writeLine(result.toString());
        } else {
            try {
                // Example: /status 3 calls switchStatus(3) without checking the list, while
                // /status away fails to parse and goes to the name lookup.
                int status = Integer.parseInt(param);
                client.switchStatus(status);
            } catch (Exception e) {
                // The catch takes any Exception, so an exception thrown by switchStatus also ends
                // up in this name lookup.
                StatusDescriptor[] statusList = client.getStatusList();
                boolean found = false;
                for (StatusDescriptor status : statusList) {
                    if (param.equalsIgnoreCase(status.name)) {
                        client.switchStatus(status.statusId);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    io.writeLine("Error: status not found");
                }
            }
        }
    }

    /**
     * Passes only the first argument, or null when none is given, to createSession; further tokens
     * are ignored.
     */
    private void doSessionCreate(String[] cmd) {
        String param = null;
        if (cmd.length >= 2) {
            param = cmd[1];
        }
        client.createSession(param);
    }

    /**
     * /ptt alone starts a group call, /ptt session 42 starts a call in session "42", and /ptt bob
     * starts a direct call to "bob".
     */
    private void doStartCall(String[] cmd) {
        if (cmd.length > 1) {
            // Any first token starting with "session" selects a session call, and the id must then
            // follow as a separate token.
            if (cmd[1].startsWith("session")) {
                if (cmd.length < 3) {
                    io.writeLine("Error: session id missing");
                    return;
                }
                client.startSessionCall(cmd[2]);
            } else {
                client.startDirectCall(cmd[1]);
            }
        } else {
            client.startGroupCall();
        }
    }

    /**
     * Lists the aliases of all clients the client list controller holds for the current group id,
     * passing false as the second argument.
     */
    private void doMemberList() {
        // list all members in current group
        StringBuffer strbuff = new StringBuffer();
        strbuff.append("Current users:\n");
        for (Iterator iterator = client.getClientListController().getAllClients(
                client.getGroupId(), false).iterator(); iterator
                .hasNext(); ) {
            ClientData clientData = (ClientData) iterator.next();
            strbuff.append("  - " + clientData.getAlias() + "\n");
        }
        strbuff.append("done.\n");
        io.writeLine(strbuff.toString());
    }

    /**
     * A pattern starts a server search whose results are printed later by SearchResultCallback;
     * with no pattern it prints the names of the groups the controller already holds.
     */
    private void doGroupList(String[] cmd) {
        // list all groups or search for them
        String param = null;
        if (cmd.length >= 2) {
            param = cmd[1];
        }
        // The pattern has been lowercased by handleCommand before it reaches the search.
        if (param != null) {
            client.getGroupListController().searchGroups(param,
                    true, new SearchResultCallback(this));
        } else {
            StringBuffer strbuff = new StringBuffer();
            strbuff.append("Avaiable Channels: \n");

            for (Iterator iterator = client.getGroupListController().getMyGroups().iterator(); iterator
                    .hasNext(); ) {
                MyGroup group = (MyGroup) iterator.next();
                strbuff.append("  - " + group.group.getGroupName() + "\n");
            }
            io.writeLine(strbuff.toString());
        }
    }

    /**
     * With no argument this leaves the active group, otherwise the group found by getMyGroup for
     * the given id or name; an unknown group only prints an error.
     */
    private void doGroupLeave(String param) {
        // leave the given/current group
        MyGroup mygroup = null;
        if (param == null) {
            mygroup = client.getGroupListController().getActiveMyGroup();
        } else {
            mygroup = client.getGroupListController().getMyGroup(param);
        }
        if (mygroup != null) {
            boolean stopCall = false;
            // stopCall is true when the group being left has the same id as the active group, so
            // LeaveGroupCallback knows the current call belongs to it.
            if (mygroup != null && client.getGroupListController().getActiveMyGroup() != null) {
                if (mygroup.group.getGroupId() == client.getGroupListController().getActiveGroup().getGroupId()) {
                    stopCall = true;
                }
            }
            // The leave request is sent at once; printing the result and any stopping of the call
            // are left to the callback.
            client.getGroupListController().leaveGroup(
                    mygroup.group.getGroupId(), new LeaveGroupCallback(this, mygroup, stopCall));
        } else {
            io.writeLine("Error: cant leave group (group unknown)");
        }
    }

    /**
     * Flips the favourite flag of the active group, or of the group named in the first argument;
     * if no group is found nothing happens and nothing is printed.
     */
    private void doToggleFavourite(String[] cmd) {
        // set a group as favorite
        String param = null;
        if (cmd.length >= 2) {
            param = cmd[1];
        }
        MyGroup mygroup = client.getGroupListController().getActiveMyGroup();
        if (param != null) {
            mygroup = client.getGroupListController().getMyGroup(param);
        }
        if (mygroup != null) {
            // A fresh settings descriptor carries only the favourite flag, set to the opposite of
            // the group's current value.
            GroupSettingsDescriptor gsd = new GroupSettingsDescriptor();
            if (mygroup.settings.isFavourite()) {
                gsd.setFavourite(false);
            } else {
                gsd.setFavourite(true);
            }
            // The new value is passed to the callback so it can report which way the flag was set
            // once the server answers.
            boolean status = gsd.isFavourite();
            client.getGroupListController().updateMyGroupSettings(
                    mygroup.group.getGroupId(),
                    gsd,
                    new FavouriteCallback(this, mygroup, status)
            );
        }
    }

    /**
     * With no arguments prints the current group's settings; otherwise applies key/value pairs to
     * that group's descriptor and sends the whole descriptor to the server.
     */
    private void doGroupEdit(String[] cmd) {
        MyGroup group = client.getGroupListController().getCurrentMyGroup();
        if (group == null) {
            io.writeLine("Can't read current group settings (no group)");
            return;
        }
        if (cmd.length == 1) {
            printGroupSettings(group);
        } else {
            // The window moves by one token, not two, so each value is also tried as a key.
            // Example: /group type private temp on reads (type, private), (private, temp), (temp,
            // on); the middle pair matches no key and changes nothing.
            for (int i = 1; i + 1 < cmd.length; i++) {
                String key = cmd[i].toLowerCase();
                String val = cmd[i + 1].toLowerCase();
                if (key.startsWith("mod") || key.equals("type")) {
                    // Values are checked in order, and a number is matched by its last digit: "0"
                    // gives type 0, "2" gives type 2, and "10" also gives type 0. A value that
                    // matches no case leaves the type unchanged.
                    if (val.equals("public") || val.equals("open") || val.endsWith("0")) {
                        group.group.setType(0);
                    } else if (val.equals("private") || val.equals("closed") || val.endsWith("1")) {
                        group.group.setType(1);
                    } else if (val.equals("locked") || val.equals("invite") || val.endsWith("2")) {
                        group.group.setType(2);
                    } else if (val.equals("adhoc") || val.equals("kidnap") || val.endsWith("3")) {
                        group.group.setType(3);
                    }
                } else if (key.startsWith("temp")) {
                    // "temp..." sets the temporary flag to 1 for a true value, while "persist..."
                    // below sets it to 1 for a false one, so persistent on means temporary off.
                    group.group.isTemporary = (J2SEClientProperties.stringIsTrue(val)) ? 1 : 0;
                } else if (key.startsWith("persist")) {
                    group.group.isTemporary = (!J2SEClientProperties.stringIsTrue(val)) ? 1 : 0;
                } else if (key.startsWith("voice")) {
                    group.group.isVoiceModerated = (J2SEClientProperties.stringIsTrue(val)) ? 1 : 0;
                } else if (key.startsWith("text")) {
                    group.group.isTextModerated = (J2SEClientProperties.stringIsTrue(val)) ? 1 : 0;
                } else if (key.startsWith("pos")) {
                    group.group.isPositionModerated = (J2SEClientProperties.stringIsTrue(val)) ? 1 : 0;
                }
            }
            // The local descriptor has already been changed before this update is sent, whatever
            // the server answers; GroupUpdateNotifier reports the outcome.
            client.getGroupListController().updateGroup(group.group, new GroupUpdateNotifier(this, group));
        }
    }

    /**
     * Prints each member's alias, and when rights are present their status number plus the
     * operator, moderator and muted flags; no rights are changed here.
     */
    private void doRights(String[] cmd) {
        // the rights of the current group's users, as the group's client list holds them
        StringBuffer strbuff = new StringBuffer();
        strbuff.append("User rights:\n");
        for (ClientData clientData : client.getClientListController().getAllClients(client.getGroupId(), false)) {
            GroupRightsDescriptor rights = clientData.getRights();
            strbuff.append("  - " + clientData.getAlias());
            // A member without rights data is listed by alias only.
            if (rights != null) {
                strbuff.append(" - status " + rights.getStatus() + (rights.isOperator() ? " operator" : "")
                        + (rights.isModerator() ? " moderator" : "") + (rights.isMuted() ? " muted" : ""));
            }
            strbuff.append("\n");
        }
        strbuff.append("done.\n");
        io.writeLine(strbuff.toString());
    }

    /**
     * An empty pattern is sent when none is given; results are printed later by
     * UserSearchResultPrinter.
     */
    private void doSearch(String[] cmd) {

        String param = "";
        if (cmd.length >= 2) {
            param = cmd[1];
        }
        client.getClientListController().searchUsers(param,
                true, new UserSearchResultPrinter(this));

    }

    /**
     * Sends a chat message. A first token in quotes goes to the active group as recipient
     * "#groupname"; otherwise the tokens before the first quoted token name the receivers. The
     * surrounding quotes are removed from the text before it is sent.
     */
    private void doSendMessage(String[] cmd) {
        StringBuffer strbuff = new StringBuffer();
        String param = null;
        if (cmd.length >= 2) {
            param = cmd[1];
        }
        MyGroup activeMyGroup = client.getGroupListController().getActiveMyGroup();
        GenericMessage msg = null;
        String chatStr = "";
        if (param == null) {
            strbuff.append("to send messages: \n");
            strbuff.append("/text [<receiver1; receiver2,...>] \"<message body>\" \n");
            io.writeLine(strbuff.toString());
            return;
        } else {
            // A text with no receivers needs an active group with a non-empty name; otherwise the
            // message is dropped with a hint to join a group first.
            if (param.startsWith("\"")) {
                msg = client.getMessageController(PTTMessageConstants.GROUP_CHAT_TYPE).newMessage(2);
                chatStr = "";
                if (activeMyGroup != null && activeMyGroup.group != null && activeMyGroup.group.getGroupName() != null && !activeMyGroup.group.getGroupName().isEmpty()) {
                    chatStr = "#" + activeMyGroup.group.getGroupName();
                } else {
                    strbuff.append("could not send group message, join a group first");
                    io.writeLine(strbuff.toString());
                    return;
                }
            } else {
                msg = client.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE).newMessage(1);

                // receivers are collected up to the first quoted token, which is the message text
                chatStr = "";
                // Receiver tokens are joined with no separator. Example: /text bob; alice "hi"
                // gives the tokens bob;, alice and "hi", so the recipients become "bob;alice" and
                // the text "hi".
                param = "";
                for (String dec : Arrays.copyOfRange(cmd, 1, cmd.length)) {
                    if (dec.startsWith("\"")) {
                        param = dec;
                        break;
                    }
                    chatStr += dec;
                }
            }
        }
        log.debug("message to " + chatStr + ": " + param);
        // Reached when no token starts with a quote, since param was reset to "" and only a quoted
        // token sets it again.
        if (param.length() == 0) {
            io.writeLine(Localization.getString("CHAT_ERROR_INTERNAL") + ": missing message text\n");
            return;
        }

        try {
            // The first and last characters, taken to be the quotes, are removed, so "hi" becomes
            // hi.
            String text = param.substring(1, param.length() - 1);
            // Recipients are encoded with the platform default charset and decoded as UTF-8, while
            // the text below is encoded with consoleEncoding; both become UTF-8 strings before
            // they are set on the message.
            msg.getAttributes().setRecipients(new String(chatStr.getBytes(), "UTF-8"));
            msg.addPart(1).setText(new String(text.getBytes(consoleEncoding), "UTF-8"));
        } catch (IOException e2) {
            io.writeLine(Localization.getString("CHAT_ERROR_INTERNAL") + "\n");
            return;
        }

        try {
            // The message is submitted through the group chat controller whichever way it was
            // built; "message delivered" is printed when submitMessage returns without an
            // exception.
            client.getMessageController(PTTMessageConstants.GROUP_CHAT_TYPE)
                    .submitMessage(msg);
            io.writeLine("message delivered\n");
        } catch (IOException | InterruptedException e1) {
            io.writeLine(Localization.getString("CHAT_ERROR_CONNECTION_PROBLEM") + "\n");
        }

    }

    /**
     * Prints the banner, the protocol version line and the usage table; also used for /help and
     * after an unknown command.
     */
    public void printHello() {
        StringBuffer strBuff = new StringBuffer();
        strBuff.append(
                "  /$$$$$$$$        /$$ /$$            /$$$$$$ /$$$$$$$\n" +
                        " |__  $$__/       | $$| $$           |_  $$_/| $$__  $$\n" +
                        "    | $$  /$$$$$$ | $$| $$   /$$       | $$  | $$  \\ $$\n" +
                        "    | $$ |____  $$| $$| $$  /$$//$$$$$$| $$  | $$$$$$$/\n" +
                        "    | $$  /$$$$$$$| $$| $$$$$$/|______/| $$  | $$____/\n" +
                        "    | $$ /$$__  $$| $$| $$_  $$        | $$  | $$\n" +
                        "    | $$|  $$$$$$$| $$| $$ \\  $$      /$$$$$$| $$\n" +
                        "    |__/ \\_______/|__/|__/  \\__/     |______/|__/\n" +
                        "       ,-----------------------------------------,\n" +
                        "      /Push-To-Talk by Example Telecom Group AG /\n" +
                        "     '-----------------------------------------'\n" +
                        "\n" +
                        "     Welcome to example_ptt CommandLineInterface\n"
        );
        // The version line comes from the protocol implementation, so the banner shows the version
        // actually in use.
        strBuff.append("     " + PTTProtocol.VERSION_IMPL.getVersionLine() + "\n\n");
        strBuff.append("  Usage:\n" +
                "    [Commands]     [Params]  [Additionals]   [Meaning]\n" +
                "    /connect                                 Connect to a PTT Server with given credentials\n" +
                "                   host:port                   The Host and Port pair to use\n" +
                "                   customer                    The customer name\n" +
                "                   username                    The username\n" +
                "                   password                    The password\n" +
                "                   store                       Wether to store credentials for later use\n" +
                "    /disconnect                              Disconnects from a Server if connected\n" +
                "    /exit                                    Exit the program\n" +
                "    /ptt          [username|<session id>]    Start a group Call, direct call or session call\n" +
                "    /pts                                     Stop a Call\n" +
                "    /text         [u1; u2,...] \"<text>\"      Send a text message with \"text\" to current group or user u1...\n" +
                "    /create       channel                    Creates a channel (temporary and public)\n" +
                "    /join         channel                    Switch the current channel\n" +
                "    /list         <prefix>                   Lists or searches available channels\n" +
                "    /names                                   Lists all users of the current channel\n" +
                "    /search       <pattern>                  Performs a Usersearch on the servers database\n" +
                "    /leave        <channel>                  Leaves the current, or the specified channel\n" +
                "    /status       <status name or id>        Lists avaiable status (no arg) or changes status\n" +
                "    /fav          <channel>                  Toggles favorites on current, or the specified channel\n" +
                "    /group        [<key> <value> ]           Shows or Changes one or several current group settings.\n" +
                "                                               Keys: Values\n" +
                "                                                 modus/type: public/open/private/closed/locked/invite\n" +
                "                                                 temporary/persistent: on/off/1/0/yes/no/true/false/y/n\n" +
                "                                                 voice    (moderated): on/off/1/0/yes/no/true/false/y/n\n" +
                "                                                 text     (moderated): on/off/1/0/yes/no/true/false/y/n\n" +
                "                                                 position (moderated): on/off/1/0/yes/no/true/false/y/n\n" +
                "    /rights       username   <key> <value>   Shows or Changes user rights (of current group). (keys: operator, moderator, muted, 0wner)\n" +
                "\n"
        );

        io.writeLine(strBuff.toString());
    }

    /**
     * Example: /connect myhost:5000 tenant bob Secret true sets host, port, customer and user,
     * stores the hashed password and passes the store flag true with each value. Any trailing
     * arguments may be left out.
     */
    private void doConnect(String[] cmd) throws IllegalStateException, IOException {
        boolean store = false;
        // The store flag must be read first, because every setValue below uses it.
        if (cmd.length > 5) {
            if (J2SEClientProperties.stringIsTrue(cmd[5])) {
                store = true;
            }
        }
        if (cmd.length > 1) {
            // The port is set only when a ":" is present; "myhost" alone changes just the host and
            // keeps the old port.
            String[] split = cmd[1].split(":");
            props.setValue("ptt.host", split[0], store);
            if (split.length > 1) {
                props.setValue("ptt.port", split[1], store);
            }
        }
        if (cmd.length > 2) {
            props.setValue("ptt.customer", cmd[2], store);
        }
        if (cmd.length > 3) {
            props.setValue("ptt.user", cmd[3], store);
        }
        if (cmd.length > 4) {

            String passClear = cmd[4];

            // The hash is taken from the password as typed plus the lowercased user, the same form
            // readArgs uses for -x, so both ways store a matching value.
            String passwordEnc = MD5.getMD5HexAscii(passClear + cmd[3].toLowerCase());

            props.setValue("ptt.password", passwordEnc, store);
        }
        // Only after all values are written does the client reread its account properties, so the
        // new settings take effect together.
        client.readAccountProperties();
    }

    /**
     * Switches to the group named by param, or re-requests access, or searches the server when the
     * local groups give no decision; with no name it switches to group id 0 if a group is active.
     */
    public final void joinGroup(String param) {
        if (param == null) {
            if (client.getGroupListController().getActiveMyGroup() == null) {
                return;
            }
            // Without an active group there is nothing to switch away from, so the call is
            // skipped.
            client.getGroupListController().switchGroup(0, new NullGroupSwitchHandler(this));
        } else if (client.getGroupListController().getActiveMyGroup() != null
                && param.equals(client.getGroupListController().getActiveGroup().getGroupName())) {
            // The name of the active group is compared with equals, case-sensitive, while the
            // local search below ignores case; a lowercased name for a mixed-case active group
            // gets past this check.
            return;
        } else {
            // Searches the groups already held locally; only an exact name match, ignoring case,
            // is acted on.
            Vector<MyGroup> currentGroups = (Vector<MyGroup>) client.getGroupListController().localSearch(param);
            for (MyGroup myGroup : currentGroups) {
                if (myGroup.group.getGroupName().equalsIgnoreCase(param)) {
                    // Rights status 4 means banned, per the message, and stops here; 2 or 3 lead
                    // to a direct switch, and 1 repeats the pending access request.
                    if (myGroup.rights.getStatus() == 4) {
                        io.writeLine("Failed, you are banned in group: " + param + " !");
                        return;
                    } else if (myGroup.rights.getStatus() == 2 ||
                            myGroup.rights.getStatus() == 3
                    ) {
                        client.getGroupListController().switchGroup(myGroup.group.getGroupId(), new GroupJoinHandler(this, param));
                        return;
                    } else if (myGroup.rights.getStatus() == 1) {
                        io.writeLine("Info: You already requested access to that group. re-requesting permission");
                        client.getGroupListController().requestGroup(
                                myGroup.group.getGroupId(),
                                new GroupAccessRequestHandler(this, param));
                        return;
                    }
                    // Any other status ends the loop and falls through to the server search below.
                    break;
                }
            }
            // Reached when no local group decided the outcome; GroupSearchHandler gets the name to
            // act on the search results.
            client.getGroupListController().searchGroups(param,
                    false, new GroupSearchHandler(this, param));
        }
    }

    /**
     * Creates a group with the given name, flagged temporary, and leaves the server's answer to
     * GroupCreateHandler; a missing name only prints an example.
     */
    public final void createGroup(String param) {
        if (param == null) {
            io.writeLine("groupname not given: /create #exampleGroup");
            return;
        }
        GroupDescriptor gd = new GroupDescriptor();
        gd.setGroupName(param);
        // Only the name and the temporary flag are set; all other descriptor fields keep their
        // defaults.
        gd.isTemporary = 1;
        client.getGroupListController().createNewGroup(gd, new GroupCreateHandler(this, param));

    }

    /**
     * Prints the mode, the temporary flag and the voice, text and position moderation flags of the
     * given group.
     */
    private void printGroupSettings(MyGroup myGroup) {
        StringBuffer strbuff = new StringBuffer();
        strbuff.append("GroupSettings of \"" + myGroup.group.getGroupName() + "\":");
        // Only types 0, 1 and 2 have a word here; any other type leaves the mode empty after
        // "Modus:".
        strbuff.append("\n  Modus: " + ((myGroup.group.type == 0) ? "public" : ""));
        strbuff.append(((myGroup.group.type == 1) ? "private" : ""));
        strbuff.append(((myGroup.group.type == 2) ? "locked" : ""));

        strbuff.append("\n  Temporary: " + (myGroup.group.isTemporary() ? "true" : "false"));
        strbuff.append("\n  Voice/Text/Position Moderated: " + ((!myGroup.group.isVoiceModerated()) ? "false" : "true"));
        strbuff.append(myGroup.group.isTextModerated() ? "/true" : "/false");
        strbuff.append(((!myGroup.group.isPositionModerated()) ? "/false" : "/true"));

        strbuff.append("\n");
        io.writeLine(strbuff.toString());
    }
}
