package com.tibco.tibrv;

import java.io.UnsupportedEncodingException;

/**
 * The Tibrv class contains static methods for loading the native library
 * and opening or closing the TIB/Rendezvous library.
 */
public class Tibrv
{
    // Version information
    private static int    VERSION_MAJOR  = 8;   // major version number
    private static int    VERSION_MINOR  = 4;   // minor version number
    private static int    VERSION_UPDATE = 0;   // update version number
    /**
     * Must agree with the three numbers above, e.g. 8, 4 and 0 give "8.4.0". TibrvId holds the
     * same values.
     */
    private static String VERSION_STRING = "8.4.0"; // API version string
    
    // Constants
    static final int TIBRV_SEND_SUBJECT_USER_MAX  = 194;
    static final int TIBRV_REPLY_SUBJECT_USER_MAX = 199;
    static final int MAX_FIELDNAME_LEN            = 252;
    /**
     * Upper bound for a value later cast to short. 0xFFFF is 65535, the largest unsigned 16-bit
     * value.
     */
    static final int MAX_ID_VALUE                 = 0xFFFF;

    // Error strings
    static final String ERR_NULL_PARAM  = "Null parameter";
    static final String ERR_DEPRECATED  = "Deprecated feature";
    
    // RV singletons
    private static TibrvProcessTransport tibrvProcessTransport = null;

    // Library loaded state
    private static boolean   isLibraryLoaded = false;
    /**
     * Declared above the static block because loadNativeLibrary synchronizes on it during class
     * initialization. Declared below, it would still be null at that point and synchronized would
     * throw NullPointerException.
     */
    private static Object    lock = new Object(); // synchronization lock

    
    // Implementation types
    /**
     * Use the best implementation available for the platform.
     */
    public static final int IMPL_SELECT     = 0;
    /**
     * Pure Java implementation; not supported.
     */
    public static final int IMPL_JAVA       = 1;
    /**
     * Use the native implementation through native method calls.
     */
    public static final int IMPL_NATIVE     = 2;
    
    // Constants
    private static final String NATIVE_LIBRARY_NAME      = "tibrvnative"; // RV library
    private static final String NATIVE_SD_LIBRARY_NAME   = "tibrvnativesd"; // SD library
    private static final String TIBRV_PACKAGE_NAME       = "com.tibco.tibrv";
    private static final String SD_CONTEXT_CLASS_NAME    = "TibrvSdContext";
    private static final String ARCHITECTURE_MODEL_PROPERTY   = "sun.arch.data.model";
    private static final String EXTENSION_64             = "64"; // 64-bit JVM property value

    /**
     * Java's historical alias for ISO-8859-1. Used when file.encoding cannot be read.
     */
    static final String DEFAULT_ENCODING      = "8859_1";
    
    /**
     * Runs on the first use of the class. An error thrown from here fails class initialization,
     * and later uses of the class get NoClassDefFoundError.
     */
    static
    {
        loadNativeLibrary();
    }

    /**
     * Assigned only after the static block above has run, so code reached from loadNativeLibrary
     * would still see null here.
     */
    static String charsetName = DEFAULT_ENCODING;
    static boolean charsetUTF8 = false;
    
    /**
     * The callback object for handling errors.
     */
    static TibrvErrorCallback errorCallback;

    /**
     * The private constructor. This class has only static methods and therefore
     * should never be instantiated.
     */
    private Tibrv()
    {
    }

    /**
     * Retrieves the TIB/Rendezvous's VERSION_MAJOR number.
     * 
     * @return the version number, as an integer value.
     */
    public static int getMajorVersion()
    {
	return VERSION_MAJOR;
    }

    /**
     * Retrieves the TIB/Rendezvous's VERSION_MINOR number.
     * 
     * @return the version number, as an integer value.
     */
    public static int getMinorVersion()
    {
	return VERSION_MINOR;
    }

    /**
     * Retrieves the TIB/Rendezvous's VERSION_UPDATE number.
     * 
     * @return the version number, as an integer value.
     */
    public static int getUpdateVersion()
    {
	return VERSION_UPDATE;
    }

    /**
     * Retrieves the TIB/Rendezvous's VERSION_MAJOR.VERSION_MINOR.VERSION_UPDATE string.
     * For example, "8.4.0".
     * 
     * @return the version string.
     */
    public static String getVersionString()
    {
	return getVersion();
    }

