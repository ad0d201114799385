/*
 * Defines the header names that start each message and the separators between fields. DELIMITER is
 * the NUL character, placed between the header and the arguments by Message and split on by the
 * parsers. ans_discover, getIp and getModel build and read the reply to a discovery request, with
 * the address in field 1 and the model in field 2.
 */
package lorrilin.system.network.msgParser;

public class Strings {
    public static final String CHATMSG = "CHATMSG";

    public static final String START_GAME = "START_GAME";
    public static final String ACK = "ACK";

    /**
     * split takes a regular expression, and this single character matches itself literally. An
     * argument that contains it would split into extra fields.
     */
    public static final String DELIMITER = "\0";
    public static final String FINALIZER = "\1";

    // DiscoveryService
    public static final String DISCOVER = "DISCOVER";
    public static final String ANS_DISCOVER = "ANS_DISCOVER";

    public static final String GET_PUBLIC_LIST = "GET_PUBLIC_LIST";
    public static final String POST_PUBLIC_LIST = "POST_PUBLIC_LIST";
    // Authentication
    public static final String HELLO = "HELLO";
    public static final String WELCOME = "WELCOME";
    public static final String GOOD_BYE = "GOOD_BYE";
    public static final String GTFO = "GTFO";

    // Stats
    public static final String GET_STATS = "GET_STATS";
    public static final String SET_STATS = "SET_STATS";
    public static final String REPORT_STAT = "REPORT_STAT";

    // Top3
    public static final String GET_TOP3 = "GET_TOP3";
    public static final String SET_TOP3 = "SET_TOP3";

    // Lobby
    public static final String MAKE_PUBLIC = "MAKE_PUBLIC";
    public static final String READY = "READY";

    public static final String UPDATESTATUS = "UPDATESTATUS";
    public static final String UPDATE_CONFIG = "UPDATE_CONFIG";
    public static final String UPDATE_COLOR = "UPDATE_COLOR";
    public static final String UPDATE_ROUNDSNUM = "UPDATE_ROUNDSNUM";
    public static final String STARTGAME = "STARTGAME";
    public static final String STARTSAVEDGAME = "STARTSAVEDGAME";
    public static final String BROADCASTGAME = "BROADCASTGAME";
    public static final String BROADCASTPLAYER = "BROADCASTPLAYER";
    public static final String PEER_UP = "PEER_UP";
    public static final String ROOM_CLOSED = "ROOM_CLOSED";

    // Control
    public static final String PKT = "PKT";
    public static final String CTRL = "CTRL";

    public static final String SAVED_CHUNK = "SAVED_CHUNK";
    public static final String ADVERTISE = "ADVERTISE";
    public static final String UNADVERTISE = "UNADVERTISE";
    public static final String ADVERTISED = "ADVERTISED";
    public static final String ADVERTISED_ERROR = "ADVERTISED_ERROR";

    public static final String REQUEST_JOIN = "REQUEST_JOIN";
    public static final String JOIN_RESPONSE = "JOIN_RESPONSE";
    public static final String JOIN = "JOIN";
    public static final String JOINED_ERROR = "JOINED_ERROR";
    public static final String JOINED = "JOINED";
    public static final String LEAVE_ROOM = "LEAVE_ROOM";

    public static final String FIRE = "FIRE";
    public static final String FATAL = "FATAL";

    /**
     * Puts a space on each side of every delimiter, so the ip and model fields carry that padding
     * unless a parser trims it.
     */
    public static String ans_discover(String ip, String model) {
	return ANS_DISCOVER + " " + DELIMITER + " " + ip + " " + DELIMITER + " "
		+ model;
    }

    /**
     * trim removes leading and trailing characters up to the space code, which include DELIMITER
     * and FINALIZER, before the split. The field is returned untrimmed, so the padding from
     * ans_discover stays on it; the same holds for getModel.
     */
    public static String getIp(String s) {
	return s.trim().split(DELIMITER)[1];
    }

    public static String getModel(String s) {
	return s.trim().split(DELIMITER)[2];
    }

}
