package com.milalia.eptt.desktop.app;

/**
 * Blocked state of a tree node summarised over all its members.
 */
public enum TreeBlockState  { 
  NONE,   // All members NOT blocked
  SOME,   // Some members blocked
  ALL     // All members blocked
}
