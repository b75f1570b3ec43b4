/*
 * Background loop that keeps a Session connected and drains its pending command queue until the
 * session stops. Each pass reconnects if needed, sends a ping when one is requested, and then
 * sends one queued command or, after the idle timeout, queues a keepalive. It sleeps 10 ms after a
 * send and 200 ms otherwise, so a full queue drains quickly.
 */
package com.jaltemex.midp2;

final class QueuePoller implements Runnable {
    private Thread worker;
    private final Session owner;

    /**
     * The thread starts inside the constructor, so the session must be ready to be polled before
     * this object is built.
     */
    public QueuePoller(Session session) {
        this.owner = session;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void run() {
        while (!Session.isStopped(this.owner)) {
            // An exception in a pass is ignored and the loop simply retries on the next pass.
            try {
                if (Session.getConnection(this.owner) == null || Session.getOutput(this.owner) == null) {
                    Session.reconnect(this.owner);
                }

                long now = System.currentTimeMillis();
                if (Session.needsPing(this.owner)) {
                    Session.send(this.owner, new Command2(new byte[]{0, 0, 0}, Session.OP_PING));
                    Thread.sleep(500L);
                }

                boolean didSend = false;
                if (!Session.getPendingCommands(this.owner).isEmpty() && Session.getOutput(this.owner) != null) {
                    Command2 command = (Command2)Session.getPendingCommands(this.owner).elementAt(0);
                    Session.getPendingCommands(this.owner).removeElementAt(0);
                    Session.send(this.owner, command);
                    didSend = true;
                } else if (now - Session.getLastActivity(this.owner) > Session.getIdleTimeout(this.owner) && !Session.needsPing(this.owner)) {
                    this.owner.queueCommand(new Command2(null, Session.OP_KEEPALIVE));
                }

                if (didSend) {
                    Thread.sleep(10L);
                } else {
                    Thread.sleep(200L);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
