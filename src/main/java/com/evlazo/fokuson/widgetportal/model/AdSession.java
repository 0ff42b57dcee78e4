package com.evlazo.fokuson.widgetportal.model;

/**
 * An ad session reported by the player (FoMediaPlayerCallback.onAdSession) and handed on to
 * analytics. Its details travel in the JSON object passed with it.
 */
public class AdSession {
}
