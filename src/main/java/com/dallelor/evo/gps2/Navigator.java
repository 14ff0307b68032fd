package com.dallelor.evo.gps2;

/**
 * The navigator and compass screen in the dark theme; NavigatorLite is the same screen in the light
 * theme (the manifest sets each one's theme).
 */
public class Navigator extends NavigatorLite {
}
