/*
 * Holds a result flag and a message, defaulting to false and "", and serializes itself to JSON
 * with Gson.
 */
package xd.sce.game;

import com.google.gson.Gson;

public class LuaNormalEvent {
  public boolean result = false;
  public String msg = "";

  public LuaNormalEvent() {

  }

  public LuaNormalEvent(boolean result, String msg) {
    this.result = result;
    this.msg = msg;
  }

  public String toJson() {
    return new Gson().toJson(this);
  }
}
