package com.sap.b1i.coordservice;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class COSServerSessionFactoryImpl_Stub extends RemoteStub implements COSServerSessionFactory, Remote {

	private static final long serialVersionUID = 2;

	private static Method disposeMethod;
	private static Method getSessionMethod;

	static Class serverSessionFactoryClass;
	static Class stringClass;

	static Class pubCallbackClass;

    static {
    	try {
    		disposeMethod = (serverSessionFactoryClass != null ? serverSessionFactoryClass : (serverSessionFactoryClass = classForName("com.sap.b1i.coordservice.COSServerSessionFactory"))).getMethod("dispose", new Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) });
    		getSessionMethod = (serverSessionFactoryClass != null ? serverSessionFactoryClass : (serverSessionFactoryClass = classForName("com.sap.b1i.coordservice.COSServerSessionFactory"))).getMethod("getSession", new Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), pubCallbackClass != null ? pubCallbackClass : (pubCallbackClass = classForName("com.sap.b1i.coordservice.COSPubCallback")) });
    	} catch (NoSuchMethodException e) {
    		throw new NoSuchMethodError("stub class initialization failed");
    	}
    }
    public COSServerSessionFactoryImpl_Stub(RemoteRef ref) {
    	super(ref);
    }
    static Class classForName(String className)  {
		try {
			return Class.forName(className);
    	} catch (ClassNotFoundException e) {
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }

	public void dispose(String JVMinstance) throws com.sap.b1i.coordservice.CoordServiceException, java.rmi.RemoteException {
		try {
			ref.invoke(this, disposeMethod, new Object[] { JVMinstance }, -777094358579192640L);
        	return;
        } catch (RuntimeException e) {
        	throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (com.sap.b1i.coordservice.CoordServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

	public com.sap.b1i.coordservice.COSServerSession getSession(String clientVersion, String JVMinstance, com.sap.b1i.coordservice.COSPubCallback cb) throws com.sap.b1i.coordservice.CoordServiceException, java.rmi.RemoteException {
		try {
			return (com.sap.b1i.coordservice.COSServerSession)ref.invoke(this, getSessionMethod, new Object[] { clientVersion, JVMinstance, cb }, 4283251182322158124L);
        } catch (RuntimeException e) {
        	throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (com.sap.b1i.coordservice.CoordServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
