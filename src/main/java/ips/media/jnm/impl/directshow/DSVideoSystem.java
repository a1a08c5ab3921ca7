/*
 * Provides the DirectShow backend: a static block loads the native libraries when the class loads,
 * initialize checks the native API version, and the factory methods create DSMediaDecodingPlayer
 * instances. If the ips.jnm.directshow.nativelib property is set, only that file is loaded.
 * Otherwise mfc120u and then JavaNativeMediaDirectShow are each tried under the plain name, then
 * with the _amd64 suffix, then with the _x86 suffix. Load failures are printed to standard error
 * and do not stop the class from loading.
 */
package ips.media.jnm.impl.directshow;

import ips.media.MediaDecodingPlayer;
import ips.media.NativeMediaSystemException;
import ips.media.spi.NativeMediaSystem;
import ips.media.spi.VideoCaptureSourceInfo;

import ipsk.beans.dyn.DynProperty;
import ipsk.beans.dyn.DynPropertyDescriptor;
import ipsk.text.Version;
import ipsk.util.LocalizableMessage;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

public class DSVideoSystem implements NativeMediaSystem {
	
	final static boolean DEBUG=false;
	
	/**
	 * Must equal the value that native init returns, or initialize throws.
	 */
	final static int NATIVE_API_VERSION=33;
	/**
	 * Static, so one successful initialize covers every instance.
	 */
	static volatile boolean initialized=false;
	static final String NATIVE_LIB_NAME="JavaNativeMediaDirectShow";
	static final String DISPLAY_NAME="JNM DirectShow";
	
	final static String NATIVE_LIB_LOCATION_KEY="ips.jnm.directshow.nativelib";
	
	private ByteBuffer nativePointer;
	
	static {
		Throwable loadError=null;
		String nativeLibLocation=null;
		try {
			nativeLibLocation=System.getProperty(NATIVE_LIB_LOCATION_KEY);
		} catch(SecurityException se) {
			// property not accessible, use default library lookup
		}
		// An explicit path replaces the name and suffix search entirely.
		if( nativeLibLocation!=null) {
			File dsLib=new File( nativeLibLocation);
			// A missing file is only reported; System.load is still attempted, and its error is
			// printed.
			if( !dsLib.exists()) {
				System.err.println("JNM DirectShow library not found!");
			}
			try {
				System.load(nativeLibLocation);
			} catch( UnsatisfiedLinkError ule) {
				System.err.println(ule);
			}
		} else {
			try {
    			// Each library falls back from the plain name to _amd64 and then to _x86; only the
    			// last failure is printed.
    			System.loadLibrary("mfc120u");
			} catch(Error e) {
				try {
					System.loadLibrary("mfc120u_amd64");
				} catch(Error e2) {
					try {
						System.loadLibrary("mfc120u_x86");
					} catch(Error e3) {
						System.err.println(e3);
					}
				}
			}
			try {
    			System.loadLibrary(NATIVE_LIB_NAME);
			} catch(Error e) {
				try {
					System.loadLibrary(NATIVE_LIB_NAME+"_amd64");
				} catch(Error e2) {
					try {
						System.loadLibrary(NATIVE_LIB_NAME+"_x86");
					} catch(Error e3) {
						System.err.println(e3);
					}
				}
			}
		}
	}

	/**
	 * Initialize DirectShow interface.
	 * 
	 * @throws NativeMediaSystemException
	 */
	@Override
	public synchronized void initialize() throws NativeMediaSystemException {
		// initialized is set only after the versions match, so a failed check runs init again on
		// the next call.
		if( initialized) {
			return;
		}
		int nativeApiVers=init();
		if( nativeApiVers!=NATIVE_API_VERSION) {
    		String eMsg="Cannot initiliaze "+DISPLAY_NAME+
    			": Native API version "+nativeApiVers+
    			" differs from Java API version "+NATIVE_API_VERSION;
			System.err.println(eMsg);
    		throw new NativeMediaSystemException(eMsg);
		}
		initialized=true;
	}

	/**
	 * Initializes native media system.
	 * 
	 * @return native API version
	 * @throws NativeMediaSystemException
	 */
	public static native int init() throws NativeMediaSystemException;

	public native static void enumerateVideoCaptureSources();
	
	/**
	 * Static factory; unlike createMediaDecodingPlayer it returns the concrete player type.
	 */
	public static DSMediaDecodingPlayer createDirectShowMediaDecodingPlayer() {
		return new DSMediaDecodingPlayer();
	}
		
	public static native void release() throws NativeMediaSystemException;
	
	@Override
	public LocalizableMessage getTitle() {
		return new LocalizableMessage("DirectShow");
	}

	@Override
	public LocalizableMessage getDescription() {
		return null;
	}

	@Override
	public String getVendor() {
		return null;
	}

	@Override
	public Version getSpecificationVersion() {
		return null;
	}

	@Override
	public Version getImplementationVersion() {
		return new Version(new int[]{0,0,1});
	}

	@Override
	public List<DynPropertyDescriptor> getDynamicPropertyDescriptors() {
		return null;
	}

	@Override
	public void setDynamicProperty(DynProperty dynProperty) {
	}

	@Override
	public DynProperty getDynamicProperty(String name) {
		return null;
	}

	@Override
	public MediaDecodingPlayer createMediaDecodingPlayer() {
		return new DSMediaDecodingPlayer();
	}

	@Override
	public List<VideoCaptureSourceInfo> getVideoCaptureSourceInfos() {
		return null;
	}

	@Override
	public boolean supportsMediaDecodingPlayer() {
		return true;
	}

	@Override
	public boolean supportsVideoCapture() {
		return false;
	}

}
