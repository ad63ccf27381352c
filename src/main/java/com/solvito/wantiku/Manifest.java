/*
 * Exposes the app's custom push-message permission name as a constant.
 */
package com.solvito.wantiku;

public final class Manifest {
  public static final class permission {
    /**
     * The prefix matches BuildConfig.APPLICATION_ID.
     */
    public static final String JPUSH_MESSAGE="com.solvito.WNKjijin.permission.JPUSH_MESSAGE";
  }
}
