/*
 * Static helpers write debug and error messages to the Android log under the shared, reassignable
 * Tag.
 */
package jp.torrerix.util;

import android.util.Log;

/**
 * デバッグ用のログ出力を行う。
 */
public class L {
  // タグ
  public static String Tag = "Debug";
  
  /**
   * debugログを出力する。
   */
  public static void d(Object ... args) {
    Log.d(Tag, str(args));
  }
  
  /**
   * errorログを出力する。
   */
  public static void e(Object ... args) {
    Log.e(Tag, str(args));
  }
  
  // 文字列の作成
  private static String str(Object ... args) {
    String str;
    if(args.length == 0) {
      str = "";
    }
    else {
      // Prefixing "" turns a null argument into "null"; arguments ("a", 1) join as "a 1".
      str = "" + args[0];
      for(int i=1; i<args.length; i++) {
        str += " " + args[i];
      }
    }
    return str;
  }
}
