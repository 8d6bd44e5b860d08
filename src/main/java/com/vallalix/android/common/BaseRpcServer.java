/*
 * Receives RPC request broadcasts, acknowledges them and answers each one on a background thread
 * with a RESPONSE or ERROR broadcast. The reply goes to the package and class that the request
 * names. Control runs from onReceive through ack to a handler thread. That thread runs
 * handleIntent, then handleAction, then the subclass's handleRequest. Every outgoing intent is
 * built by makeResponseIntent, which first runs verifySender on the reply package. All sends use
 * the shared context field, which onReceive sets.
 */
package com.vallalix.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRpcServer extends BroadcastReceiver implements
        RpcConstants
{
    /**
     * Set on every onReceive and read by each method that broadcasts or queries the package
     * manager.
     */
    protected Context context;

    @Override
    public void onReceive(final Context context, final Intent request)
    {
        // Must be assigned before ack, because ack sends through this context.
        this.context = context;

        // The first ack also checks the sender: if verification or sending throws, ack returns
        // false and no handler thread starts. Otherwise the work leaves the receiver's thread.
        if (ack(request)) {
            new Thread("handler:" + request.getStringExtra("req_id")) {
                @Override
                public void run()
                {
                    handleIntent(request);
                }
            }.start();
        }
    }

    private void handleIntent(Intent intent)
    {
        try {
            Intent response = makeResponseIntent(intent);
            response.setAction("com.vallalix.android.rpc.RESPONSE");
            handleAction(intent, response);
            context.sendBroadcast(response);
        } catch (Throwable t) {
            // The error path rebuilds the reply intent, which verifies the sender again. A
            // SecurityException from that is logged, and any other failure is dropped.
            try {
                Intent response = makeResponseIntent(intent);
                response.setAction("com.vallalix.android.rpc.ERROR");
                response.putExtra("message", "Failed: " + t.toString());
                response.putExtra("exception", t);
                context.sendBroadcast(response);
            } catch (SecurityException ise) {
                Log.e("RPC_ERROR", ise.toString());
            } catch (Throwable t2) {
            }
        }
    }

    /**
     * Override this to handle command actions.  Puts the JSON result of
     * the request into the response intent.
     */
    protected void handleAction(Intent request, Intent response)
    {
        // While handleRequest runs, this thread keeps acknowledging the request. The finally block
        // interrupts it, so it stops on success and on failure alike.
        Thread daemon = spawnAckDaemonThread(request);
        try {
            String reqString = request.getStringExtra("request.json");
            JSONObject jsonObject = new JSONObject(reqString);
            JSONObject ret = handleRequest(request.getStringExtra("request.method"),
                                            jsonObject);
            response.putExtra("response.json", ret.toString());
        } catch (JSONException e) {
            // Wrapped so the exception reaches handleIntent's catch, which turns it into an ERROR
            // broadcast.
            throw new RuntimeException(e);
        } finally {
            daemon.interrupt();
        }
    }

    private static final int DEFAULT_ACK_MAX = 12;
    private static final long DEFAULT_ACK_INTERVAL = 5000;

    /**
     * A client may send an "ack_max" extra to specify how many times to ack.
     * Otherwise, we default to DEFAULT_ACK_MAX.
     */
    private Thread spawnAckDaemonThread(final Intent request)
    {
        final int ack_max = request.getIntExtra("ack_max", DEFAULT_ACK_MAX);
        final long ack_interval = request.getLongExtra("ack_interval",
                                                      DEFAULT_ACK_INTERVAL);
        Thread t = new Thread("ackDaemon:" + request.getStringExtra("req_id")) {
            @Override
            public void run()
            {
                // Each pass sleeps first and then acks. With the defaults that is 12 acks, 5000 ms
                // apart, covering up to 60 s after the first ack. The loop stops early if an ack
                // fails.
                for (int i = 0; i < ack_max; i++) {
                    try {
                        sleep(ack_interval);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that the caught exception cleared, then
                        // leaves the loop.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if (!ack(request)) {
                        break;
                    }
                }
            }
        };
        t.start();
        return t;
    }

    /**
     * Ack intent.  Returns false if there was an error.
     */
    protected boolean ack(Intent request)
    {
        try {
            Intent ack = makeResponseIntent(request);
            ack.setAction("com.vallalix.android.rpc.ACK");
            context.sendBroadcast(ack);
            return true;
        } catch (Throwable t) {
            // Nothing more to do here.
        }
        return false;
    }

    /**
     * Construct an Intent to use for an ACK or response.
     */
    protected Intent makeResponseIntent(Intent request)
    {
        String pkg = request.getStringExtra("reply.packageName");
        verifySender(pkg);
        String cls = request.getStringExtra("reply.className");
        String reqId = request.getStringExtra("req_id");
        // The req_id is copied onto every ack, response and error so the client can match each
        // reply to its request.
        return new Intent().setClassName(pkg, cls).putExtra("req_id", reqId);
    }


    /**
     * Throws SecurityException if the package name is not approved.
     */
    protected void verifySender(String pkgName) throws SecurityException
    {
        // Only this one package name gets as far as the signature check.
        if (!pkgName.equals("com.vallalix.android.qatool")) {
            throw new SecurityException("Package not allowed access: " + pkgName);
        }
        PackageInfo info = getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        Signature[] signatures = info.signatures;
        StringBuilder md5s = new StringBuilder();
        // Each signing certificate is hashed and the hashes are joined with commas in array order.
        // For example, two certificates give "hexA,hexB". The subclass judges both the array and
        // this string.
        for (int i = 0; i < signatures.length; ++i) {
            byte[] sig = signatures[i].toByteArray();
            if (md5s.length() > 0) {
                md5s.append(",");
            }
            md5s.append(md5(sig));
        }
        String sigmd5 = md5s.toString();
        if (!isApprovedSender(signatures, sigmd5)) {
            throw new SecurityException("Signature not allowed access: " + sigmd5);
        }
    }

    /**
     * Returns package info, or null if the package is not found.
     */
    protected PackageInfo getPackageInfo(String pkgName, int flags)
    {
        try {
            return context.getPackageManager().getPackageInfo(pkgName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Override this to define which senders are approved.
     */
    protected abstract boolean isApprovedSender(Signature[] signatures,
                                                String md5s);

    /**
     * Override this to handle requests.
     */
    protected abstract JSONObject handleRequest(String method, JSONObject request) throws JSONException;

    /**
     * Utility method for getting MD5.
     */
    public static String md5(byte[] array)
    {
        MessageDigest m;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        m.update(array);
        byte[] digest = m.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; ++i) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, leaving
            // a zero-padded pair. For example, 0x0a becomes 266, which is "10a" in hex and then
            // "0a". The full digest yields 32 hex characters.
            hexString.append(Integer.toString((digest[i]&0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }
}
