/*
 * Client-side RMI proxy for COSServerSessionFactory. Each method forwards its arguments through
 * the inherited RemoteRef together with a reflective Method and a fixed long hash. Runtime
 * exceptions and the exceptions the interface declares are rethrown unchanged. Any other checked
 * exception is wrapped in UnexpectedException.
 */
package com.sap.b1i.coordservice;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class COSServerSessionFactoryImpl_Stub extends RemoteStub implements COSServerSessionFactory, Remote {

	/**
	 * Fixed so a serialized stub keeps the same class version on both ends of the connection.
	 */
	private static final long serialVersionUID = 2;

	private static Method disposeMethod;
	private static Method getSessionMethod;

    static {
    	// The Methods are resolved once at class load. If a signature no longer matches the
    	// interface, class initialization fails with NoSuchMethodError and the stub cannot be used
    	// at all.
    	try {
    		disposeMethod = COSServerSessionFactory.class.getMethod("dispose", new Class[] { String.class });
    		getSessionMethod = COSServerSessionFactory.class.getMethod("getSession", new Class[] { String.class, String.class, COSPubCallback.class });
    	} catch (NoSuchMethodException e) {
    		throw new NoSuchMethodError("stub class initialization failed");
    	}
    }
    public COSServerSessionFactoryImpl_Stub(RemoteRef ref) {
    	super(ref);
    }

	public void dispose(String JVMinstance) throws CoordServiceException, RemoteException {
		try {
			// The arguments are packed in declaration order. The long is the method hash that
			// RemoteRef.invoke takes alongside the Method.
			ref.invoke(this, disposeMethod, new Object[] { JVMinstance }, -777094358579192640L);
        	return;
        } catch (RuntimeException e) {
        	throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (CoordServiceException e) {
            throw e;
        } catch (Exception e) {
            // This is reached only by checked exceptions the interface does not declare.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

	public COSServerSession getSession(String clientVersion, String JVMinstance, COSPubCallback cb) throws CoordServiceException, RemoteException {
		try {
			// The returned session is an exported remote object, so it arrives as a remote
			// reference and is cast to the interface.
			return (COSServerSession)ref.invoke(this, getSessionMethod, new Object[] { clientVersion, JVMinstance, cb }, 4283251182322158124L);
        } catch (RuntimeException e) {
        	throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (CoordServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
