/*
 * Collects messages from a list of UDTConnection objects into the inherited Q and hands them out
 * from there. Both isQueueEmpty and getIncomingMessage first move at most one pending message from
 * each connection into Q, so either call can move data. shutDown stops every connection and then
 * empties the list.
 */
package lorrilin.system.network;

import java.util.Vector;

import lorrilin.system.network.msgParser.ParsedMessage;

public class UDTListener extends Listener {
    private Vector<UDTConnection> connections = new Vector<UDTConnection>();

    public void addConnection(UDTConnection c) {
	connections.add(c);
    }

    public Vector<UDTConnection> getConnections() {
	return connections;
    }

    @Override
    public boolean isQueueEmpty() {
	for (UDTConnection c : connections) {
	    if (c.hasIncomingMessages()) {
		synchronized (Q) {
		    Q.add(c.getIncomingMessage());
		}
	    }
	}
	boolean ans;
	// The check runs under the same lock used for adding, after this call's transfer.
	synchronized (Q) {
	    ans = Q.isEmpty();
	}
	return ans;
    }

    @Override
    public ParsedMessage getIncomingMessage() {
	for (UDTConnection c : connections) {
	    if (c.hasIncomingMessages()) {
		synchronized (Q) {
		    Q.add(c.getIncomingMessage());
		}
	    }
	}
	ParsedMessage ans;
	synchronized (Q) {
	    ans = Q.poll();
	}
	return ans;
    }

    @Override
    public void shutDown() {
	for (UDTConnection c : connections) {
	    c.shutDown();
	}
	connections.clear();
    }
}
