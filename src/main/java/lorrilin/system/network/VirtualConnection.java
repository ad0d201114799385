/*
 * A Connection whose send takes a message and does nothing with it.
 */
package lorrilin.system.network;

public class VirtualConnection extends Connection {

    @Override
    public void send(String msg) {

    }

}
