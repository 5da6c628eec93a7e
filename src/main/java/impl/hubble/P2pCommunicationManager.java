/*
 * Routes device commands and talkback audio through one swappable peer-to-peer handler held by a
 * process-wide singleton. init must run before getInstance returns anything but null.
 * updateP2pCommHandler swaps the handler under the write lock, while each send and the
 * availability check hold the read lock, so the handler cannot be replaced in the middle of a
 * call. Commands get a fixed action prefix before forwarding, and failures are logged and yield
 * null rather than throwing.
 */
package impl.hubble;

import android.util.Log;

import base.hubble.ServerDeviceCommand;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class P2pCommunicationManager {
    /**
     * Stays null until init is first called.
     */
    private static P2pCommunicationManager sP2pCommunicationManager = null;

    /**
     * Null means no P2P link; it is set or cleared only through updateP2pCommHandler.
     */
    private IP2pCommunicationHandler mP2pCommunicationHandler = null;
    private ReentrantReadWriteLock mRwl = new ReentrantReadWriteLock();

    public static void init(){
        if(sP2pCommunicationManager == null){
            sP2pCommunicationManager = new P2pCommunicationManager();
        }
    }

    public synchronized static P2pCommunicationManager getInstance() {
        return sP2pCommunicationManager;
    }

    /**
     * Passing null disables P2P sending; the write lock waits for in-flight sends to release their
     * read locks first.
     */
    public void updateP2pCommHandler(IP2pCommunicationHandler p2pCommunicationHandler) {
        mRwl.writeLock().lock();
        try {
            mP2pCommunicationHandler = p2pCommunicationHandler;
        }catch(Exception ex) {
            ex.printStackTrace();
        }finally {
            mRwl.writeLock().unlock();
        }
    }

    /**
     * Only a snapshot: the handler may change before a following send.
     */
    public boolean isP2pCommunicationAvailable() {
        boolean isP2pAvailable = false;
        mRwl.readLock().lock();
        try {
            if (mP2pCommunicationHandler != null) {
                isP2pAvailable = true;
            } else {
                isP2pAvailable = false;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }finally {
            mRwl.readLock().unlock();
        }

        return isP2pAvailable;
    }

    /**
     * Returns the handler's reply, or null when no handler is set or any exception occurs,
     * including one from a null command.
     */
    public String sendCommand(ServerDeviceCommand command) {
        String cmdResponse = null;
        mRwl.readLock().lock();
        try {
            if (mP2pCommunicationHandler != null) {
                String cmd = addPrefixToCommand(command.getCommand());
                Log.d("mbp", "Send command via p2p: " + cmd);
                cmdResponse = mP2pCommunicationHandler.sendCommand(cmd);
                Log.d("mbp", "Send command via p2p, res: " + cmdResponse);
            } else {
                Log.d("mbp", "sendCommand failed: invalid p2p communication handler");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }finally {
            mRwl.readLock().unlock();
        }
        return cmdResponse;
    }

    public String sendCommand(String cmd) {
        String cmdResponse = null;
        // A null command skips locking entirely and returns null.
        if(cmd != null) {
            mRwl.readLock().lock();
            try {
                if (mP2pCommunicationHandler != null) {
                    String p2pCmd = addPrefixToCommand(cmd);
                    Log.d("mbp", "Send command via p2p: " + p2pCmd);
                    cmdResponse = mP2pCommunicationHandler.sendCommand(p2pCmd);
                    Log.d("mbp", "Send command via p2p, res: " + cmdResponse);
                } else {
                    Log.d("mbp", "sendCommand failed: invalid p2p communication handler");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                mRwl.readLock().unlock();
            }
        }
        return cmdResponse;
    }

    /**
     * The channel argument is forwarded in the handler's type position, while size keeps its own
     * slot.
     */
    public void sendTalkbackData(byte[] gsmDecData, int channel, int size) {
        mRwl.readLock().lock();
        try {
            if(mP2pCommunicationHandler != null) {
                mP2pCommunicationHandler.sendTalkbackData(gsmDecData, size, channel);
            } else {
                Log.d("mbp", "sendTalkbackData failed: invalid p2p communication handler");
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }finally {
            mRwl.readLock().unlock();
        }
    }

    /**
     * For example, "x" becomes "action=command&command=x", an already prefixed command passes
     * unchanged, and null becomes an empty string.
     */
    private String addPrefixToCommand(String cmd) {
        String retCmd = "";
        if(cmd != null) {
            if(!cmd.startsWith("action=command&command=")) {
                retCmd = "action=command&command=" + cmd;
            }else{
                retCmd = cmd;
            }
        }

        return retCmd;
    }
}
