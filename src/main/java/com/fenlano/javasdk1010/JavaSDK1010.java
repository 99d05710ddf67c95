package com.fenlano.javasdk1010;

import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;

public class JavaSDK1010 {

  /*  Determine which dll to load based on operating system and OS architecture */
  static {
    String os = System.getProperty("os.name");
    String arch = System.getProperty("os.arch");
    String user_dir = System.getProperty("user.dir");

    String jsdk = null;
    String jsdk_path = null;
    String pathsep = ":";

    // The path separator and library file are chosen from os.name and os.arch; any OS that is
    // neither Windows nor Mac OS X takes the Linux branch.
    if (os.contains("Windows")) {
      pathsep = ";";
      jsdk_path = user_dir + "\\"; 
      if (arch.equals("amd64")) {
        jsdk = "\\com\\fenlano\\javasdk1010\\win64\\JavaSDK1010.dll";
      } else {
        jsdk = "\\com\\fenlano\\javasdk1010\\win32\\JavaSDK1010.dll";
      } 
    } else if (os.equals("Mac OS X")) {
      jsdk_path = user_dir + "/"; 
      jsdk = "/com/fenlano/javasdk1010/osx/libJavaSDK1010.jnilib";
    } else {
      // assume non Windows, non OSX OS will be Linux here
      jsdk_path = user_dir + "/"; 
      if (arch.equals("amd64")) {
        jsdk = "/com/fenlano/javasdk1010/lin64/libJavaSDK1010.so";
      } else {
        // On 32-bit Linux the file name has no "lib" prefix, unlike the 64-bit one.
        jsdk = "/com/fenlano/javasdk1010/lin32/JavaSDK1010.so";
      }
    }

    // try to check java.class.path for 1010data sdk and load it
    String classpath = System.getProperty("java.class.path");
    boolean loaded = false; //if loaded successfully, we will set this to true
    
    StringTokenizer st = null;
    String tokenpath = null;
    st = new StringTokenizer(classpath, pathsep);
    tokenpath = null;
    String probe_str = null;
    // Each classpath entry is tried in order and the first library that loads stops the search.
    while( st.hasMoreTokens()  &&  loaded == false) {
      tokenpath = st.nextToken();
      
      //make assumption that if current token is '.' then full path of 
      //shared lib composed of user_dir path and 1010data sdk path
      if( tokenpath.equals(".") ) {
        probe_str = jsdk_path + jsdk;
      } //otherwise, if token is absolute path, full path of shared lib 
        //composed of token path and 1010data sdk path
      else if( ((os.contains("Windows") == false) && ('/' == tokenpath.charAt(0))  //Unix-like filesystem
                 || ( (os.contains("Windows") == true) && (tokenpath.contains(":") 
                                                           || ('\\' == tokenpath.charAt(0) 
                                                               && '\\' == tokenpath.charAt(1)))) )) {
        probe_str = tokenpath + jsdk;
      } //otherwise, assume relative path with full path of shared lib
        //composed of user_dir path, relative path and 1010data sdk path
      else {
        probe_str = jsdk_path + tokenpath + jsdk;
      }
      try {
          // Any load failure is swallowed so the next classpath entry can be tried.
          System.load(probe_str);
          loaded = true;
      } catch (Throwable e)  {
        loaded = false;
      }
    }
    
    // If check of java.class.path fails, throw Error
    if( 0 == (loaded?1:0) ) {
        // Throwing here fails class initialisation, so every later use of this class fails too.
        throw new UnsatisfiedLinkError("Unable to find 1010data Java SDK library: "
                                       + jsdk + " in Java classpath: " + classpath);
    }
     
  }

  /**
   * Indexed by session number, so sessions must be below 256160; each slot is replaced on every
   * column-mode fetch for that session.
   */
  private ColObj all_cols[][] = new ColObj[256160][];

  /**
   * Filled by initOutput and the setOne1010 callbacks during initdataRM1010, one slot per session.
   */
  private Object all_rows[][][] = new Object[256160][][];
    
  /*
    Fair (FIFO) lock so that only one login call runs in the
    native library at a time.
  */

  private final Semaphore mutex = new Semaphore(1, true);

  private native void init1010(int i);

  private native int safelogin1010(String myname, String mypassword, 
                                   String urlstr, int jnum);

  /*
    Returns -2 if interrupted while waiting for the lock.
  */

  public int login1010(String myname, String mypassword, 
                       String urlstr, int jnum)
  {
    int retval1010 = -2;

    // The release sits in an inner finally so the permit is returned even if the native login
    // throws; an interrupt before acquire leaves nothing to release.
    try{
      mutex.acquire();
      try{
        retval1010 = safelogin1010(myname,mypassword,urlstr,jnum);
      }
      finally
      {
        mutex.release();
      }
    }
    catch(InterruptedException ie){
      // keep the -2 result
    }

    return retval1010;
  }

  /*
    Logs out of 1010data assoicated with the ID given.
  */
  public native int logout1010(int sess);

  public native String[] getuid1010(String urlstr, String myname,
				    String mypassword, String SID);

