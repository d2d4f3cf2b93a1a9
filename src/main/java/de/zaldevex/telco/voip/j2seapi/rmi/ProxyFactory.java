/*
 * Turns calls on a Java interface into remote invocations sent over a PTTConnector. createProxy
 * wraps the interface in a dynamic proxy backed by a ProxyHandler. On each call the handler
 * serializes the arguments into a PTTInvokeRequest and sends it with itself as the callback. It
 * then blocks in getResult until onResponseReceived or onRequestFailed marks the request finished.
 * All handlers wait and notify on the shared INTF_PACKAGE string, and each handler allows only one
 * call in flight at a time.
 */
package de.zaldevex.telco.voip.j2seapi.rmi;

import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeResult;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProxyFactory {
	public final static boolean DEBUG = false;
	
	/**
	 * Proxied interfaces must live under this prefix, and only the rest of the name is sent, so an
	 * interface named INTF_PACKAGE + "Foo" goes out as "Foo". The same string object is also the
	 * monitor every handler waits on.
	 */
	public final static String INTF_PACKAGE = "de.zaldevex.telco.voip.protocol.rmi.interfaces.";
	public final static Log log = LogFactory.getLog( "pol" );
	/**
	 * Every method call on the returned object goes to a new ProxyHandler bound to client; callers
	 * cast the result to intf.
	 */
	public static Object createProxy(Class intf, PTTConnector client) {
		Class interfaces[] = new Class[1];
		interfaces[0] = intf;

		Object proxy = Proxy.newProxyInstance(
			ProxyFactory.class.getClassLoader(),
			interfaces,
			new ProxyHandler(intf, client));
		return proxy;
	}
	
	static class ProxyHandler implements PTTResponseCallback, InvocationHandler {
		private PTTInvokeResult invokeResult = null;
		private String invokeErrorDetail = null;
		/**
		 * This starts true so the first invoke passes the busy check, and it stays false while a
		 * call waits for its reply.
		 */
		private boolean requestFinished = true;
		private boolean requestFailed = false;
		public ProxyHandler (Class intf,PTTConnector client) {
			super();
			this.intf = intf;
			this.client = client;
		}
		Class intf;
		PTTConnector client;
		/*
		 * (non-Javadoc)
		 * @see java.lang.reflect.InvocationHandler#invoke(Object, Method, Object[])
		 */
		public Object invoke (Object proxy, Method method, Object[] args)
		throws Throwable {
			// A second call on the same proxy before the reply arrives is rejected, so it cannot
			// overwrite the result fields of the pending one.
			if (!this.requestFinished) {
				throw new PTTRemoteException("Request in Progress");
			}
			this.requestFinished = false;
			this.requestFailed = false;
			
			String interfaceName = this.intf.getName();
			if (!interfaceName.startsWith(INTF_PACKAGE)) {
				throw new IllegalArgumentException("Wrong interface name: "
					+ interfaceName);
			}
			interfaceName = interfaceName.substring(INTF_PACKAGE.length());

			String methodName = method.getName();

			/* serialize parameters */
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try {
				ObjectOutputStream objectOut = new ObjectOutputStream (buffer);
				// The whole argument array is written as a single object, so the remote side gets
				// parameters in declaration order.
				objectOut.writeObject(args);
				objectOut.close();
			} catch (IOException e) {
				this.requestFinished = true;
				throw new IllegalArgumentException(e);
			}
			byte[] argBytes = buffer.toByteArray();
			
			/* invoke */
			PTTInvokeRequest request = new PTTInvokeRequest(interfaceName,
				methodName,
				argBytes);
			
			PTTConnector mycon = this.client;
			try {
				// The handler passes itself as the callback, which lets the connector's reply
				// release the wait in getResult. If sending throws, the flag is reset so the proxy
				// is not left permanently busy.
				mycon.sendRequest(request, this);
			} catch (Throwable t) {
				this.requestFinished = true;
				throw t;
			}
			
			return getResult();
			

		}


		private Object getResult()
		throws PTTRemoteException {
			/* wait for answers */
			synchronized (INTF_PACKAGE) {
				// The loop is needed because notifyAll on the shared monitor wakes every waiting
				// handler, and each one must recheck its own flag.
				while (!this.requestFinished)
				{	
					try {
						INTF_PACKAGE.wait();
					} catch (InterruptedException e) {
						throw new PTTRemoteException ("Interrupted");
					}
				}
			}
			if (this.requestFailed)
			{
				log.info("getResult request Failed");
				throw new PTTRemoteException(this.invokeErrorDetail);
			}

			if (invokeResult == null)
			{
				log.info("getResult invokeResult null");
				/* request sent but no result: disconnected */
				throw new PTTRemoteException("Disconnected");
			}

			/* de-serialize */
			ByteArrayInputStream input = new ByteArrayInputStream(invokeResult.getObject());
			Object object;
			try {
				object = new ObjectInputStream(input).readObject();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			// A result code of 1 is the only one accepted. The object is deserialized first so
			// that it can be logged on failure.
			if (invokeResult.getResult() != 1)
			{
				log.error("Invoke result failed, code " + invokeResult.getCode() + " result " + invokeResult.getResult() + " object " + object);
				throw new PTTRemoteException("Unknown result type");
			}

			return object;
		}

		/* (non-Javadoc)
		 * @see de.zaldevex.telco.voip.protocol.PTTResponseCallback#onResponseReceived(de.zaldevex.telco.voip.protocol.PTTPacket)
		 */
		public void onResponseReceived(PTTPacket resp) {
			// The response must be a PTTInvokeResult or this cast fails. The flag is set before
			// notifying so the woken waiter sees it.
			this.invokeResult = (PTTInvokeResult)resp;
			this.requestFinished = true;
			synchronized (INTF_PACKAGE) {
				INTF_PACKAGE.notifyAll();
			}
		}

		/* (non-Javadoc)
		 * @see de.zaldevex.telco.voip.protocol.PTTResponseCallback#onRequestFailed(int, int, java.lang.String)
		 */
		public void onRequestFailed(int req_id,
			int error_code,
			String errorText) {
			log.info("onRequestFailed " + req_id +" client sent request, error code " + " " +error_code + " " +errorText);
			this.requestFailed = true;
			this.requestFinished = true;
			// getResult uses this text as the message of the PTTRemoteException thrown to the
			// caller.
			this.invokeErrorDetail = errorText;
			synchronized (INTF_PACKAGE) {
				INTF_PACKAGE.notifyAll();
			}
		}
		
	}
}
