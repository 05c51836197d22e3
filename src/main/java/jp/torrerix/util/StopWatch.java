/*
 * Times repeated code sections and logs an average through L.d after every batch of samples, 100
 * by default. Static methods keep one StopWatch per name in a shared map, creating it on first
 * start or interval; stop on an unknown name does nothing. Each stop adds the time since the last
 * start and reports average milliseconds, while interval measures between successive calls and
 * reports frames per second.
 */
package jp.torrerix.util;

import java.text.NumberFormat;
import java.util.HashMap;

/**
 * 平均処理時間測定
 */
public class StopWatch {

  private static HashMap<String, StopWatch> __stopwatch = new HashMap<String, StopWatch>();

  public static void start(String name) {
    if(!__stopwatch.containsKey(name)) {
      __stopwatch.put(name, new StopWatch(name));
    }
    __stopwatch.get(name).start();
  }
  public static void stop(String name) {
    if(__stopwatch.containsKey(name)) {
      __stopwatch.get(name).stop();
    }
  }
  public static void interval(String name) {
    if(!__stopwatch.containsKey(name)) {
      __stopwatch.put(name, new StopWatch(name));
    }
    __stopwatch.get(name).interval();
  }

  /**
   * sum and count reset after each logged batch; time0 is set at construction, so the first
   * interval counts from then.
   */
  long sampleCount, sum = 0, count = 0;
  long time0 = getTime();
  String name;

  public StopWatch(String name) {
    this(name, 100);
  }

  public StopWatch(String name, int sampleCount) {
    this.name = name;
    this.sampleCount = sampleCount;
  }

  public void start() {
    time0 = getTime();
  }

  public void stop() {
    sum += getTime() - time0;
    count += 1;
    if(count >= sampleCount) {
      double average = (double) sum / (double) count;
      sum = 0;
      count = 0;
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(3);
      nf.setMinimumFractionDigits(3);
      L.d("[" + name + "]: " + nf.format(average) + "msec");
    }
  }

  public void interval() {
    long time1 = getTime();
    sum += time1 - time0;
    time0 = time1;
    count += 1;
    if(count >= sampleCount) {
      // For example, 100 intervals over 2000 ms give 1000*100/2000 = 50 fps.
      double average = 1000 * (double) count / (double) sum;
      sum = 0;
      count = 0;
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(3);
      nf.setMinimumFractionDigits(3);
      L.d("[" + name + "]: " + nf.format(average) + "fps");
    }
  }

  private long getTime() {
    return System.currentTimeMillis();
  }

}