  public native int release1010(int sess);

  public native int flush1010(String urlstr, String myname,
			      String mypassword, String SID);

  public native int clearcache1010(int sess);

  public native String rc1010();

  public native String msg1010();

  public native String ttsidRC1010(int id);

  public String rc1010(int id){return ttsidRC1010(id);}

  public native String ttsidMsg1010(int id);

  public String msg1010(int id){return ttsidMsg1010(id);}

  public native int newquery1010();

  public native int dropquery1010(int newq);

  public native int querymode1010(int newq, int start, int end);

  public native int prepquery1010(int newq, String path, String foql);

  public native int runquery1010(int newq, int dispflash);

  private native Object[][] querycols1010native(int newq);
  /*
    Column information for the query, one row per column.
    The native values are strings; entries 3 and 4 of each row
    are converted to Integer.
  */
  public Object[][] querycols1010(int newq){
    Object[][] output = querycols1010native(newq);
    // Every row is assumed to have at least six entries; a non-numeric string in entries 3 or 4
    // throws NumberFormatException.
    for( int i=0; i<output.length; i++) {
      output[i][0] = (String) output[i][0];
      output[i][1] = (String) output[i][1];
      output[i][2] = (String) output[i][2];
      output[i][3] = new Integer(Integer.parseInt( (String)output[i][3]));
      output[i][4] = new Integer(Integer.parseInt( (String)output[i][4]));
      output[i][5] = (String) output[i][5];
    }
    return output;
  }

  public native long queryrows1010(int newq);

  private native void initdataCM1010(int mysess,long start,long end,String []cols,int num);

    private native void initdataRM1010(int mysess,long start,long end,String []cols,int num);

  public ColObj[] getdataCM1010(int mysess, long start, long end, Object cols[][]) {

    String[] colnames = new String[cols.length];
 
    for (int i = 0; i < colnames.length; i++) {
      colnames[i] = (String)cols[i][0];  
    }

    // The array must exist before the native call, because the setdataCM1010 callbacks write into
    // it by column index z.
    all_cols[mysess] = new ColObj[colnames.length];

    // start is passed one higher, so callers give a zero-based start, e.g. start 0 reaches the
    // native side as 1.
    initdataCM1010(mysess,start+1,end,colnames,colnames.length);

    return all_cols[mysess];

  }

  public Object[][] getdataRM1010(int mysess, long start, long end, Object cols[][]) {

    String[] colnames = new String[cols.length];
 
    for (int i = 0; i < colnames.length; i++) {
      colnames[i] = (String)cols[i][0];  
    }

      // The native call is expected to call initOutput first and then setOne1010 per cell; if it
      // does not, the previous result or null for this session is returned.
      initdataRM1010(mysess,start+1,end,colnames,colnames.length);

    return all_rows[mysess];

  }

    /* Callbacks used by the native library to fill all_cols and all_rows. */

    public void setdataCM1010Int(int in[],int z,int mysess) {
	all_cols[mysess][z]=new ColObj(in);
    }
    public void setdataCM1010Flt(double in[],int z,int mysess) {
	all_cols[mysess][z]=new ColObj(in);
    }
    public void setdataCM1010Str(Object in[],int z,int mysess) {
	all_cols[mysess][z]=new ColObj(in);
    }

    public void initOutput(int size, int num, long rows){
	// rows is cast to int, so counts above Integer.MAX_VALUE wrap.
	all_rows[num]=new Object[(int)(rows)][size];
    }

    public void setOne1010Int(int in,int z,int rownum,int mysess) {
        all_rows[mysess][rownum][z]=new Integer(in);
    }
    public void setOne1010Flt(double in,int z,int rownum,int mysess) {
        all_rows[mysess][rownum][z]=new Double(in);
    }
    public void setOne1010Str(Object in,int z,int rownum,int mysess) {
        all_rows[mysess][rownum][z]=in;
    }


  public native String[][][] getdir1010(int newq,String urlpass);
  
  public native String getUID1010(int mysess);

  public native String getPSWD1010(int mysess);

  public native String getSID1010(int mysess);

  public native int saveTable1010(int sess, String table, int flat_proto,
				  String urlstr, String email, String pass, String sid,
				  int units, String tables[]);

  public native int appendToTable1010(int sess, String table, String email,
                                      String pass, String sid, String urlstr,
                                      int legacyFormat, String tables[]);

  public native int saveToFTP1010(int sess,String loadpath,int flags,int passive, String username, String password);

  public native int mergeTables1010(int sess, String tables[],String table, int flags, String urlstr, String email, String pass, String sid, int units, String fields[]);


  public native int dropTable1010(int sess,String table);


  public native int uploadXMLTable1010(int sess, String xml_file, String path_on_1010);

    public native int expand1010(int mysess,String arg1,String arg2);


public native int ppauth1010(int mysess,String tt);
public native int ppdeauth1010(int mysess);


  public JavaSDK1010() {

	  // Native setup runs per instance, with 0 when no number is given.
	  init1010(0);

  }

  public JavaSDK1010(int jnum) {

	  init1010(jnum);

  }


}
