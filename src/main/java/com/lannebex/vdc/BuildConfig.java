package com.lannebex.vdc;

/**
 * Build constants of the agent. The build number is the last part of the agent version
 * ("2.7.0." + JENKINS_BUILD_VERSION), so it must stay numeric.
 */
public final class BuildConfig {
  public static final String JENKINS_BUILD_VERSION = "1";
}
