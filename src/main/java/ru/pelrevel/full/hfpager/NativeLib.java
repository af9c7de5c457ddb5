/*
 * Static helpers that send ASCII text as bytes to a Unix socket path through a native method, pull
 * numbers leniently out of free text, and update TextViews from any thread by posting to the view.
 * No state is shared between methods. The native library is loaded once, when the class is first
 * initialized, before any native method can run.
 */
package ru.pelrevel.full.hfpager;

import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

public class NativeLib {

	public static final String LOGTAG = "hfpagerNativeLib";

    public static void sendAsciizToUnixSocket( String FullFilePath, String sMessage ){
        // The appended NUL makes the encoded array end in a zero byte, so the native side receives
        // a C-style terminated string whose length includes the terminator.
        sMessage += '\0';
        byte[] bMessage ;
        try{ bMessage = sMessage.getBytes("US-ASCII"); }catch( Exception ee) { bMessage = new byte[]{ '?', '?', '?' } ; };
        int llen = bMessage.length;
        // Needed for the three-byte fallback, whose last '?' becomes 0, so the terminator holds on
        // either path.
        bMessage[ llen - 1 ] = 0;
        sendBytesToUnixSocket( FullFilePath, bMessage, llen );
    }

    public static void sendAsciiToUnixSocket( String FullFilePath, String sMessage ){

        byte[] bMessage ;
        try{ bMessage = sMessage.getBytes("US-ASCII"); }catch( Exception ee) { bMessage = new byte[]{ '?', '?', '?' } ; };
        int llen = bMessage.length;
        // An empty message is never sent; unlike the Asciiz variant, no terminator is added.
        if( llen<1 ) return;
        sendBytesToUnixSocket( FullFilePath, bMessage, llen );
    }

    public static int atoi( String _str ){
        if( _str==null ) return 0;
        if( _str.length() < 1 ) return 0;
        // The trailing space guarantees that a number running to the end of the text still meets a
        // non-digit, so the inner loop always finds an end.
        String sStr = _str + " ";
        int iTotalChars = sStr.length();

        for( int ix = 0, ixx; ix < iTotalChars; ix++ ){
            char c = sStr.charAt( ix );
            // Only the first sign or digit found is tried. "abc-42x" gives "-42" and so -42, while
            // "a-b5" gives "-", which fails to parse and returns 0 without looking at the 5.
            if( c == '-' || c == '+' || ( c >= '0' && c <= '9' ) ){
                // found sign of digit
                for( ixx = ix + 1; ixx < iTotalChars; ixx++ ){
                    c = sStr.charAt( ixx );
                    if( c < '0' || c > '9' ){
                        // found end of text with number inside
                        if( (ixx - ix) < 1 ){
                            // previous char was sign ( + or - )
                            return 0;
                        }
                        // convert single or multiple-digit number
                        try{
                            return Integer.parseInt( sStr.substring( ix, ixx ) );
                        }catch( NumberFormatException ee ) {
                            // Out-of-range values such as "99999999999" also land here and give 0.
                            return 0;
                        }
                    }
                }
                return 0;
            }
        }
        return 0;
    }

    public static long atol( String _str ){
        if( _str==null ) return 0;
        if( _str.length() < 1 ) return 0;
        String sStr = _str + " ";
        int iTotalChars = sStr.length();

        for( int ix = 0, ixx; ix < iTotalChars; ix++ ){
            char c = sStr.charAt( ix );
            if( c == '-' || c == '+' || ( c >= '0' && c <= '9' ) ){
                // found sign of digit
                for( ixx = ix + 1; ixx < iTotalChars; ixx++ ){
                    c = sStr.charAt( ixx );
                    if( c < '0' || c > '9' ){
                        // found end of text with number inside
                        if( (ixx - ix) < 1 ){
                            // previous char was sign ( + or - )
                            return 0L;
                        }
                        // convert single or multiple-digit number
                        try{
                            // Same scan as atoi, with long range; "-9000000000" parses here
                            // instead of failing.
                            return Long.parseLong( sStr.substring( ix, ixx ) );
                        }catch( NumberFormatException ee ) {
                            return 0L;
                        }
                    }
                }
                return 0L;
            }
        }
        return 0L;
    }

