/*
 * Wraps one file or directory as an Item for a browsable list of received messages, deriving every
 * displayed value from fixed character positions in the file name. getTitle builds a time or date
 * label from the name and, for files, appends getText, which reads the start of the file as
 * Windows-1251 text and appends formatted lines for each GPS record the shared decoder finds.
 * getIconResource picks a drawable by extension, type field or weather code. getChilds and
 * getCountChilds both rescan the directory on every call, so results follow the disk rather than
 * any cached state.
 */
package ru.pelrevel.full.hfpager;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

public class FileItem implements Item {
    File file;
    /**
     * Replaced with a fresh list on each getChilds call.
     */
    ArrayList<Item> childs;
    /**
     * One decoder shared by all instances, created on the first getText call.
     */
    private static TGps64 Gps64;
    
    public FileItem(File file) {
        this.file = file;
    }
    
    @Override
    public File getFile() {
        return file;
    }
    
  
    @Override
    public String getTitle() {
    	String fn = file.getName();       
        
        if (file.isDirectory()) {     
            // Dated directories need a 14-character name with one of four extensions; characters
            // 0-3, 5-6 and 8-9 are reordered, so "AAAA-BB-CC.MSG" with 3 entries gives "CC.BB.AAAA
            // (3)".
            if (fn.length() == 14 && fn.endsWith(".MSG")) {
            	String title;
				title = fn.substring(8, 10) + "." + fn.substring(5, 7) + "." + fn.substring(0, 4);
            	return title + " (" + getCountChilds() + ")";
            }         
 
            if (fn.length() == 14 && fn.endsWith(".GPS")) {
            	String title;
				title = fn.substring(8, 10) + "." + fn.substring(5, 7) + "." + fn.substring(0, 4);
                return title + " (" + getCountChilds() + ")";
            }
            
            if (fn.length() == 14 && fn.endsWith(".BEA")) {
            	String title;
				title = fn.substring(8, 10) + "." + fn.substring(5, 7) + "." + fn.substring(0, 4);
               return title + " (" + getCountChilds() + ")";
            }
            
            if (fn.length() == 14 && fn.endsWith(".IWX")) {
            	String title;
				title = fn.substring(8, 10) + "." + fn.substring(5, 7) + "." + fn.substring(0, 4);
               return title + " (" + getCountChilds() + ")";
            }
            
           return "??.??.??";
        }

        final String DateTExpr = "??:??:??";

        // Short names get a placeholder time; the text still starts on a new line because getText
        // prefixes "\r\n".
        if (fn.length() < 14)
            return DateTExpr + getText();
               
        if (fn.endsWith("-WEA.TXT"))
            return getText();
        
        // From here the name has at least 14 characters, so the substrings and charAt(11) below
        // stay in range; "123456..." gives "12:34:56".
        String title = fn.substring(0, 2) + ":" + fn.substring(2, 4) + ":" + fn.substring(4, 6);

        if (fn.endsWith("_gps_.TXT"))
            return title + getText();

        // Characters 6-9 hold the type, for example "-S3-".
        String type = fn.substring(6, 10);
        if ((type.startsWith("-S") || type.startsWith("-M")) && type.endsWith("-")) {
            char hisord;
            
            // The 0 and w variants all show as (0) and their status character is ignored;
            // otherwise the third type character is shown, so "-S3-" with status 'P' at index 11
            // adds "  (3,OK)".
            if (type.equals("-S0-") || type.equals("-Sw-") || type.equals("-M0-") || type.equals("-Mw-"))
            	hisord = '0';
            else
            	hisord = type.charAt(2);
            
            char status;
            status = fn.charAt(11);
            if (hisord == '0')
            	title += "  (0)";
            else if (status == 'P')
            	title += "  (" + hisord + ",OK)";
            else if (status == 'N')
            	title += "  (" + hisord + ",ERR)";
            else
              title += "  (" + hisord + ")";
        }        
        
        return title + getText();
    }
    
    @Override
    public String getFileName() {
        return file.getName();
    }
  
    /**
     * Returns an empty string for directories, unreadable files, open failures and empty reads.
     */
    public String getText() {
        byte[] buffer;
        int sz;
        String result, tmpstr;

        if (file.isDirectory())
            return "";
        if (!file.canRead())
            return "";

        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (Exception e) {
        }
        if (is == null)
            return "";

        // Only one read of at most 512 bytes is made, so longer files show just their beginning.
        buffer = new byte[512];     
        try {
            sz = is.read(buffer);
            is.close();
        } catch (Exception e) {
            // A failed read is treated like an empty file.
            sz = 0;
        }
        if (sz < 1)
            return "";
        
        try {
            result = new String(buffer, 0, sz, "WINDOWS-1251");
        } catch (Exception e) {
        	// Used only if the charset is not supported.
        	result = "????????";
        }
        
        // tmpstr is the copy that gets trimmed while scanning; result keeps the full text plus
        // appended GPS lines.
        tmpstr = result;
        
        // GPS Packets
        if (Gps64 == null)
        	Gps64 = new TGps64();
        TGpsPosition GpsPos = new TGpsPosition();
        // Time
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd'.'MM'.'yyyy' 'HH':'mm':'ss' UTC'");
        // Utime is taken as seconds and multiplied by 1000 before formatting in UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Analize msg for GPS Packets
        int pos;
        while (true) {
        	// A non-negative return counts as a found record whose fields are written into GpsPos.
        	pos = Gps64.DecodeFirstRecord(tmpstr, GpsPos);
        	if (pos >= 0) {
        		String GPSTime = dateFormat.format(GpsPos.Utime * 1000L);
        		result += "\r\n-+-\r\nID: " + GpsPos.Id + " Time: " + GPSTime + "\r\n";
        		// A null locale applies no localization, so the decimal separator is always a dot.
        		result += String.format((java.util.Locale) null, "Lat=%1$.5f  Lon=%2$.5f  Accuracy: %3$.0f m", 
                		GpsPos.Lat, GpsPos.Lon, GpsPos.Accuracy);
        		// erase gps packet if there may be another one
        		if (tmpstr.length() >= (pos + 21 + 23)) {
        			pos += 23;
        			tmpstr = tmpstr.substring(pos);
        		} else
        			break;
            } else	
        		break;        	
        }	
       
        return "\r\n" + result;
    }    
    