    /**
     * Retrieves the TIB/Rendezvous's VERSION_MAJOR.VERSION_MINOR.VERSION_UPDATE string.
     * For example, "8.4.0".
     * 
     * @return the version string.
     */
    public static String getVersion()
    {
	return VERSION_STRING;
    }

    /**
     * Retrieves the TIB/Rendezvous Certified Messaging version string.
     * 
     * @return Certified Messaging version string.
     */
    public static native String getCmVersion()
	throws TibrvException;

    /**
     * Retrieves the TIB/Rendezvous Fault Tolerance version string.
     * 
     * @return Fault Tolerance version string.
     */
    public static native String getFtVersion()
	throws TibrvException;

    /**
     * Checks if the Java library has any implementation that relies on native
     * methods.
     * Current releases always contain a native implementation.
     * 
     * @return true if the library has native implementation methods;
     * false for implementations that rely solely on pure Java code.
     */
    public static boolean isNativeImpl()
    {
        return true;
    }

    /**
     * Returns true if the library is loaded and the library has been opened.
     */
    public static boolean isValid()
    {
        // The && skips the native query unless the library is loaded, so no native method is
        // reached before linking.
        return isLibraryLoaded && tibrv_IsOpen();
    }
        
    /**
     * Registers the error callback interface for the TIB/Rendezvous
     * library.
     *
     * @see TibrvErrorCallback#onError
     * @see Tibrv#getErrorCallback
     */
    public static void setErrorCallback(TibrvErrorCallback callback)
    {
        errorCallback = callback;
    }
    
    /**
     * Return the callback interface for the TIB/Rendezvous
     * library.
     *
     * @see Tibrv#setErrorCallback
     */
    public static TibrvErrorCallback getErrorCallback()
    {
        return errorCallback;
    }
    
    /**
     * Retrieves the default queue for the TIB/Rendezvous library,
     * or null if the library is not valid.
     */
    public static TibrvQueue defaultQueue()
    {
    	// Returns null rather than throwing when the library is not open.
    	if (isValid())
    	    return TibrvQueue.getDefaultQueue();
    	else
    	    return null;
    }
    
    /**
     * Retrieves the default process transport for the TIB/Rendezvous library,
     * or null if the library is not valid.
     *
     * @see Tibrv#open(String)
     * @see Tibrv#open
     */
    public static TibrvProcessTransport processTransport()
    {
    	if (isValid())
    	    return TibrvProcessTransport.getProcessTransport();
    	else
    	    return null;
    }
    
    /**
     * Initializes and opens the TIB/Rendezvous library using the
     * native implementation.
     * 
     * @throws TibrvException if an error occurred while opening the library.
     */
    public static void open()
            throws TibrvException
    {
        open(IMPL_NATIVE);
    }
    
    /**
     * Initializes and opens the TIB/Rendezvous library using the
     * preferred implementation.
     * 
     * @param preferredImpl
     * Preferred implmentation type.
     * @throws IllegalArgumentException
     * on invalid implementation parameter.
     * @throws TibrvException
     * if the Java implementation is requested or an error occurred while
     * opening the library.
     */
    public static void open(int preferredImpl)
            throws TibrvException
    {
        int tibrv_status;

        // IMPL_SELECT and IMPL_NATIVE both go to the native open. IMPL_JAVA is refused with a
        // library status, and any other value is a caller error.
        switch (preferredImpl)
        {
        case IMPL_SELECT: break;
        case IMPL_NATIVE: break;
        case IMPL_JAVA: throw new TibrvException(TibrvStatus.NOT_PERMITTED);
        default:
            throw new IllegalArgumentException("Invalid implementation parameter");
        }

        if ((tibrv_status = tibrv_Open()) != TibrvStatus.OK)
        {
            throw new TibrvException(tibrv_status);
        }

        // Runs only after a successful open. If tibrv_Open fails, the charset stays as it was.
        determineAppropriateEncoding();
    }
    
    /**
     * Closes and shuts down the TIB/Rendezvous library.
     *
     * @throws TibrvException if an error occurred while closing the library.
     */
    public static void close()
        throws TibrvException
    {
        int tibrv_status = tibrv_Close();
        if (tibrv_status != TibrvStatus.OK)
        {
            throw new TibrvException(tibrv_status);
        }
    }

