package si.dratatia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Permission names for push messaging, generated from the manifest.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="si.dratatia.permission.C2D_MESSAGE";
    public static final String UA_DATA="si.dratatia.permission.UA_DATA";
  }
}
