/*
 * Labels a path's action by its last segment: "/ref data/book" gives "book".
 */
package com.norvolor.guiswing;

public record IdAction(String path, Runnable action)
{
  public String toString()
  {
    return path.substring(path.lastIndexOf("/") + 1);
  }
}
