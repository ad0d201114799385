/*
 * Groups a socket, public address and mapped port as one result.
 */
package lorrilin.game.gamestate;

import java.net.DatagramSocket;
import java.net.InetAddress;

class StunData{
    public DatagramSocket outSocket;
    public InetAddress publicIP;
    public int NAT;

}
