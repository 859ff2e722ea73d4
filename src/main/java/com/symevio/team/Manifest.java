/*
 * Holds one custom permission name as a string constant for code.
 */
package com.symevio.team;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.symevio.team.permission.JPUSH_MESSAGE";
  }
}
