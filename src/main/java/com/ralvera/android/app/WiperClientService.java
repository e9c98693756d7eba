/*
 * Android service that owns the app's WiperClient and LocalContacts and gives itself to in-process
 * binders. bind both starts and binds the service, and callers reach it through the returned
 * Connection once it connects. Both task removal and destruction release the contacts and shut the
 * client down. Nulling each field after release makes a repeated release harmless. The service
 * never creates either object; they are supplied through the setters.
 */
package com.ralvera.android.app;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralvera.ServiceBinder;
import com.ralvera.ServiceHolder;
import com.ralvera.client.WiperClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class WiperClientService extends WiperService {
	private static final Logger log = LoggerFactory.getLogger(WiperClientService.class);
	
	private LocalContacts localContacts;
	private WiperClient wiperClient;

	/**
	 * One binder per service instance, so onBind hands the same object to every client.
	 */
	private final Binder binder = new Binder();
		
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * startService before bindService keeps the service running after the connection unbinds. The
	 * Connection returns at once, and the service is reachable only after onServiceConnected
	 * fires.
	 */
	public static Connection bind(Context context) {
		Connection conn = new Connection();
		
		Intent startIntent = WiperClientService_.intent(context).get();
		context.startService(startIntent);
		context.bindService(startIntent, conn, Context.BIND_AUTO_CREATE);
		
		return conn;
	}
	
	public class Binder extends android.os.Binder implements ServiceBinder<WiperClientService> { 
		@Override
	    public WiperClientService getService() { 
	        // Return this instance so clients can call public methods 
	        log.debug("Binder service requested, returning {}", WiperClientService.this);
	        // Returning the outer instance works only for clients in the same process.
	        return WiperClientService.this; 
	    }
	}
	
	public static class Connection extends ServiceHolder<WiperClientService> {		
		@Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
			log.debug("WiperClientService connected");
			super.onServiceConnected(name, iBinder);
		}

		@Override
        public void onServiceDisconnected(ComponentName name) {
			log.debug("WiperClientService disconnected");
			super.onServiceDisconnected(name);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		log.debug("WiperClientService task removed!");
		
		destroyResources();
		
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onDestroy() {
		log.debug("WiperClientService destroyed!");

		destroyResources();

		super.onDestroy();
	}

	/**
	 * Reached from both onTaskRemoved and onDestroy. The null checks and resets make the second
	 * call a no-op.
	 */
	private void destroyResources() {
		if (localContacts != null) {
			localContacts.onDestroy();
			localContacts = null;
		}
		
		shutdownClient();
		
		log.debug("WiperClientService destroyed!");
	}

	private void shutdownClient() {
		log.debug("Shutting down client instance {}!", wiperClient);

		if (wiperClient != null) {
			try {
				wiperClient.shutdown(false);
			} catch (Exception ex) {
				log.error("Failed to shutdown!", ex);
			}
			
			wiperClient = null;
		}
	}

    public LocalContacts getLocalContacts() {
        return localContacts;
    }

    public WiperClient getWiperClient() {
        return wiperClient;
    }

    /**
     * Whatever is set here becomes owned by the service: destroyResources destroys the contacts
     * and shuts the client down.
     */
    public void setLocalContacts(final LocalContacts localContacts) {
        this.localContacts = localContacts;
    }

    public void setWiperClient(final WiperClient wiperClient) {
        this.wiperClient = wiperClient;
    }
}