    static void determineAppropriateEncoding()
    {
        String encoding = DEFAULT_ENCODING;
        // SecurityException must be caught before Exception, because Java rejects a subclass catch
        // placed after its superclass.
        try
        {
            encoding = System.getProperty("file.encoding");
        }
        catch (SecurityException e)
        {
            encoding = DEFAULT_ENCODING;

            System.err.println("\nTIB/Rendezvous: Browser's security settings preclude accessing "
                +"Java System Property \"file.encoding\".");
            System.err.println("TIB/Rendezvous: Using default encoding "+encoding+" instead.\n");
        }
        catch (Exception e)
        {
            encoding = DEFAULT_ENCODING;
        }

        // If the name is rejected, setStringEncoding leaves charsetName and charsetUTF8 unchanged,
        // so strings keep their previous encoding.
        try
        {
            setStringEncoding(encoding);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            System.err.println("Unable to find suitable default encoding."
                               +"  Messages may be garbled.");
        }
    }

    /**
     * Sets the character encoding used to convert strings to and from bytes.
     *
     * @param format 	The name of a character-encoding scheme.
     * @throws UnsupportedEncodingException 
     *              The named character-encoding scheme is not supported.
     */
    public static void setStringEncoding (String format)
        throws java.io.UnsupportedEncodingException
    {
        // charsetName and charsetUTF8 are updated together under the lock.
        synchronized (lock)
        {
            //test will throw exception if encoding is invalid
            "abc".getBytes(format); 
            // Reached only after the trial encoding succeeded, so an unsupported name changes
            // nothing.
            charsetName = format;

            // Exact, case-sensitive match. "UTF-8" sets the flag, while aliases such as "UTF8" or
            // "utf-8" pass getBytes yet leave it false.
            if (charsetName.equals("UTF-8"))
                charsetUTF8 = true;
            else
                charsetUTF8 = false;
        }
    }

    /**
     * Null maps to null. Callers then pass -1 as the length to native code.
     */
    static byte[] encodeString (String str)
    {
        if (str == null)
            return null;

        try
        {
            return str.getBytes(charsetName);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            //this should never happen.. we've already checked the encoding
            return null;
        }
    }

    static String decodeString (byte[] bytes)
    {
        if (bytes == null)
            return null;

        try
        {
            return new String(bytes, charsetName);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            //this should never happen.. we've already checked the encoding
            return null;
        }
    }

    /**
     * Decodes only bytes[0..len). A len larger than the array makes the String constructor throw
     * IndexOutOfBoundsException.
     */
    static String decodeString (byte[] bytes, int len)
    {
        if (bytes == null)
            return null;

        try
        {
            return new String(bytes, 0, len, charsetName);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            //this should never happen.. we've already checked the encoding
            return null;
        }
    }

