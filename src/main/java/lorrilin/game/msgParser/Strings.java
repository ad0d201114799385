/*
 * Holds shared string constants: the field delimiter used by Message, ParsedMessage and Parser, a
 * second control-character constant, and the keys that tag directives in save files.
 */
package lorrilin.game.msgParser;

public class Strings
{
	/**
	 * A single NUL character; as a regex in String.split it matches only that character.
	 */
	public static final String DELIMITER = "\0";
	public static final String FINALIZER = "\1";
	
	// Save file directives
	public static final String SAVE_VERSION = "SAVE_VERSION";
	public static final String SAVE_SKYTYPE = "SAVE_SKYTYPE";
	public static final String SAVE_ROUNDNO = "SAVE_ROUNDNO";
	public static final String SAVE_PLAYERQUEUE = "SAVE_PLAYERQUEUE";
	public static final String SAVE_TERRAINTYPE = "SAVE_TERRAINTYPE";
	public static final String SAVE_TERRAINSTEAM = "SAVE_TERRAINSTEAM";
	public static final String SAVE_NUMROUNDS = "SAVE_NUMROUNDS";
	public static final String SAVE_PLAYERDATA = "SAVE_PLAYERDATA";
	public static final String SAVE_TANKDATA = "SAVE_TANKDATA";
	public static final String SAVE_GAMESTATE= "SAVE_GAMESTATE";
}