    public static double atod( String _str ){
        if( _str==null ) return 0;
        if( _str.length() < 1 ) return 0;
        String sStr = _str + " ";
        int iTotalChars = sStr.length();

        for( int ix = 0, ixx; ix < iTotalChars; ){
            // ix is advanced past the character first found, so the inner scan starts just after
            // it.
            char c = sStr.charAt( ix++ );
            // single-character num here
            if( c == '-' || c == '+' || ( c >= '0' && c <= '9' ) ){
                // found sign of digit
                for( ixx = ix; ixx < iTotalChars; ixx++ ){
                    c = sStr.charAt( ixx );
                    // Digits, '.', 'e', 'E', '+' and '-' all extend the number. "2.5e3kHz" stops
                    // at 'k' and parses "2.5e3" as 2500.0.
                    if( (c >= '0') && (c <= '9') || (c=='.') || (c=='e') || (c=='E') || (c=='-') || (c=='+') ) continue;
                    // found end of text with number inside, convert it
                    try{
                        // The substring always starts at index 0, not at the character found. For
                        // example, "x1.5" fails to parse and gives 0, and "1-2" fails as a whole.
                        return Double.parseDouble( sStr.substring( 0, ixx ) );
                    }catch( NumberFormatException ee ) {
                        return 0;
                    }
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * Same parse as atod, but null, empty or unparsable text yields defaultValue instead of 0.
     */
    public static double atod( String _str, double defaultValue ){
        if( _str==null ) return defaultValue;
        if( _str.length() < 1 ) return defaultValue;
        String sStr = _str + " ";
        int iTotalChars = sStr.length();

        for( int ix = 0, ixx; ix < iTotalChars; ){
            char c = sStr.charAt( ix++ );
            // single-character num here
            if( c == '-' || c == '+' || ( c >= '0' && c <= '9' ) ){
                // found sign of digit
                for( ixx = ix; ixx < iTotalChars; ixx++ ){
                    c = sStr.charAt( ixx );
                    if( (c >= '0') && (c <= '9') || (c=='.') || (c=='e') || (c=='E') || (c=='-') || (c=='+') ) continue;
                    // found end of text with number inside, convert it
                    try{
                        return Double.parseDouble( sStr.substring( 0, ixx ) );
                    }catch( NumberFormatException ee ) {
                        return defaultValue;
                    }
                }
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static void AppendStringToTextView( final TextView view, final String text) {
        // post queues the change on the view's UI thread, so these helpers may be called from
        // worker threads. The view must not be null.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.append( text );
            }
        });
    }

    public static void SetTextView(final TextView view, final String text ) {
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setText( text );
            }
        });
    }

    public static int FileShow( String sFilePath, TextView tv ){
        byte[] readBuffer = new byte[ 2048 ];
        int iBytesRead = 0;
        try{
            FileInputStream fsIn = new FileInputStream( sFilePath );
            // A single read of at most 2048 bytes, so only the start of a longer file is shown. An
            // empty file gives -1, which leads to an empty string.
            iBytesRead = fsIn.read( readBuffer );
            fsIn.close();
        }catch( IOException ioo ){ iBytesRead = 0; }
        String sAsciiz = "????????";
        try{
            // "????????" remains only if ASCII decoding throws. The method returns 0 whether or
            // not the read succeeded.
            if( iBytesRead>0 ) sAsciiz = new String( readBuffer, 0, iBytesRead, "US-ASCII" ); else sAsciiz = "";
        }catch( Exception ee ){ }
        if( tv!=null ) AppendStringToTextView( tv, sAsciiz );
        return 0;
    }

    public static void Sleep( int ms ){
        try { Thread.sleep(ms); } catch (InterruptedException e) {  e.printStackTrace(); }
    }

    static {
		// Every native method below depends on this library being loaded.
		System.loadLibrary("nativelib");
	}

	/**
	 * Both senders pass the whole array length as len.
	 */
	static native void sendBytesToUnixSocket(String FullFilePath, byte[] data, int len);
	static native long getAndSaveLongj( int ID, long value, int scale);
	static native int getAndSaveIntj( int ID, int value, int scale);
	static native double getAndSaveDoublej( int ID, double value, int scale);
}