    /**
     * Loads and initializes the native library.
     * 
     * @throws IllegalStateException if the library could not be initialized.
     */
    static void loadNativeLibrary()
    {
        if (!isLibraryLoaded)
        {
            synchronized (lock)
            {
                String library_name;
                boolean is_64_extension_needed = false;

                Throwable linkageError;
                try
                {
                    // Only the presence of TibrvSdContext matters. If it can be found, the SD
                    // native library is loaded instead of the plain one.
                    Class.forName(TIBRV_PACKAGE_NAME + "." + SD_CONTEXT_CLASS_NAME);
                    library_name = NATIVE_SD_LIBRARY_NAME;
                } catch (ClassNotFoundException e)
                {
                    library_name = NATIVE_LIBRARY_NAME;
                }

                // library name without the 64-bit suffix, tried if the suffixed one cannot be loaded
                String alternate_library_name = library_name;

                // On a 64-bit JVM the suffixed name is tried first, e.g. tibrvnative64 and then
                // tibrvnative. If the property is absent, equals sees null and no suffix is added.
                if (EXTENSION_64.equals(System.getProperty(ARCHITECTURE_MODEL_PROPERTY)))
                {
                    is_64_extension_needed = true;
                    library_name += EXTENSION_64;
                }

                try
                {
                    System.loadLibrary(library_name);
                    isLibraryLoaded = true;
                } catch (UnsatisfiedLinkError ule_rv)
                {
                    // When the suffix was added, this failure is not final. The error is dropped
                    // and the unsuffixed name is tried below.
                    if (!is_64_extension_needed)
                    {
                        linkageError = new UnsatisfiedLinkError("Native library not found: " + library_name);
                        linkageError.initCause(ule_rv);
                        throw (UnsatisfiedLinkError)linkageError;
                    }
                }
                catch (SecurityException se_rv)
                {
                    if (!is_64_extension_needed)
                    {
                        linkageError = new SecurityException(
                                "SecurityException occurred while loading native library: " + library_name);
                        linkageError.initCause(se_rv);
                        throw (SecurityException) linkageError;
                    }
                }

                // Reached only on a 64-bit JVM whose suffixed load failed. An error from here
                // names both library names.
                if (!isLibraryLoaded && is_64_extension_needed)
                {
                    try
                    {
                        System.loadLibrary(alternate_library_name);
                        isLibraryLoaded = true;
                    }
                    catch (UnsatisfiedLinkError ule64)
                    {
                        linkageError = new UnsatisfiedLinkError("Native library not found. Tried to load "
                                + library_name + " and " + alternate_library_name);
                        linkageError.initCause(ule64);
                        throw (UnsatisfiedLinkError)linkageError;
                    }
                    catch (SecurityException se64)
                    {
                        linkageError = new SecurityException(
                                "SecurityException occurred while loading native library: "
                                + alternate_library_name);
                        linkageError.initCause(se64);
                        throw (SecurityException)linkageError;
                    }
                }

                // Reached only when a library is loaded, since every failed load above throws.
                int tibrv_status = TibrvStatus.OK;
                // Every failure, including a non-OK status, surfaces as IllegalStateException with
                // the text for INIT_FAILURE.
                try
                {
                    if ((tibrv_status = tibrv_InitializeNative()) != TibrvStatus.OK)
                    {
                        throw new IllegalStateException(TibrvStatus.getText(tibrv_status));
                    }
                    
                }
                catch (Throwable e)
                {
                    throw new IllegalStateException(
                            TibrvStatus.getText(TibrvStatus.INIT_FAILURE));
                }
            }
        }
    }

    public static void disableRVDMReadyCheck()
    {
        tibrv_DisableRVDMReadyCheck();
    }

    public static void setRVParameters(String[] args)
        throws TibrvException
    {
        int tibrv_status;

        // A null array is passed with count -1. Otherwise the count is args.length, e.g. 3 for
        // three strings.
        if ((tibrv_status =
             tibrv_SetRVParameters(args, (args==null) ? -1 : args.length)) !=
            TibrvStatus.OK)
        {
            throw new TibrvException(tibrv_status);
        }
    }

    /**
     * Initializes and opens the TIB/Rendezvous library using the
     * service string.
     * 
     * @param serviceName Service name.
     * @throws TibrvException if <code>serviceName</code> is null or an error
     * occurred while opening the library.
     */
    public static void open(String serviceName)
        throws TibrvException
    {
        // A null name fails with NULL_ARG before any encoding or native call.
        if (serviceName == null)
            throw new TibrvException(TibrvStatus.NULL_ARG);

        int tibrv_status = TibrvStatus.OK;
        
        // Refreshed before opening, unlike in open(int), because the service name must be encoded
        // with the chosen charset.
        determineAppropriateEncoding();
        byte[] serviceEncoded = encodeString(serviceName);
        
        if ((tibrv_status =
             tibrv_OpenEx(serviceEncoded,
                          (serviceEncoded==null) ? -1 : serviceEncoded.length)) !=
            TibrvStatus.OK)
        {
            throw new TibrvException(tibrv_status);
        }
    }

    /**
     * Checks for TIBCO IPM
     *
     * @return true if TIBCO IPM, false otherwise
     */
    public static boolean isIPM()
    {
        return tibrv_IsIPM();
    }

    // Native methods
    private static native boolean tibrv_IsOpen();
    private static native int     tibrv_Open();
    private static native int     tibrv_Close();
    private static native int     tibrv_InitializeNative()
        throws Throwable;
    private static native void    tibrv_DisableRVDMReadyCheck();
    static   native boolean tibrv_IsValid    (int id, int type);
    private static native int     tibrv_SetRVParameters(String[] args, int numParams)
        throws TibrvException;
    private static native int     tibrv_OpenEx   (byte[] serviceName, int serviceNameLen)
        throws TibrvException;
    private static native boolean tibrv_IsIPM();
}