    @Override
    public int getIconResource() {
        String fn = file.getName();
        // Directories are matched by extension first; any other directory shows as empty when it
        // has no entries.
        if (file.isDirectory()) {
        	// Folders Icon
            if (fn.endsWith(".GPS"))
                return R.drawable.folder_gps;
            if (fn.endsWith(".BEA"))
                return R.drawable.folder_bea;
            if (fn.endsWith(".IWX"))
                return R.drawable.folder_wea;
            if (getCountChilds() > 0)
                return R.drawable.folder;
            return R.drawable.empty_folder;
        }

        // Files with names shorter than 15 characters get the generic icon before any substring is
        // taken.
        if (fn.length() < 15)
            return R.drawable.file;
        
        // Files Icons Begin       
        
        if (fn.endsWith("_gps_.TXT"))
            return R.drawable.file_gps;
             
        if(fn.endsWith("-WEA.TXT")) {
            // Characters 36-38 of a weather file name hold the condition code; "alr" and unknown
            // codes fall back to their own icons.
            String s = fn.substring(36, 39);
            if (s.equals("01d"))
                return R.drawable.wx01d;
            if (s.equals("01n"))
                return R.drawable.wx01n;
            if (s.equals("02d"))
                return R.drawable.wx02d;
            if (s.equals("02n"))
                return R.drawable.wx02n;
            if (s.equals("03d"))
                return R.drawable.wx03d;
            if (s.equals("03n"))
                return R.drawable.wx03n;
            if (s.equals("04d"))
                return R.drawable.wx04d;
            if (s.equals("04n"))
                return R.drawable.wx04n;
            if (s.equals("09d"))
                return R.drawable.wx09d;
            if (s.equals("09n"))
                return R.drawable.wx09n;
            if (s.equals("10d"))
                return R.drawable.wx10d;
            if (s.equals("10n"))
                return R.drawable.wx10n;
            if (s.equals("11d"))
                return R.drawable.wx11d;
            if (s.equals("11n"))
                return R.drawable.wx11n;
            if (s.equals("13d"))
                return R.drawable.wx13d;
            if (s.equals("13n"))
                return R.drawable.wx13n;
            if (s.equals("50d"))
                return R.drawable.wx50d;
            if (s.equals("50n"))
                return R.drawable.wx50n;
            if (s.equals("alr"))
                return R.drawable.file_alrt;
            return R.drawable.file;
        }
        
        // The same four-character type field used by getTitle.
        String type = fn.substring(6, 10);
        if (type.equals("-RO-"))
            return R.drawable.file_ok;
        if (type.equals("-BO-"))
            return R.drawable.file_bea_ok;
        if (type.equals("-GO-"))
            return R.drawable.file_ok_gate;
        if (type.equals("-AO-"))
            return R.drawable.file_ok_gatein;     
        
        if (type.equals("-RE-"))
            return R.drawable.file_err;
        if (type.equals("-BE-"))
            return R.drawable.file_bea_err;
        if ((type.startsWith("-S") || type.startsWith("-M")) && type.endsWith("-")) {
            // Other status characters fall through to the generic icon.
            char state = fn.charAt(11);
            switch (state) {
                case 'P':
                    return R.drawable.file_ok;
                case 'N':
                    return R.drawable.file_err;
            }
        }
        
        return R.drawable.file;
    }
    
    // CHILD
    @Override
    public ArrayList<Item> getChilds() {
        // A new list is built on every call; the entries are sorted by File ordering.
        childs = new ArrayList<Item>();
        File[] files = file.listFiles();
        if (files == null)
            return childs;
        
        Arrays.sort(files);
        for (File file : files) {
            final String fn = file.getName();
            // Only the exact suffixes "tmp" and "TMP" are skipped; mixed-case forms such as "Tmp"
            // are kept.
            if (fn.endsWith("tmp"))
                continue;
            if (fn.endsWith("TMP"))
                continue;
            childs.add(new FileItem(file));
        }
        return childs;
    }
    
    private int getCountChilds() {
        // Counts every entry including tmp files, so the number in a directory title can exceed
        // the size of the getChilds list; a null listing counts as 0.
        File[] files = file.listFiles();
        if (files == null)
            return 0;
        return files.length;
    }
}
