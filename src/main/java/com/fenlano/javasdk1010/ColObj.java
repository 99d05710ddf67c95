package com.fenlano.javasdk1010;

/* A class that will contain the columnar results from the C 1010 Java SDK. */

public class ColObj {

  private int IntA[];
  private double FltA[];
  private Object StrA[];

  public int Type;
  
  public int Length;

/* Integer column (type 0) */

  public ColObj(int A[]) {

    // Type records which of the three arrays holds the data; only that array is set, the other two
    // stay null.
    IntA = A; Type = 0; Length=A.length;

  }

/* Double column (type 1) */

  public ColObj(double A[]) {

    FltA = A; Type = 1; Length=A.length;
  }

/* Object column (type 2) */

  public ColObj(Object A[]) {

    StrA = A; Type = 2; Length=A.length;
    
  }

  /**
   * Numeric cells come back boxed as Integer or Double; pos out of range throws
   * ArrayIndexOutOfBoundsException.
   */
  public Object get(int pos) {

    if (Type == 0) {
      return new Integer(IntA[pos]);
    }
    else if (Type == 1) {
      return new Double(FltA[pos]);
    }
    else if (Type == 2) {
      return StrA[pos];
    }
    else {
      // Reached only if Type was changed after construction, since it is public; the process then
      // exits with status 0.
      System.err.println("Column Access Error");
      System.exit(0);
    }

    return null;
    
  }

}
