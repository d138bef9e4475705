/*
 * Restores serialized objects while tolerating serialVersionUID mismatches. Only
 * readClassDescriptor is overridden. It resolves the local class named by each descriptor and
 * compares the two UIDs. On a mismatch it logs a warning and hands back the local descriptor in
 * place of the stream's. The stream-side UID of the last compared descriptor is kept in a field
 * that getStreamSerialVersionUID exposes.
 */
package im.crisp.client.internal.util;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * GsonObjectInputStream is an ObjectInputStream for restoring
 * serialized objects, but it doesn't throw an error/exception
 * when the local serialVersionUID != stream serialVersionUID.
 * <p>
 * On a mismatch it logs a warning and uses the local class descriptor instead.
 */
public final class GsonObjectInputStream extends ObjectInputStream {
	/**
	 * Stays 0 until a descriptor with a serializable local class is read, then is overwritten on
	 * each such read, nested classes included.
	 */
	private long streamSerialVersionUID = 0;
	
	public GsonObjectInputStream(InputStream inputStream) throws IOException {
		super(inputStream);
	}
	
	public long getStreamSerialVersionUID() {
		return streamSerialVersionUID;
	}
	
	@Override
	protected ObjectStreamClass readClassDescriptor() throws
			ClassNotFoundException, IOException {
		ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
		
		Class<?> localClass;
		try {
			// If no local class can be resolved, no comparison or substitution is possible.
			localClass = Class.forName(resultClassDescriptor.getName());
		} catch (ClassNotFoundException exception) {
			Crisp.log(Logger.Level.ERROR, "Serialization", "No local class for " +
					resultClassDescriptor.getName() + " (cause: " + exception.getLocalizedMessage() + ")");
			// The stream's own descriptor is returned unchanged, so ObjectInputStream deals with
			// the missing class itself.
			return resultClassDescriptor;
		}
		
		// lookup returns null when the local class is not Serializable, and then the stream
		// descriptor is kept.
		ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
		
		if (localClassDescriptor != null) {
			final long localSerialVersionUID = localClassDescriptor.getSerialVersionUID();
			streamSerialVersionUID = resultClassDescriptor.getSerialVersionUID();
			
			if (streamSerialVersionUID != localSerialVersionUID) {
				StringBuffer throwableCause = new StringBuffer("Overriding serialized class version mismatch: ");
				throwableCause.append("local serialVersionUID = ")
						.append(localSerialVersionUID);
				throwableCause.append(" stream serialVersionUID = ")
						.append(streamSerialVersionUID);
				
				// The exception only formats the logged message and is not thrown.
				InvalidClassException exceptionInstance = new InvalidClassException(throwableCause.toString());
				Crisp.log(Logger.Level.WARN, "Serialization", "Potentially Fatal Deserialization Operation (cause: " +
						exceptionInstance.getLocalizedMessage() + ").");
				
				// With the local descriptor, the UID check in ObjectInputStream passes. For
				// example, stream UID 1 and local UID 2 give a warning instead of an
				// InvalidClassException.
				resultClassDescriptor = localClassDescriptor;
			}
		}
		
		return resultClassDescriptor;
	}
}
