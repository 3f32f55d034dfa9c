package com.calvodex.sdpod.v3api.bean;

/**
 * An AI prediction of a module (its action, whether the action and its training are on, its
 * help desk): the name that AIModule goes by in the newer AI classes.
 */
public class ZiaPredictionModule extends AIModule {
}
