/*
 * Defines a Binder callback that reports speech-playback progress for a task string, plus a
 * client-side Proxy that turns each callback into a Parcel transaction. asInterface hands back the
 * in-process implementation when the binder is local and otherwise wraps the binder in a Proxy.
 */
package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UtteranceProgressCallback extends IInterface
{
//  播报进度回调接口
	public void onStart(String task) throws RemoteException;
	public void onDone(String task) throws RemoteException;
	public void onError(String task) throws RemoteException;
	
	public abstract static class Stub extends Binder implements UtteranceProgressCallback
	{
		public static int  defaultResult;
		/**
		 * Returns null for a null binder; a same-process implementation is returned directly, so
		 * its calls skip parceling.
		 */
		public static UtteranceProgressCallback asInterface(IBinder obj)
		{
			if(obj ==null)
				return null;
			IInterface iInterface = obj.queryLocalInterface("com.fenrivio.aidl.UtteranceProgressCallback");
			if(iInterface != null && iInterface instanceof UtteranceProgressCallback)
			{
				return (UtteranceProgressCallback) iInterface;
			}
			else
			{
				return new Proxy(obj);
			}

		}
		
		public static class Proxy implements UtteranceProgressCallback
		{
			public IBinder remote;
			public Proxy(IBinder remote)
			{
				this.remote = remote;
			}
			
			public IBinder asBinder()
			{
				return remote;
			}
			
			public void onStart(String task) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int code=defaultResult;
				try {
					// The interface token goes first so the receiving side can check the
					// descriptor before reading the task string.
					data.writeInterfaceToken("com.fenrivio.aidl.UtteranceProgressCallback");
					data.writeString(task);
					// Code 1 marks onStart, onDone uses 2 and onError uses 3, so the three calls
					// are told apart only by this number.
					code = 1;
					// Flag 0 makes the transaction synchronous, so the caller blocks until the
					// reply arrives.
					boolean value = remote.transact(code, data, reply, 0);
					if(!value)
					{
						code = defaultResult;
					}
					// Rethrows an exception the remote side wrote into the reply.
					reply.readException();
				} finally {
					// Recycling in finally returns both parcels to the pool even when transact or
					// readException throws.
					reply.recycle();
					data.recycle();
				}
			};
			
			
			public void onDone(String task) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int code=defaultResult;
				try {
					data.writeInterfaceToken("com.fenrivio.aidl.UtteranceProgressCallback");
					data.writeString(task);
					code = 2;
					boolean value = remote.transact(code, data, reply, 0);
					if(!value)
					{
						code = defaultResult;
					}
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			};
			
			public void onError(String task) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int code =defaultResult;
				try{
					data.writeInterfaceToken("com.fenrivio.aidl.UtteranceProgressCallback");
					data.writeString(task);
					code = 3;
					boolean value =remote.transact(code,data,reply,0);
					if(!value)
					{
						code = defaultResult;
					}
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}

			};
		}
	}
}
